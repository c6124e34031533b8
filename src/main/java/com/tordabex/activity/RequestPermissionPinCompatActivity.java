package com.tordabex.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.preferences.CustomPinActivity;
import com.tordabex.products.details.ProductDetailsFragment;
import com.tordabex.products.list.ProductsFragment;
import com.tordabex.ui.detail.BaseDetailFragment;
import com.tordabex.utils.PermissionHelper;

/**
 * PIN-locked AppCompat activity that asks for the runtime permissions its screens need. Every
 * permission result goes to PermissionHelper, which resumes the action the permission was asked
 * for, so the request codes here are the ones PermissionHelper handles.
 */
public abstract class RequestPermissionPinCompatActivity extends PinCompatActivity {

    /**
     * Request codes of the PIN check that comes before a purchase or the products list's FAB action.
     */
    private static final int PIN_FOR_PURCHASE = 4001;
    private static final int PIN_FOR_FAB_ACTION = 4002;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.handlePermissionResult(requestCode, grantResults, this);
    }

    /**
     * The number goes to the detail screen in view, the one PermissionHelper places the call from
     * once CALL_PHONE is granted (code 103).
     */
    public void callPhone(String phoneNumber) {
        Fragment fragment;
        if (this instanceof TwoPaneActivity) {
            fragment = getSupportFragmentManager().findFragmentByTag(((TwoPaneActivity) this).getCurrentScreenTag());
        } else {
            fragment = ((OnePaneActivity) this).startDataLoadTask();
        }
        if (fragment instanceof BaseDetailFragment) {
            ((BaseDetailFragment) fragment).setPhoneNumber(phoneNumber);
        }
        PermissionHelper.requestCallPhonePermission(this);
    }

    /**
     * Saving an order as PDF needs the storage permission (code 102); once it is granted the
     * download of the order in view starts.
     */
    public void requestAppPermissions() {
        PermissionHelper.requestStoragePermission(this);
    }

    /**
     * The pickup scanner needs the camera (code 105). With the permission already granted it
     * starts at once.
     */
    public void requestCameraPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                PermissionHelper.requestCameraForPickup(this);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 105);
            }
        } else {
            PermissionHelper.startPickupBarcodeScanner(this);
        }
    }

    public void checkPinForPurchase() {
        checkPin(PIN_FOR_PURCHASE);
    }

    public void checkPinForFabAction() {
        checkPin(PIN_FOR_FAB_ACTION);
    }

    /**
     * With the app lock on, the PIN is asked for again (CustomPinActivity of type 4, unlock) and the
     * action goes on only after it was entered. Without a lock the action goes on at once.
     */
    private void checkPin(int requestCode) {
        if (LockManager.getInstance().isAppLockEnabled()) {
            Intent intent = new Intent(this, CustomPinActivity.class);
            intent.putExtra("type", 4);
            startActivityForResult(intent, requestCode);
        } else {
            onPinChecked(requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == PIN_FOR_PURCHASE || requestCode == PIN_FOR_FAB_ACTION) && resultCode == RESULT_OK) {
            onPinChecked(requestCode);
        }
    }

    /**
     * A purchase goes on in the products list or product details, which set up billing for the
     * item chosen there.
     * The products list's FAB searches products by scanned barcodes, which needs the camera
     * (code 101).
     */
    private void onPinChecked(int requestCode) {
        if (requestCode == PIN_FOR_PURCHASE) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ProductsFragment && fragment.isVisible()) {
                    ((ProductsFragment) fragment).setupBilling();
                } else if (fragment instanceof ProductDetailsFragment && fragment.isVisible()) {
                    ((ProductDetailsFragment) fragment).setupBilling();
                }
            }
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.showBarcodeSearchResults(this);
        } else {
            PermissionHelper.requestCameraForBarcodeSearch(this);
        }
    }
}
