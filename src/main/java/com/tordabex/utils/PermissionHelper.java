/*
 * Drives runtime permission requests and the action each permission unlocks. A request method
 * either runs the action at once when the permission is already held, shows a PermissionDialog
 * fragment under a feature-specific tag, or calls ActivityCompat.requestPermissions. The dialog
 * and system-request paths each carry a request code, and handlePermissionResult maps those codes
 * (100 to 105 and 111) back to the same actions. The codes must therefore stay the same on both
 * sides. Each action casts the activity to the concrete type it needs, chosen by request code and
 * by whether MainApp is in two-pane mode.
 */
package com.tordabex.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.ParentActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.activity.barcode.OrderProductsListPickupBarcodeScannerActivity;
import com.tordabex.connection.ConnectionConfigActivity;
import com.tordabex.orders.details.OrderDetailsFragment;
import com.tordabex.permission.CallPhonePermissionDialog;
import com.tordabex.permission.CameraBarcodePermissionDialog;
import com.tordabex.permission.CameraQrCodePermissionDialog;
import com.tordabex.permission.GetAccountsProductEditPermissionDialog;
import com.tordabex.permission.PermissionDialog;
import com.tordabex.permission.WriteExternalStoragePermissionDialog;
import com.tordabex.preferences.PreferencesActivity;
import com.tordabex.ui.detail.BaseDetailFragment;

public class PermissionHelper {

    /**
     * Only the first grant result is checked, so an empty array counts as denied. Each granted
     * case casts the activity to the type its action needs, for example ConnectionConfigActivity
     * for 100 and PreferencesActivity for 104, and a mismatch throws ClassCastException. Codes not
     * listed do nothing.
     */
    public static void handlePermissionResult(int requestCode, @NonNull int[] grantResults, Activity activity) {
        if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 102: // write external storage
                    refreshOrderDetails((FragmentActivity) activity);
                    break;
                case 101: // camera for barcode search
                    showBarcodeSearchResults(activity);
                    break;
                case 105: // camera for products pickup
                    startPickupBarcodeScanner(activity);
                    break;
                case 100: // camera for QR code
                    ((ConnectionConfigActivity) activity).scanQrConfig();
                    break;
                case 103: // call phone
                    refreshProductSearch(activity);
                    break;
                case 111: // get accounts
                    ((ParentActivity) activity).refreshCurrentFragment();
                    break;
                case 104:
                    ((PreferencesActivity) activity).getInAppFragment().purchase();
                    break;
            }
        } else {
            // Among denials, only the QR-code camera request (100) shows a message; other denials
            // end silently.
            if (100 == requestCode) {
                Toast.makeText(activity, R.string.permission_camera_denied_on_qr_code, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * When the permission is held, the customer call runs at once through refreshProductSearch.
     * Otherwise, either the rationale dialog or the system prompt is shown, both with code 103,
     * which handlePermissionResult maps to the same refreshProductSearch call.
     */
    public static void requestCallPhonePermission(FragmentActivity activity) {
        // Check if the call phone permission is already available.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            // CALL_PHONE permission is not granted.
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.CALL_PHONE)) {
                showCallPhoneRationale(activity);
            }

            else ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE},
                    103);

        } else {
            // Permission already granted, place the call.
            refreshProductSearch(activity);
        }
    }

    private static void showCallPhoneRationale(FragmentActivity activity) {
        CallPhonePermissionDialog fragment = new CallPhonePermissionDialog();

        // The dialog gets code 103, the same code as the direct request, so a grant from either
        // path leads to the same action.
        showPermissionFragment("fragment_permission_allow_call_on_phone_field", fragment, 103, activity);
    }

    /**
     * Outside two-pane mode the activity must be a OnePaneActivity, and startDataLoadTask's result is
     * used. In two-pane mode it must be a TwoPaneActivity, and the fragment is looked up by the
     * current detail tag. A null fragment skips the call.
     */
    private static void refreshProductSearch(Activity activity) {
        BaseDetailFragment fragment = null;

        if(!MainApp.getInstance().isTwoPane()){
            fragment = (BaseDetailFragment) ((OnePaneActivity) activity).startDataLoadTask();
        }
        else{
            fragment = (BaseDetailFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                    .findFragmentByTag(((TwoPaneActivity) activity).getCurrentScreenTag());
        }

        if(fragment != null){
            fragment.callCustomer();
        }
    }

    /**
     * Shows the dialog without checking the permission first; code 100 sends a grant to
     * scanQrConfig on a ConnectionConfigActivity.
     */
    public static void requestCameraForQrCode(FragmentActivity activity) {
        CameraQrCodePermissionDialog fragment = new CameraQrCodePermissionDialog();

        showPermissionFragment("fragment_permission_allow_camera_on_qr_code", fragment, 100, activity);
    }

    public static void requestCameraForBarcodeSearch(FragmentActivity activity) {
        CameraBarcodePermissionDialog fragment = new CameraBarcodePermissionDialog();

        showPermissionFragment("fragment_permission_allow_camera_on_search_products_by_barcode", fragment, 101, activity);
    }

    /**
     * Uses the same dialog class as barcode search, but with its own tag and code 105, so a grant
     * starts the pickup scanner instead of showing search results.
     */
    public static void requestCameraForPickup(FragmentActivity activity) {
        CameraBarcodePermissionDialog fragment = new CameraBarcodePermissionDialog();

        showPermissionFragment("fragment_permission_allow_camera_on_order_products_list_pickup", fragment, 105, activity);
    }

    /**
     * Code 111 makes a grant refresh the current fragment of a ParentActivity.
     */
    public static void requestAccountsPermission(FragmentActivity activity) {
        GetAccountsProductEditPermissionDialog fragment = new GetAccountsProductEditPermissionDialog();

        showPermissionFragment("fragment_permission_allow_get_accounts_to_edit_product", fragment, 111, activity);
    }

    /**
     * Follows the same three-way flow as requestCallPhonePermission, with code 102; when the
     * permission is already held, the order PDF download starts at once.
     */
    public static void requestStoragePermission(FragmentActivity activity) {
        // Check if the storage permission is already available.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // STORAGE permission is not granted.
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showStorageRationale(activity);
            }else{
                ActivityCompat.requestPermissions(activity,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 102);
            }

        } else {
            // Permission already granted, start the download.
            refreshOrderDetails(activity);
        }
    }

    private static void showStorageRationale(FragmentActivity activity) {
        WriteExternalStoragePermissionDialog fragment = new WriteExternalStoragePermissionDialog();

        showPermissionFragment("fragment_permission_allow_write_external_storage_on_invoice", fragment, 102, activity);
    }

    /**
     * Two-pane mode needs a TwoPaneActivity and shows detail stub 6. Otherwise a OnePaneActivity is
     * needed.
     */
    public static void showBarcodeSearchResults(Activity activity) {
        if (MainApp.getInstance().isTwoPane()) {
            TwoPaneActivity twoPaneActivity = (TwoPaneActivity) activity;
            twoPaneActivity.selectScreen(6);
        } else {
            OnePaneActivity onePaneActivity = (OnePaneActivity) activity;
            onePaneActivity.showFragment("productsSearchedByBarcodeFragment", null);
        }
    }

    /**
     * If a fragment with this tag is already attached, it is shown again and the passed fragment
     * is discarded, which keeps one dialog per tag. Only a newly added fragment receives the
     * request code, and it is added without a container view.
     */
    private static void showPermissionFragment(String tag, PermissionDialog fragment, int requestCode, FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment foundFragment = fragmentManager.findFragmentByTag(tag);

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (foundFragment == null) {
            fragment.setRequestCode(requestCode);
            transaction.add(fragment, tag);
        } else transaction.show(foundFragment);

        transaction.commit();
    }

    /**
     * Does nothing unless a fragment tagged "OrderDetailsFragment" is attached. That fragment must
     * be the orders.details OrderDetailsFragment, whose order ID is passed to the PDF download
     * with the activity filling both remaining parameters.
     */
    private static void refreshOrderDetails(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment foundFragment = fragmentManager.findFragmentByTag("OrderDetailsFragment");

        if(foundFragment != null){
            OrderPdfHelper.getInstance().startDownload(
                    ((OrderDetailsFragment) foundFragment).getOrder().getOrderId(), activity, activity);
        }
    }

    public static void startPickupBarcodeScanner(Activity activity) {
        // The fragment tagged "order_products_list_pickup" must be attached, because its product
        // list is read without a null check; it is the details2 OrderDetailsFragment, not the one
        // refreshOrderDetails uses.
        com.tordabex.orders.details2.OrderDetailsFragment fragment = (com.tordabex.orders.details2.OrderDetailsFragment)
                        ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("order_products_list_pickup");

        Intent productsListActivity = new Intent();
        productsListActivity.setClass(activity, OrderProductsListPickupBarcodeScannerActivity.class);
        // The adapter's items reach the scanner activity under "products_list", and request code
        // 1000 marks the scanner's result when it comes back to this activity.
        productsListActivity.putParcelableArrayListExtra("products_list", fragment.getProductsList().getAdapter().getItems());

        activity.startActivityForResult(productsListActivity, 1000);
    }

}
