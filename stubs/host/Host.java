// The host's part (what Android and the user do) for the start and the tests under Robolectric:
// the launcher intent, a device-like class loader for the activity, and a tap on OK when a dialog waits.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Lighting.YLCS.R;

import com.galrovio.m68.BootstrapActivity;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class Host {
    public static ActivityController<? extends BootstrapActivity> launch(boolean deviceClassLoader) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // The activity is the one that the manifest's launcher entry names.
        ActivityController<? extends BootstrapActivity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(BootstrapActivity.class), intent);
        if (deviceClassLoader) {
            // As on a device, the activity's class loader has a pathList (the sandbox's has none).
            final ClassLoader classLoader = new PathClassLoader("", "", controller.get().getClassLoader());
            Field base = ContextWrapper.class.getDeclaredField("mBase");
            base.setAccessible(true);
            base.set(controller.get(), new ContextWrapper((Context) base.get(controller.get())) {
                @Override public ClassLoader getClassLoader() {
                    return classLoader;
                }
            });
        }
        return controller;
    }

    // The user grants what the app asked for: the permission screen goes and the app gets the answer.
    public static void grantRequestedPermissions(Activity activity) {
        shadowOf(activity).getNextStartedActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Taps OK on a dialog that shows; returns its message, or null when none shows.
    public static String tapOk() {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        String message = String.valueOf(shadowOf(dialog).getMessage());
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        } catch (RuntimeException loopExit) {
            // Misc's main-thread dialog ends its nested Looper.loop by throwing from its handler,
            // which here runs at once, before the button closes the dialog.
            dialog.dismiss();
        }
        return message;
    }

    // Runs the main looper and taps OK on each dialog (its message goes to dialogs), printing each
    // change of the loading screen when print is set, until an activity is started (its intent is
    // returned), stop says so, or a minute has passed.
    public static Intent run(Activity activity, List<String> dialogs, BooleanSupplier stop, boolean print) throws InterruptedException {
        TextView text = activity.findViewById(R.id.textView);
        ProgressBar progress = activity.findViewById(R.id.progressBar);
        String screen = "";
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            String message = tapOk();
            if (message != null) {
                dialogs.add(message);
                if (print) {
                    System.out.println("dialog: " + message + " [OK]");
                }
            }
            String now = text.getText() + " | " + progress.getProgress();
            if (print && !now.equals(screen)) {
                System.out.println("screen: " + now);
            }
            screen = now;
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null || stop.getAsBoolean() || System.currentTimeMillis() > end) {
                return started;
            }
            Thread.sleep(5);
        }
    }
}
