/*
 * LogManager appends one JSON entry per print to log/app_java.log under the external files
 * directory, each ending in CRLF, and drops new entries once the file holds 1 MiB. A failed upload
 * shows the upload-failed dialog and leaves the log file untouched. setUp runs LogManager.init on
 * a fresh activity before each test.
 */
package com.galrovio.m68;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {
    private Activity activity;
    private File log;

    @Before public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LogManager.init(activity);
        // This is the path LogManager writes to under the activity's external files directory.
        log = new File(activity.getExternalFilesDir(null), "log/app_java.log");
    }

    @Test public void printAppendsEntriesUpToOneMebibyte() throws Exception {
        LogManager.print("first");
        // After a single print, the whole file parses as one JSON object holding the message and
        // the device fields.
        JSONObject entry = new JSONObject(FileHelper.readText(log.getPath()));
        assertEquals("first", entry.getString("message"));
        assertEquals(Device.getCpuArch(), entry.getString("cpuAbi"));
        assertEquals(Device.getModel(), entry.getString("model"));
        LogManager.print("second");
        String text = FileHelper.readText(log.getPath());
        assertTrue(text.endsWith("}\r\n") && text.indexOf("\"second\"") > text.indexOf("\"first\""));

        try (FileOutputStream out = new FileOutputStream(log, true)) {
            // Appending 1 MiB of zeros puts the file past the limit whatever it held before.
            out.write(new byte[1024 * 1024]);
        }
        long length = log.length();
        LogManager.print("dropped");
        // An unchanged length shows the entry was dropped, not that the file was cut.
        assertEquals(length, log.length());
    }

    @Test public void failedUploadShowsMessageAndKeepsTheLog() throws Exception {
        LogManager.print("kept");
        // The upload points at port 1 on loopback, where the connection is expected to fail.
        ServerConfig.logServerUrl = "http://127.0.0.1:1/log";
        LogManager.upload(activity);
        assertEquals("初始化异常, 可以尝试继续游戏., 异常码=" + ErrorCode.UPLOAD_LOG_FILE_FAILED,
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertTrue(FileHelper.readText(log.getPath()).contains("kept"));
    }
}
