/*
 * PermissionDialog variant requesting GET_ACCOUNTS that pairs the product-edit message with the
 * disable-ads title resource, as the setter-driven GetAccountsPermissionDialog can also be
 * configured to do.
 */
package com.tordabex.permission;

import android.Manifest;

import com.PelvaVel.MobileAssistant.R;

public class GetAccountsProductEditPermissionDialog extends PermissionDialog {
    @Override
    protected void configurePermission() {
        this.permission = Manifest.permission.GET_ACCOUNTS;
    }

    @Override
    protected void configureMessage() {
        this.messageResId = R.string.permission_get_accounts_on_product_edit_message;
    }

    @Override
    protected void configureTitle() {
        this.titleResId = R.string.permission_get_accounts_on_disable_ads_title;
    }
}
