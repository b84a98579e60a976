/*
 * Checks where AndroidID.get finds the device id and where it saves it. A saved preference comes
 * before the hidden file on external storage. A value from the file is copied into preferences.
 * Otherwise the id is derived from ANDROID_ID, or made at random when that is null. Each setUp
 * clears the cached id and grants both storage permissions, so every test starts from the same
 * state.
 */
package com.galrovio.m68;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidIDTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences preferences;
    private String externalFile;

    @Before public void setUp() throws Throwable {
        // The id of an earlier test stays cached in the class, as it would in one process.
        ReflectHelper.findField(AndroidID.class, "uniqueId").set(null, null);
        // The tests rely on AndroidID using this same preferences name and the key unique_id; a
        // different name would leave the tests reading an empty store.
        preferences = app.getSharedPreferences(app.getPackageName() + ".xml", Context.MODE_PRIVATE);
        // The hidden file sits at the root of external storage: a dot, the package name, then
        // .conf.
        externalFile = Environment.getExternalStorageDirectory() + "/." + app.getPackageName() + ".conf";
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test public void preferencesWin() throws Exception {
        preferences.edit().putString("unique_id", "from-preferences").commit();
        FileHelper.writeText(externalFile, "from-file");
        // The two sources hold different values, so the returned value shows which one is read
        // first.
        assertEquals("from-preferences", AndroidID.get(app));
    }

    @Test public void externalFileIsCopiedToPreferences() throws Exception {
        FileHelper.writeText(externalFile, "from-file");
        assertEquals("from-file", AndroidID.get(app));
        assertEquals("from-file", preferences.getString("unique_id", null));
    }

    @Test public void androidIdGivesTheSameUuidAndIsSaved() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The expected id is the name-based UUID of the UTF-8 bytes of ANDROID_ID, so the same
        // ANDROID_ID always yields the same id.
        String expected = UUID.nameUUIDFromBytes("0123456789abcdef".getBytes("UTF-8")).toString();
        assertEquals(expected, AndroidID.get(app));
        assertEquals(expected, preferences.getString("unique_id", null));
        // A derived id is written to both places: preferences and the external file.
        assertEquals(expected, FileHelper.readText(externalFile));
    }

    @Test public void withoutAndroidIdARandomUuidIsSaved() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // With write access denied, the id can only be kept in preferences, and the file must not
        // appear.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String id = AndroidID.get(app);
        // Parsing the id and printing it again gives back the same text only when the id is a UUID
        // in canonical form.
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, preferences.getString("unique_id", null));
        assertFalse(new File(externalFile).exists());
    }
}
