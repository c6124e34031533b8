/*
 * Shows a camera view that decodes barcodes continuously and keeps a newest-first list of scanned
 * products. When the user backs out, it returns the entries that resolved to a product. Each new
 * barcode goes into the list as a placeholder ProductModel, which ProductListAdapter shows, and
 * AsyncProductLookup looks it up. The lookup's onProductUpdated callback finds the placeholder by
 * barcode and swaps in the result. scannedProducts is the same list object the adapter displays,
 * so every change to it is followed by notifyDataSetChanged. onCreate must run before any scan
 * because it creates the list, adapter, lookup and beep manager that the callback uses.
 */
package com.tordabex.products.scanner;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.activity.barcode.BaseBarcodeScannerActivity;
import com.tordabex.utils.SettingsHelper;
import com.tordabex.products.ProductModel;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.ArrayList;
import java.util.List;

public class BarcodeScannerActivity extends BaseBarcodeScannerActivity implements ProductUpdateListener {

    private ArrayList<ProductModel> scannedProducts;

    private ProductListAdapter productAdapter;
    private ProductLookup productLookup;


    private BeepManager captureManager;

    private BarcodeCallback barcodeCallback = new BarcodeCallback() {

        private long lastScanTime = 0;

        @Override
        public void possibleResultPoints(List<ResultPoint> list) {

        }

        @Override
        public void barcodeResult(BarcodeResult result) {

            String barcode = result.getText();
            long currentTime = System.currentTimeMillis();
            // Decodes are throttled: a non-empty barcode is accepted only if at least 2000 ms have
            // passed since the last accepted one. For example, a result 1500 ms after the previous
            // accepted scan is ignored entirely.
            if (!TextUtils.isEmpty(barcode) && 2000 <= currentTime - lastScanTime) {
                captureManager.playBeepSoundAndVibrate();
                // lastScanTime is updated before the duplicate check, so a rejected duplicate
                // still starts a new 2000 ms window and gives feedback.
                lastScanTime = currentTime ;
                int count = scannedProducts.size();

                for (int i = 0; i < count; i++) {
                    if (scannedProducts.get(i).getBarcode().equals(barcode)) {
                        showToast(getResources().getString(R.string.barcode_already_scanned));
                        return;
                    }
                }

                // Index 0 puts the newest scan at the top of the list; the lookup result later
                // replaces this entry in place.
                scannedProducts.add(0, new ProductModel(barcode));
                productAdapter.notifyDataSetChanged();

                productLookup.lookupProduct(barcode);
            }

        }

    };

    @Override
    public void onBackPressed() {

        // Only products whose name is non-empty and is neither 'Not found' nor 'No connection' are
        // returned, so rows still loading or that failed are dropped.
        ArrayList<ProductModel> validBarcodes = new ArrayList<>();
        int count = scannedProducts.size();

        for (int i = 0; i < count; i++) {
            String productName = scannedProducts.get(i).getProduct_name();

            if (!(productName.equals("Not found") || productName.equals("No connection") || productName.isEmpty())) {
                validBarcodes.add(scannedProducts.get(i));
            }
        }

        // The filtered list goes back to the caller as a parcelable array extra under the key
        // barcode, with RESULT_OK.
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("barcode", validBarcodes);
        setResult(RESULT_OK, intent);
        finish();
        super.onBackPressed();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingsHelper.getInstance().applyLanguage();

        // The activity is its own listener, so lookup results arrive in onProductUpdated.
        productLookup = new AsyncProductLookup(this);

        SettingsHelper.getInstance().applyLanguage();
        if (MainApp.getInstance().isTwoPane()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_barcode_scanner);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Restores camera options kept by the base class; the defaults are flash off, autofocus on
        // and camera 0.
        if (savedInstanceState != null) {
            this.flashState = savedInstanceState.getBoolean("FLASH_STATE",false);
            this.autoFocusState = savedInstanceState.getBoolean("AUTO_FOCUS_STATE",true);
            this.cameraId = savedInstanceState.getInt("CAMERA_ID", 0);
        }

        this.captureManager = new BeepManager(this);
        // Accepted scans give vibration feedback only, with no beep.
        this.captureManager.setBeepEnabled(false);
        this.captureManager.setVibrateEnabled(true);

        this.barcodeView = ((CompoundBarcodeView) findViewById(R.id.camera_area));
        this.barcodeView.decodeContinuous(this.barcodeCallback);
        this.barcodeView.getBarcodeView().getCameraSettings().setRequestedCameraId(cameraId);

        // Status view padding is a tenth of the screen density; for example, 480 dpi gives 48
        // pixels on each side.
        double density = getResources().getDisplayMetrics().densityDpi;
        int padding = (int) (density * 0.1);

        this.barcodeView.getStatusView().setPadding(padding, padding, padding, padding);

        scannedProducts = new ArrayList<>();
        productAdapter = new ProductListAdapter(this, scannedProducts);
        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(productAdapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key presses go to the barcode view first; the activity handles them only if the view did
        // not.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Linear search by barcode that returns the first match or -1. Barcodes are unique in the list
     * because duplicates are rejected at scan time.
     */
    private int findProductIndex(String barcode) {
        int count = scannedProducts.size();
        for (int i = 0; i < count; i++) {
            if (scannedProducts.get(i).getBarcode().equals(barcode)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void onProductUpdated(String barcode, ProductModel product) {

        // A result for a barcode that was removed from the list before its lookup finished is
        // discarded.
        int index = findProductIndex(barcode);
        if (index == -1) {
            return;
        }
        // The returned model replaces the placeholder at the same position, so the list order is
        // kept.
        scannedProducts.set(index, product);
        productAdapter.notifyDataSetChanged();
    }

    /**
     * Exposed so the adapter's retry buttons can start a new lookup.
     */
    public ProductLookup getProductLookup() {
        return productLookup;
    }

}
