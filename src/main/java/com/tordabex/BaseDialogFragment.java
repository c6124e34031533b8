package com.tordabex;

import android.support.v4.app.DialogFragment;
import android.widget.Toast;

/**
 * Base of the app's dialogs, with the toast they show their results and errors in.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Shown through the application, since a request may finish after the dialog was closed.
     */
    public void showToast2(String message) {
        Toast.makeText(MainApp.getInstance(), message, Toast.LENGTH_SHORT).show();
    }
}
