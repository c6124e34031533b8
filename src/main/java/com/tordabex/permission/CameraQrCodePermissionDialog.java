/*
 * PermissionDialog variant for CAMERA whose message and title both refer to QR codes; it differs
 * from the barcode variant only in its message resource.
 */
package com.tordabex.permission;

import android.Manifest;

import com.PelvaVel.MobileAssistant.R;

public class CameraQrCodePermissionDialog extends PermissionDialog {
    @Override
    protected void configurePermission() {
        this.permission = Manifest.permission.CAMERA;
    }

    @Override
    protected void configureMessage() {
        this.messageResId = R.string.permission_camera_allow_on_qr_code_message;
    }

    @Override
    protected void configureTitle() {
        this.titleResId = R.string.permission_camera_allow_on_qr_code_title;
    }
}
