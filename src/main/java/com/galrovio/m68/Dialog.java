/*
 * Updates the loading screen's text and progress bar from any thread by posting the change to
 * BootstrapActivity.instance's UI thread; instance must be set when either method is called.
 */
package com.galrovio.m68;

import android.app.Activity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Lighting.YLCS.R;

public class Dialog {
    public static void setText(final String content) {
        final Activity activity = BootstrapActivity.instance;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = activity.findViewById(R.id.textView);
                textView.setText(content);
            }
        });
    }

    public static void setProgress(final float value) {
        final Activity activity = BootstrapActivity.instance;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar progressBar = activity.findViewById(R.id.progressBar);
                // Progress from 0 to 1 is scaled by 1000, so 0.835 becomes 835.
                progressBar.setProgress((int) (value * 1000));
            }
        });
    }
}
