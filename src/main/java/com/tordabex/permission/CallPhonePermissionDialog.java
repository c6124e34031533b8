/*
 * Fills in PermissionDialog's setup hooks so its dialog requests CALL_PHONE; the hooks run from
 * the base constructor, before any request code is set.
 */
package com.tordabex.permission;

import android.Manifest;

import com.PelvaVel.MobileAssistant.R;

public class CallPhonePermissionDialog extends PermissionDialog {
    @Override
    protected void configurePermission() {
        this.permission = Manifest.permission.CALL_PHONE;
    }

    @Override
    protected void configureMessage() {
        this.messageResId = R.string.permission_call_phone_allow_on_phone_field_message;
    }

    @Override
    protected void configureTitle() {
        this.titleResId = R.string.permission_call_phone_allow_on_qr_code_title;
    }
}
