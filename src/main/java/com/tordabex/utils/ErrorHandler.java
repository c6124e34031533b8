/*
 * Turns an error code or an API answer into a user message and shows it. getMessageId maps five
 * codes to the app's own strings and leaves every other code to ConnectionErrorMapper. show and
 * showError both end in showMessage, which posts to the main looper. There it picks a dialog when
 * an activity was given and is not finishing, and a long toast on the context otherwise.
 */
package com.tordabex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.connection.ApiResponse;

/**
 * Tells the user about a connection error: a dialog over a live activity, else a toast. The texts
 * come from ConnectionErrorMapper, apart from the app's own codes.
 */
public class ErrorHandler {

    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static ErrorHandler instance;

    private final Context context;
    private final Activity activity;

    public ErrorHandler(Context context, Activity activity) {
        // A null context falls back to the application, so getMessage and the toast still have
        // something to resolve strings and show text with.
        this.context = context != null ? context : MainApp.getInstance();
        // May be null; showMessage then always falls back to a toast.
        this.activity = activity;
    }

    // Gives texts only; it has no activity to show them over
    public static ErrorHandler getInstance() {
        if (instance == null) {
            instance = new ErrorHandler(MainApp.getInstance(), null);
        }
        return instance;
    }

    public String getMessage(int errorCode) {
        return context.getString(getMessageId(errorCode));
    }

    private static int getMessageId(int errorCode) {
        switch (errorCode) {
            case 1555561:
                return R.string.conn_error_no_current_connection;
            case 1555565:
                return R.string.conn_error_no_statuses;
            case 1555568:
                return R.string.conn_type_not_detected;
            case 1555569:
                return R.string.conn_type_module_detected;
            case 1555570:
                return R.string.conn_type_bridge_detected;
            default:
                // Any code not listed above is resolved by ConnectionErrorMapper.
                return ConnectionErrorMapper.getErrorStringResId(errorCode);
        }
    }

    public void show(ApiResponse response) {
        // The response builds its own text, using this handler's context for the string lookup.
        showMessage(response.getErrorMessage(context));
    }

    public void showError(int errorCode) {
        showMessage(getMessage(errorCode));
    }

    // May be called from a worker thread
    private void showMessage(final String message) {
        // A null message shows nothing at all, not even an empty toast.
        if (message == null) {
            return;
        }
        // Posted even when the caller is already on the main thread, so the dialog or toast
        // appears after the caller's current work.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs rather than when it was posted, since the
                // activity may finish in between.
                if (activity != null && !activity.isFinishing()) {
                    new AlertDialog.Builder(activity)
                            .setMessage(message)
                            .setPositiveButton(R.string.positive_button, null)
                            .show();
                } else {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
