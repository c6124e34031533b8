package com.tordabex;

import android.support.v4.app.DialogFragment;
import android.widget.Toast;

/**
 * Base of the app's dialogs, with the toast they show their results and errors in.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Shown only while the dialog is attached, since a request may finish after it was closed.
     */
    public void showToast2(String message) {
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
