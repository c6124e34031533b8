/*
 * PermissionDialog variant that asks for CAMERA with a barcode message; its title resource is the
 * same QR-code title that CameraQrCodePermissionDialog uses.
 */
package com.tordabex.permission;

import android.Manifest;

import com.PelvaVel.MobileAssistant.R;

public class CameraBarcodePermissionDialog extends PermissionDialog {
    @Override
    protected void configurePermission() {
        this.permission = Manifest.permission.CAMERA;
    }

    @Override
    protected void configureMessage() {
        this.messageResId = R.string.permission_camera_allow_on_barcode_message;
    }

    @Override
    protected void configureTitle() {
        this.titleResId = R.string.permission_camera_allow_on_qr_code_title;
    }
}
