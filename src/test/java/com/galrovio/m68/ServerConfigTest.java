/*
 * ServerConfig.load chooses the server block in a config object: the app_store_test block when
 * AppConfig.releaseVersion equals app_store_version, and the common block otherwise. This is a
 * plain JUnit test with no Android runtime.
 */
package com.galrovio.m68;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class ServerConfigTest {
    /**
     * Every field is filled in and only res_server_url differs between blocks, so resServerUrl
     * shows which block was chosen.
     */
    private static JSONObject servers(String resServerUrl) throws Exception {
        return new JSONObject().put("res_server_url", resServerUrl)
                .put("auth_server_ip", "127.0.0.1").put("auth_server_port", 1)
                .put("game_server_ip", "127.0.0.1").put("game_server_port", 2).put("game_server_name", "local")
                .put("global_server_ip", "127.0.0.1").put("global_server_port", 3)
                .put("log_server_url", "log").put("app_store_url", "store");
    }

    @Test public void appStoreTestBlockServesTheAppStoreVersion() throws Exception {
        JSONObject config = new JSONObject().put("app_store_version", "2.0.0")
                .put("common", servers("common")).put("app_store_test", servers("app_store_test"));
        AppConfig.releaseVersion = "2.0.0";
        ServerConfig.load(config);
        assertEquals("app_store_test", ServerConfig.resServerUrl);
        // With a different version, load falls back to common; port 2 shows that the other fields
        // are read as well.
        AppConfig.releaseVersion = "1.0.0";
        ServerConfig.load(config);
        assertEquals("common", ServerConfig.resServerUrl);
        assertEquals(2, ServerConfig.gameServerPort);
    }
}
