package com.tordabex.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.tordabex.utils.PermissionHelper;

/**
 * AppCompat activity that asks for the runtime permissions its screen needs. Every permission
 * result goes to PermissionHelper, which resumes the action the permission was asked for.
 */
public abstract class RequestPermissionAppCompatActivity extends AppCompatActivity {

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.handlePermissionResult(requestCode, grantResults, this);
    }

    /**
     * Scanning a connection's QR code needs the camera (code 100). With the permission already
     * granted the scan starts at once, as after a grant.
     */
    public void requestQrScan() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.handlePermissionResult(100, new int[]{PackageManager.PERMISSION_GRANTED}, this);
        } else {
            PermissionHelper.requestCameraForQrCode(this);
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
