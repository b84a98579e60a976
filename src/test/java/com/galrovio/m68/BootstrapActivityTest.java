/*
 * Drives BootstrapActivity through Host with an ExitTrap in place, so System.exit records its
 * status instead of ending the JVM. The tests cover the loading screen's views and window flags,
 * finishing early when the activity is not the task root, and the permission request and its
 * results. They also cover the update that starts once permissions are held; with nothing serving
 * updates, that update ends in the failed-download fatal dialog and exit status 1. The trap is
 * installed before each test and removed after it.
 */
package com.galrovio.m68;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Lighting.YLCS.R;

import host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BootstrapActivityTest {
    /**
     * Built from the ErrorCode constant, so the expected text follows the code's value.
     */
    private static final String FAILED_DOWNLOAD = "更新失败, 请重新下载安装, 错误码=" + ErrorCode.HTTP_REQUEST_DOWNLOAD_FAILED;
    private ExitTrap exits;

    @Before public void setUp() {
        exits = ExitTrap.install();
    }

    @After public void tearDown() {
        exits.remove();
    }

    /**
     * String.valueOf turns the dialog's CharSequence message into a String that can be compared
     * with assertEquals.
     */
    private static String latestDialog() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    // With no update server, a started update ends in the fatal dialog of a failed download.
    private List<String> runUpdate(BootstrapActivity activity) throws InterruptedException {
        List<String> dialogs = new ArrayList<>();
        // The loop ends as soon as the trap records an exit; print is off because only the tapped
        // dialogs matter here.
        Host.run(activity, dialogs, () -> exits.status != null, false);
        return dialogs;
    }

    @Test public void launchShowsTheLoadingScreen() throws Exception {
        ActivityController<? extends BootstrapActivity> controller = Host.launch(false).create();
        BootstrapActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.textView) instanceof TextView);
        // The bar's maximum of 1000 is the scale UpdateTest's screens reach on completion.
        assertEquals(1000, ((ProgressBar) activity.findViewById(R.id.progressBar)).getMax());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The immersive flags are checked only after the lifecycle reaches windowFocusChanged,
        // because that is the point the checks are made after.
        controller.start().resume().visible().windowFocusChanged(true);
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(hidden, activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
    }

    @Test public void launchOverARunningTaskOnlyFinishes() throws Exception {
        ActivityController<? extends BootstrapActivity> controller = Host.launch(false);
        // This must be set before create, because onCreate reads it to decide whether to finish at
        // once.
        shadowOf(controller.get()).setIsTaskRoot(false);
        BootstrapActivity activity = controller.create().get();
        // Android throws SuperNotCalledException when onCreate leaves this false.
        assertTrue((Boolean) ReflectionHelpers.getField(activity, "mCalled"));
        assertTrue(activity.isFinishing());
        // No layout is inflated on this path, so the text view is absent.
        assertNull(activity.findViewById(R.id.textView));
    }

    @Test public void missingPermissionIsRequestedThenUpdateStarts() throws Exception {
        // Only the phone-state permission is granted, so the single missing one is write access to
        // external storage.
        grant(Manifest.permission.READ_PHONE_STATE);
        BootstrapActivity activity = Host.launch(false).setup().get();
        // The reason dialog comes first; tapping OK on it is what leads to the permission request.
        assertEquals(activity.getString(R.string.request_permission_reason_description), Host.tapOk());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // deniedOrEmptyResultExits delivers its results with this same request code 1.
        assertEquals(1, request.requestCode);
        assertEquals("[" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "]", Arrays.toString(request.requestedPermissions));
        // Granting and delivering the result is what starts the update.
        Host.grantRequestedPermissions(activity);
        assertEquals("[" + FAILED_DOWNLOAD + "]", runUpdate(activity).toString());
        assertEquals(Integer.valueOf(1), exits.status);
    }

    @Test public void deniedOrEmptyResultExits() throws Exception {
        BootstrapActivity activity = Host.launch(false).setup().get();
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Two rounds: one denial among the results, then empty result arrays sent with an empty
        // permissions array; each round must exit.
        for (int[] results : new int[][] {{PERMISSION_GRANTED, PERMISSION_DENIED}, {}}) {
            // Reset for each round, so the second round proves its own exit.
            exits.status = null;
            try {
                activity.onRequestPermissionsResult(1, results.length == 0 ? new String[0] : permissions, results);
                fail("no exit");
            } catch (SecurityException exit) {
                assertEquals(Integer.valueOf(1), exits.status);
                assertEquals(activity.getString(R.string.no_permission_description), latestDialog());
            }
        }
    }

    @Test public void grantedPermissionsUpdateAtOnce() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        BootstrapActivity activity = Host.launch(false).setup().get();
        // With both permissions already held, nothing is requested and the update starts at once.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("[" + FAILED_DOWNLOAD + "]", runUpdate(activity).toString());
    }
}
