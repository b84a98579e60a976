/*
 * Holds launcher settings as static fields, filled once from a JSON object. load throws
 * JSONException on the first missing key, possibly after earlier fields were assigned.
 */
package com.galrovio.m68;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
    public static String version;
    public static String releaseVersion;
    public static String serverConfigUrl;

    public static void load(JSONObject config) throws JSONException {
        serverConfigUrl = config.getString("server_config_url");
        version = config.getString("version");
        releaseVersion = config.getString("release_version");
    }
}
