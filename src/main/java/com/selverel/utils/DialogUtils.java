/*
 * Routes alerts and toasts to the right context. Each alert method first passes its context
 * through canShow and then builds and shows an AlertDialog on it. Toasts ignore any caller context
 * and take the application context recorded by AppKeys, so they fail quietly with a log line until
 * AppKeys.initACRA has run.
 */
package com.selverel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Alerts and toasts. Alerts need a window context (an Activity); a null or finishing activity
 * shows nothing. Toasts use the application context and may be made from any thread.
 */
public final class DialogUtils {
    static final String TAG = DialogUtils.class.getSimpleName();

    private DialogUtils() {
    }

    /** An alert with a single OK button. */
    public static void showOk(Context context, int titleRes, int messageRes) {
        // The check comes before getString so that a null context only logs instead of throwing;
        // the String overload checks again, which is harmless.
        if (!canShow(context)) return;
        showOk(context, context.getString(titleRes), context.getString(messageRes));
    }

    public static void showOk(Context context, String title, String message) {
        if (!canShow(context)) return;
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** A confirm alert: the listener runs on the positive button, the negative one just dismisses. */
    public static void showAlert(Context context, int messageRes, int positiveRes, int negativeRes,
            DialogInterface.OnClickListener positiveListener) {
        if (!canShow(context)) return;
        new AlertDialog.Builder(context)
                .setMessage(messageRes)
                .setPositiveButton(positiveRes, positiveListener)
                .setNegativeButton(negativeRes, null)
                .show();
    }

    public static void makeToast(int messageRes) {
        Context context = AppKeys.getContext();
        if (context == null) {
            Log.e(TAG, "No application context for a toast");
            return;
        }
        makeToast(context.getString(messageRes));
    }

    public static void makeToast(final String message) {
        final Context context = AppKeys.getContext();
        if (context == null) {
            Log.e(TAG, "No application context for toast: " + message);
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        };
        // A toast has to be shown on the main thread. It runs at once when already there;
        // otherwise it is posted to the main looper and appears once that looper gets to it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    private static boolean canShow(Context context) {
        if (context == null) {
            Log.e(TAG, "No context for an alert");
            return false;
        }
        // A null context is refused, and so is an Activity that is finishing. Any other context,
        // the application context included, passes; the AlertDialog is then built on it.
        return !(context instanceof Activity) || !((Activity) context).isFinishing();
    }
}
