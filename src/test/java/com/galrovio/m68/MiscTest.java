/*
 * Misc.messageInfo and Misc.fatalError show a titled dialog with the error code appended and write
 * their log text to LogManager's file. fatalError exits with status 1. On the main thread it exits
 * at once, which ExitTrap turns into a SecurityException. On a worker thread it waits until OK is
 * tapped. setUp runs LogManager.init and installs the trap; tearDown removes the trap.
 */
package com.galrovio.m68;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MiscTest {
    private Activity activity;
    private ExitTrap exits;

    @Before public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // LogManager must be initialised before the dialogs can write their log text.
        LogManager.init(activity);
        exits = ExitTrap.install();
    }

    @After public void tearDown() {
        exits.remove();
    }

    private static String latestDialog() {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The cast reaches getTitle, which distinguishes the message title from the fatal-error
        // title.
        return ((ShadowDialog) dialog).getTitle() + ": " + dialog.getMessage();
    }

    private String log() throws Exception {
        return FileHelper.readText(activity.getExternalFilesDir(null) + "/log/app_java.log");
    }

    @Test public void mainThreadDialogsShowTheirCodes() throws Exception {
        Misc.messageInfo(activity, ErrorCode.APP_CONFIG_FILE_NOT_VALID, "broken", "log of the message");
        // messageInfo uses the Message title and its own code label, and does not exit.
        assertEquals("Message: broken, 异常码=1004", latestDialog());
        assertTrue(log().contains("log of the message"));
        try {
            Misc.fatalError(activity, ErrorCode.PACKAGE_MD5_VERIFY_FAILED, "failed", "log of the error");
            fail("no exit");
        } catch (SecurityException exit) {
            assertEquals(Integer.valueOf(1), exits.status);
        }
        // The dialog is still reachable after the exit, so its title and code can be checked.
        assertEquals("Fatal error: failed, 错误码=1006", latestDialog());
        assertTrue(log().contains("log of the error"));
    }

    @Test public void workerThreadWaitsForOk() throws Exception {
        Thread worker = new Thread(() -> Misc.fatalError(activity, ErrorCode.HTTP_REQUEST_DOWNLOAD_FAILED, "failed", "worker log"));
        worker.start();
        // The worker posts its dialog to the main looper, so the looper must be idled for the
        // dialog to appear.
        while (ShadowAlertDialog.getLatestAlertDialog() == null) {
            Host.idle();
        }
        // A 200 ms wait gives the worker time to exit early; a null status shows it is still
        // waiting for OK.
        Thread.sleep(200);
        assertNull(exits.status);
        assertEquals("Fatal error: failed, 错误码=1001", latestDialog());
        Host.tapOk();
        // ExitTrap parks the worker forever after recording the status, so the test polls the
        // status instead of joining the thread.
        while (exits.status == null) {
            Thread.sleep(10);
        }
        assertEquals(Integer.valueOf(1), exits.status);
        assertTrue(log().contains("worker log"));
    }
}
