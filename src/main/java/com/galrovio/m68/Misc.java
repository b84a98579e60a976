/*
 * Shared utilities, chiefly modal dialogs that block their caller until the user presses Ok or
 * cancels. showDialog chooses a waiting scheme by thread. Off the main thread, it posts the dialog
 * to the UI thread and waits on a semaphore. On the main thread, it runs a nested Looper loop that
 * a handler breaks out of. fatalError relies on this blocking so the message is seen before the
 * process exits.
 */
package com.galrovio.m68;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.Closeable;
import java.util.concurrent.Semaphore;

public class Misc {

    public static boolean isEmptyString(String s) {
        return s == null || s.equals("");
    }

    public static boolean isInMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public static void sleep(long milliseconds) {
        try {
            // An interrupt or any other throwable ends the sleep early without notice.
            Thread.sleep(milliseconds);
        } catch (Throwable ignore) {
        }
    }

    public static void closeStreamIgnoreException(Closeable stream) {
        try {
            // Any failure on close is swallowed, including one from a null stream.
            stream.close();
        } catch (Throwable ignore) {
        }
    }

    public static void messageInfo(Context context, String message) {
        showDialog(context, "Message", message);
    }

    public static void messageInfo(Context context, int errorCode, String message) {
        String finalMessage = message + ", 异常码=" + errorCode;
        showDialog(context, "Message", finalMessage);
    }

    public static void messageInfo(Context context, int errorCode, String message, String logMessage) {
        String finalMessage = message + ", 异常码=" + errorCode;
        showDialog(context, "Message", finalMessage);
        LogManager.print(logMessage);
    }

    public static void fatalError(Context context, int errorCode, String message, String logMessage) {
        String finalMessage = message + ", 错误码=" + errorCode;
        showDialog(context, "Fatal error", finalMessage);
        LogManager.print(logMessage);
        // Reached only after the dialog is dismissed and the log line is written; the exit code is
        // 1.
        System.exit(1);
    }

    private static void showDialog(final Context context, final String title, final String message) {
        if (isInMainThread()) {
            showDialogWithHandler(context, title, message);
        } else {
            // The semaphore starts with no permits, so acquire below waits until the Ok or cancel
            // listener releases one. The context must be an Activity for runOnUiThread.
            final Semaphore semaphore = new Semaphore(0);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setCancelable(true);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            semaphore.release();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            semaphore.release();
                        }
                    });

                    builder.create().show();
                }
            });

            try {
                // An interrupt ends the wait early, and the caller continues while the dialog may
                // still be showing.
                semaphore.acquire();
            } catch (InterruptedException e) {
            }
        }
    }

    private static void showDialogWithHandler(Context context, String title, String message) {

        // A Handler built without a Looper binds to the current thread's looper, here the main
        // one. Its only job is to throw once a dismiss message arrives.
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                throw new RuntimeException();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.sendMessage(handler.obtainMessage());
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handler.sendMessage(handler.obtainMessage());
            }
        });

        builder.create().show();

        try {
            // Blocking the main thread would freeze the dialog, so events are pumped here instead.
            // The handler's exception unwinds out of loop() and is caught, which returns control
            // to the caller.
            Looper.loop();
        } catch (RuntimeException ignore) {
        }
    }

    public static float lerp(float from, float to, float alpha) {
        // Linear blend where alpha 0 gives from and alpha 1 gives to, so lerp(0, 10, 0.25) = 2.5.
        // Values of alpha outside 0..1 extrapolate.
        return from * (1.0f - alpha) + to * alpha;
    }
}
