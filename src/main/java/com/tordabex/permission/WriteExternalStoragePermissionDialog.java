/*
 * PermissionDialog variant that requests WRITE_EXTERNAL_STORAGE, with an invoice-related message
 * and a storage title, all assigned by the base constructor's hooks.
 */
package com.tordabex.permission;

import android.Manifest;

import com.PelvaVel.MobileAssistant.R;

public class WriteExternalStoragePermissionDialog extends PermissionDialog {
    @Override
    protected void configurePermission() {
        this.permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }

    @Override
    protected void configureMessage() {
        this.messageResId = R.string.permission_write_external_storage_on_invoice_message;
    }

    @Override
    protected void configureTitle() {
        this.titleResId = R.string.permission_write_external_storage_title;
    }
}
