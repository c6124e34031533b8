/*
 * Answers whether the app currently holds a runtime permission, using the context given at
 * construction. Only the phone-state permission is exposed.
 */
package com.tordabex;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionChecker
{

    private Context context;

    public PermissionChecker(Context context)
    {
        this.context = context;
    }

    private boolean hasPermission(String permissionName)
    {
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                permissionName);

        // Any result other than PERMISSION_GRANTED, including denied, counts as not held.
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasPhoneStatePermission()
    {
        return hasPermission(Manifest.permission.READ_PHONE_STATE);
    }

}
