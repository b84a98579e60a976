/*
 * Returns a device identifier, cached in a static field after the first lookup. Stores are tried
 * in order: the app's private preferences, then a hidden file at the external storage root, then a
 * UUID derived from ANDROID_ID. If ANDROID_ID is empty, a random UUID is used instead. Each value
 * found is copied back into the stores tried before it. Because the store names are set only
 * inside get, the static helpers depend on get having run first.
 */
package com.galrovio.m68;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;

import java.util.UUID;

/**
 * 机器码从：标志文件，ANDROID_ID获取。如果都没有则生成机器码。
 */
public class AndroidID {
    /**
     * These three names are null until get assigns them, so a helper called earlier would open a
     * null preferences name or path.
     */
    private static String PREFERENCES_FILE;
    private static String STORAGE_KEY;
    private static String EXTERNAL_FILE;

    public static String get(Context context) {
        // A non-empty cached value returns at once, without touching preferences, storage or
        // settings.
        if (!Misc.isEmptyString(uniqueId)) {
            return uniqueId;
        }

        // For package "a.b" this gives preferences "a.b.xml" and the hidden external file
        // ".a.b.conf".
        PREFERENCES_FILE = context.getPackageName() + ".xml";
        STORAGE_KEY = "unique_id";
        EXTERNAL_FILE = "." + context.getPackageName() + ".conf";

        // Try to restore from preferences file
        if (restoreFromPreferencesFile(context)) {
            return uniqueId;
        }
        // Try to restore from external file
        if (restoreFromExternalFile(context)) {
            // write it back to preferences file
            saveToPreferencesFile(context);
            return uniqueId;
        }

        // Use ANDROID_ID
        if (getSystemUniqueId(context)) {
            // write it back to external file
            saveToExternalFile(context);
            // write it back to preferences file
            saveToPreferencesFile(context);
            return uniqueId;
        }

        // The fallback value is not written to either store, but it stays cached, so later calls
        // in the same process return it.
        return getFallbackUniqueId();
    }

    /**
     * Each restore or derive helper overwrites this even when it fails (for example with null from
     * preferences), so get trusts the helpers' boolean results, not this field.
     */
    private static String uniqueId;

    static boolean restoreFromPreferencesFile(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        // getString yields null when the key is absent, which counts as not found.
        uniqueId = prefs.getString(STORAGE_KEY, null);
        // Check
        return !Misc.isEmptyString(uniqueId);
    }

    static void saveToPreferencesFile(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        // apply commits the edit in the background, so the value is in memory at once but may not
        // be on disk yet.
        prefs.edit().putString(STORAGE_KEY, uniqueId).apply();
    }

    static boolean restoreFromExternalFile(Context context) {
        // Check permission first
        int permissionResult = context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
            String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + EXTERNAL_FILE;
            try {
                // Any read error, such as a missing file, falls through to return false.
                uniqueId = FileHelper.readText(externalPath);
                // Check
                return !Misc.isEmptyString(uniqueId);
            } catch (Exception ex) {
                // Ignore
            }
        }

        return false;
    }

    static void saveToExternalFile(Context context) {
        // Check permission first
        int permissionResult = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
            String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + EXTERNAL_FILE;
            try {
                FileHelper.writeText(externalPath, uniqueId);
            } catch (Exception ex) {
                // Ignore
            }
        }
    }

    static boolean getSystemUniqueId(Context context) {
        // The value may be null or empty, and that case gets a random UUID.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // If ANDROID_ID is empty, then we have to generate one
            if (Misc.isEmptyString(androidId)) {
                uniqueId = UUID.randomUUID().toString();
            }
            // Otherwise, derive a UUID from ANDROID_ID
            else {
                // nameUUIDFromBytes builds an MD5-based version 3 UUID, so the same ANDROID_ID
                // always yields the same identifier.
                uniqueId = UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8")).toString();
            }

            // Check
            return !Misc.isEmptyString(uniqueId);
        } catch (Exception ex) {
            // Ignore
        }

        // Reached only when the UUID step throws, for example from the UTF-8 encoding lookup.
        return false;
    }

    static String getFallbackUniqueId() {
        uniqueId = "fallback";
        return uniqueId;
    }
}
