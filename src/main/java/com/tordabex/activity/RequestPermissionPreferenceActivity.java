/*
 * Gives a PreferenceActivity AppCompat's action bar and widgets by forwarding its content and
 * lifecycle calls to one AppCompatDelegate, each before or after the platform call as the delegate
 * expects. A purchase checks GET_ACCOUNTS first, then either goes on at once through
 * PermissionHelper or shows a dialog that explains the permission.
 */
package com.tordabex.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

import com.tordabex.permission.GetAccountsPermissionDialog;
import com.tordabex.utils.PermissionHelper;

/**
 * Settings activity with an AppCompat action bar (through AppCompatDelegate, as PreferenceActivity
 * is no AppCompatActivity) that asks for the runtime permissions its screens need. Every permission
 * result goes to PermissionHelper, which resumes the action the permission was asked for.
 */
public abstract class RequestPermissionPreferenceActivity extends PreferenceActivity {

    /**
     * Made on first use by getDelegate and kept for the activity's life; every method here reaches
     * it through getDelegate, never through the field.
     */
    private AppCompatDelegate delegate;

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory goes in before super.onCreate, as AppCompat needs it in place before
        // any view is inflated.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Nullable
    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout goes through the delegate, not PreferenceActivity, so AppCompat sets up the
        // window around it.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onPostResume() {
        // Here and in the three overrides below, the platform runs first and the delegate follows.
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.handlePermissionResult(requestCode, grantResults, this);
    }

    /**
     * Buying an item needs the accounts permission (code 104). With the permission already granted
     * the purchase starts at once, as after a grant.
     */
    public void requestPurchase(String sku) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            // A one-entry grant array under code 104 sends the purchase down the same
            // PermissionHelper path that a real grant takes.
            PermissionHelper.handlePermissionResult(104, new int[]{PackageManager.PERMISSION_GRANTED}, this);
            return;
        }
        GetAccountsPermissionDialog dialog = new GetAccountsPermissionDialog();
        dialog.setDisableAdsTitle();
        dialog.setGetAccountsPermission();
        dialog.setMessageForProduct(sku);
        dialog.setRequestCode(104);
        // getFragmentManager is the platform manager, as PreferenceActivity has no support
        // fragment manager; the tag names this dialog there.
        dialog.show(getFragmentManager(), "fragment_permission_allow_get_accounts_to_purchase");
    }
}
