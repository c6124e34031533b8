/*
 * Base dialog fragment that explains a runtime permission and requests it when the user agrees.
 * Subclasses supply the permission and the text resources through three hooks that the constructor
 * calls in turn. Callers then set the request code, and onCreateDialog builds an alert whose
 * positive button passes both values to ActivityCompat.requestPermissions.
 */
package com.tordabex.permission;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.PelvaVel.MobileAssistant.R;

public abstract class PermissionDialog extends DialogFragment {

    protected String permission;
    protected int messageResId;
    protected int titleResId;

    private int requestCode;

    /**
     * The hooks run during base construction, so they must only assign constants; subclass fields
     * would not yet be initialised here.
     */
    public PermissionDialog() {
        configurePermission();
        configureMessage();
        configureTitle();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity())
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity is fetched at click time, while the fragment is attached to
                        // it.
                        FragmentActivity activity = getActivity();
                        ActivityCompat.requestPermissions(activity,
                                new String[] { permission }, requestCode);
                    }
                })
                .setNegativeButton(R.string.button_disagree, null)
                .create();
    }

    protected abstract void configurePermission();
    protected abstract void configureMessage();
    protected abstract void configureTitle();

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }
}
