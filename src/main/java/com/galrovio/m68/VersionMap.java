/*
 * Wraps a JSON object whose values are '|'-separated strings and turns one entry into package
 * details.
 */
package com.galrovio.m68;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionMap {

    private JSONObject jsonValue;
        
    public final String latestVersion;
    public final String latestReleaseVersion;
    
    public VersionMap(JSONObject jsonValue) throws JSONException {
        this.jsonValue = jsonValue;
        this.latestVersion = this.jsonValue.getString("latest_version");
        // Keeps the first '|' part of the latest_release_version entry.
        this.latestReleaseVersion = (String)this.getPackageInfos("latest_release_version")[1];
    }    

    /**
     * Needs at least three parts, the third parsable as long. For key "1.0" with value "1.1|x|42",
     * the name "patch_1.0_to_1.1" becomes "patch_1_0_to_1_1.apk", followed by "1.1", "x" and 42L.
     */
    public Object[] getPackageInfos(String key) throws JSONException {
        Object[] infos = new Object[4];
        String jsonValueText = this.jsonValue.getString(key);
        String[] jsonValueArray= jsonValueText.split("\\|");
        String packageName = key.equals("latest_release_version") ?
                                "release_" + jsonValueArray[0] :
                                "patch_" + key + "_to_" + jsonValueArray[0];
        infos[0] = packageName.replace('.', '_') + ".apk";
        infos[1] = jsonValueArray[0];
        infos[2] = jsonValueArray[1];
        infos[3] = Long.parseLong(jsonValueArray[2]);
        return infos;

    }
}
