/*
 * Holds server endpoints in static fields that load fills from a JSON object, for code that reads
 * them afterwards. load compares AppConfig.releaseVersion with the object's app_store_version. A
 * match selects the app_store_test block, and anything else selects common.
 */
package com.galrovio.m68;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfig {

    public static String resServerUrl;
    public static String authServerIp;
    public static int authServerPort;
    public static String gameServerIp;
    public static int gameServerPort;
    public static String gameServerName;

    public static String globalServerIp;
    public static int globalServerPort;

    public static String logServerUrl;

    public static String appStoreUrl;
    public static String appStoreVersion;

    public static void load(JSONObject jsonObject) throws JSONException {
        appStoreVersion = jsonObject.getString("app_store_version");

        // Throws JSONException if the chosen block is absent.
        JSONObject serverInfo = AppConfig.releaseVersion.equals(appStoreVersion) ? (JSONObject) jsonObject.get("app_store_test") : (JSONObject) jsonObject.get("common");

        // Fields are assigned one by one, so a missing key throws partway through and leaves the
        // earlier fields already set.
        ServerConfig.resServerUrl = (String) serverInfo.get("res_server_url");
        ServerConfig.authServerIp = (String) serverInfo.get("auth_server_ip");
        // Ports are cast to Integer, so they must be JSON integers; a quoted number fails with
        // ClassCastException.
        ServerConfig.authServerPort = (Integer) serverInfo.get("auth_server_port");
        ServerConfig.gameServerIp = (String) serverInfo.get("game_server_ip");
        ServerConfig.gameServerPort = (Integer) serverInfo.get("game_server_port");
        ServerConfig.gameServerName = (String) serverInfo.get("game_server_name");

        ServerConfig.globalServerIp = (String) serverInfo.get("global_server_ip");
        ServerConfig.globalServerPort = (Integer) serverInfo.get("global_server_port");

        ServerConfig.logServerUrl = (String) serverInfo.get("log_server_url");
        ServerConfig.appStoreUrl = (String) serverInfo.get("app_store_url");
    }
}
