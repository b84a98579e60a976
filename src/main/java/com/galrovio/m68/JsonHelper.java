/*
 * Moves org.json objects between files, streams and strings. Reads decode the whole input as UTF-8
 * through FileHelper and parse it as one JSON object. Writes serialize with toString and pass the
 * text to FileHelper. Path writes create the parent directory first, so the path needs a '/'.
 */
package com.galrovio.m68;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class JsonHelper {

    @Keep
    public static JSONObject readJson(String filePath) throws JSONException, IOException {
        String text = FileHelper.readText(filePath);
        return new JSONObject(text);
    }

    @Keep
    public static JSONObject readJson(InputStream inStream) throws JSONException, IOException {
        String text = FileHelper.readText(inStream);
        return new JSONObject(text);
    }

    @Keep
    public static void writeJson(String filePath, JSONObject jsonObject) throws Exception {
        FileHelper.writeText(filePath, jsonObject.toString());
    }

    @Keep
    public static void writeJson(OutputStream outStream, JSONObject jsonObject) throws IOException {
        FileHelper.writeText(outStream, jsonObject.toString());
    }

    @Keep
    public static JSONObject restoreFrom(String text) throws JSONException {
        return new JSONObject(text);
    }

    @Keep
    public static String saveTo(JSONObject jsonObject) {
        // toString() with no argument produces compact output without indentation.
        return jsonObject.toString();
    }
}
