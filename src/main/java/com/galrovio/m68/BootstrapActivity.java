/*
 * Launcher activity that shows a loading screen, makes sure storage and phone-state permissions
 * are granted, runs Bootstrap, and then starts UnityPlayerActivity. instance is the static handle
 * Dialog uses to reach the UI from the update thread, so it is set in onCreate before Bootstrap
 * starts and cleared only once the update completes. Any denied permission shows a message and
 * ends the process.
 */
package com.galrovio.m68;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.Lighting.YLCS.R;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class BootstrapActivity extends Activity {
    /**
     * Read by Dialog and by the completion callback; it is cleared after the game activity is
     * launched, so Dialog must not be called after that.
     */
    public static BootstrapActivity instance;
    /**
     * Guards onStart so the permission check and startup happen once, not on every return to the
     * foreground.
     */
    private boolean isStartup;

    private static final String[] PERMISSIONS = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    private static final int CODE_REQUEST_PERMISSION = 1;

    // Setup activity layout
    @Override protected void onCreate(Bundle savedInstanceState) {
        // When this activity is not the task root it closes at once, so a second launch into an
        // existing task does not start another update.
        if (!isTaskRoot()) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        instance = this;
        isStartup = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_layout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The native LZMA library is loaded here, before Bootstrap calls Lzma.decodeFile.
        System.loadLibrary("lzma");
        Lzma.init();

        Log.d("Unity", LocalConfig.routineName);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isStartup) {
            // With every permission already granted the update starts now; otherwise it starts
            // from onRequestPermissionsResult. isStartup is set either way.
            if (requestPermissions(instance)) {
                startup();
            }
            isStartup = true;
        }
    }

    private void startup() {
        Bootstrap.run(this, new Bootstrap.SuccessCallback() {
            @Override public void onCompleted() {
                // The callback arrives on the update thread, so the hook and the activity launch
                // are posted to the UI thread.
                BootstrapActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppHooker.run(BootstrapActivity.instance);
                        BootstrapActivity.instance.onInit();
                        instance = null;
                    }
                });
            }
        });
    }

    private void onInit() {
        startActivity(new Intent(this, UnityPlayerActivity.class));
        // Zero animations make the switch to the game activity instant.
        overridePendingTransition(0, 0);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    /**
     * Any denied permission, or an empty or mismatched result such as a cancelled request, shows
     * the message and exits with status 1.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CODE_REQUEST_PERMISSION: {
                if (grantResults.length > 0
                    && permissions.length == grantResults.length) {
                    for (int i = 0; i < grantResults.length; ++i) {
                        if (grantResults[i] == PERMISSION_GRANTED) {
                            continue;
                        }
                        Misc.messageInfo(instance, getString(R.string.no_permission_description));
                        System.exit(1);
                        return;
                    }

                    // permission granted
                    startup();
                } else {
                    Misc.messageInfo(instance, getString(R.string.no_permission_description));
                    System.exit(1);
                }
            }
            break;
        }
    }

    private void hideSystemUI() {
        // SYSTEM_UI_FLAG_IMMERSIVE exists only from KitKat, so older versions take the simpler
        // branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.GONE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                    View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                    View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    /**
     * Collects only the permissions not yet granted. With none missing it returns true; otherwise
     * it explains why, requests them and returns false, and the answer arrives in
     * onRequestPermissionsResult under CODE_REQUEST_PERMISSION.
     */
    public static boolean requestPermissions(Activity activity) {
        List<String> permissionList = new ArrayList<>();
        for (int i = 0; i < PERMISSIONS.length; ++i) {
            if (ActivityCompat.checkSelfPermission(activity.getApplication(), PERMISSIONS[i])
                    != PERMISSION_GRANTED) {
                permissionList.add(PERMISSIONS[i]);
            }
        }

        if (permissionList.size() == 0) {
            return true;
        }
        Misc.messageInfo(activity, activity.getString(R.string.request_permission_reason_description));
        ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[0]), CODE_REQUEST_PERMISSION);
        return false;
    }
}
