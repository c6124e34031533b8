/*
 * Standalone framework dialog fragment, not built on PermissionDialog, that asks for GET_ACCOUNTS
 * with its title, message and request code chosen through setters. Callers set the permission,
 * request code, title and a product-dependent message before showing it. These four values are
 * written to the saved state and read back in onCreateDialog, so they survive re-creation.
 * Agreeing passes the permission and request code to ActivityCompat.requestPermissions.
 */
package com.tordabex.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.in_app_billing.BillingProducts;

public class GetAccountsPermissionDialog extends DialogFragment {

    protected String permission;
    protected int messageResId;
    protected int titleResId;

    private int requestCode;

    public void setDisableAdsTitle() {
        this.titleResId = R.string.permission_get_accounts_on_disable_ads_title;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("permission", permission);
        outState.putInt("messageResId", messageResId);
        outState.putInt("titleResId", titleResId);
        outState.putInt("requestCode", requestCode);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A re-created fragment starts with default field values, so they are restored from the
        // bundle before the dialog is built.
        if (savedInstanceState != null) {
            permission = savedInstanceState.getString("permission");
            messageResId = savedInstanceState.getInt("messageResId");
            titleResId = savedInstanceState.getInt("titleResId");
            requestCode = savedInstanceState.getInt("requestCode");
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The outcome reaches the activity's onRequestPermissionsResult under this
                        // same requestCode.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{permission}, requestCode);
                    }
                })
                .setNegativeButton(R.string.button_disagree, null)
                .create();
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setGetAccountsPermission() {
        this.permission = Manifest.permission.GET_ACCOUNTS;
    }

    /**
     * Both the primary and the secondary SKU get the product-edit message, and any other SKU gets
     * the disable-ads message. A null SKU throws NullPointerException.
     */
    public void setMessageForProduct(String productSKU) {
        if (productSKU.equals(BillingProducts.getPrimarySku())
                || (productSKU.equals(BillingProducts.getSecondarySku()))) {
            this.messageResId = R.string.permission_get_accounts_on_product_edit_message;
        } else {
            this.messageResId = R.string.permission_get_accounts_on_disable_ads_message;
        }
    }
}
