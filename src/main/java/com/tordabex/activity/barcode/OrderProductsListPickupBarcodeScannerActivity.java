package com.tordabex.activity.barcode;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.pickup.PickupAdapter;
import com.tordabex.pickup.ProductListAdapter;
import com.tordabex.products.ProductModel;
import com.tordabex.utils.ProductHighlighter;
import com.tordabex.utils.SettingsHelper;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera screen of the order products pickup. It gets the order's products under "products_list",
 * takes one unit of each product a scanned code matches (as the typed barcode search does) and
 * hands the list back under "products_list" with RESULT_OK when the user goes back, or at once
 * when everything is taken.
 */
public class OrderProductsListPickupBarcodeScannerActivity extends BaseBarcodeScannerActivity
        implements ProductListAdapter.PickupCallback {

    private ArrayList<ProductModel> items;

    private RecyclerView listView;

    private BeepManager captureManager;

    private BarcodeCallback barcodeCallback = new BarcodeCallback() {

        // Starts at 0, so the first scan always passes the 2000 ms throttle.
        private long lastScanTime = 0;

        @Override
        public void possibleResultPoints(List<ResultPoint> list) {

        }

        @Override
        public void barcodeResult(BarcodeResult result) {

            String barcode = result.getText();
            long currentTime = System.currentTimeMillis();
            // The camera keeps reporting a code while it stays on it, so a result is accepted
            // only 2000 ms after the last accepted one.
            if (!TextUtils.isEmpty(barcode) && 2000 <= currentTime - lastScanTime) {
                captureManager.playBeepSoundAndVibrate();
                lastScanTime = currentTime;

                if (!isInList(barcode)) {
                    showToast(getResources().getString(R.string.product_not_found));
                    return;
                }
                ProductHighlighter.processScannedCode(listView, items, barcode, 1,
                        OrderProductsListPickupBarcodeScannerActivity.this);
            }
        }

    };

    /**
     * Whether the code names a product of the list, by the fields ProductHighlighter matches.
     */
    private boolean isInList(String code) {
        for (ProductModel item : items) {
            if (code.equals(item.getSku())
                    || code.equals(item.getModel())
                    || code.equals(item.getEan13())
                    || code.equals(item.getEan())
                    || code.equals(item.getUpc())
                    || code.equals(item.getIsbn())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAllItemsTaken() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("products_list", items);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingsHelper.getInstance().applyLanguage();
        if (MainApp.getInstance().isTwoPane()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_order_products_list_pickup_barcode_scanner);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Read before the camera settings below, which use cameraId.
        if (savedInstanceState != null) {
            this.flashState = savedInstanceState.getBoolean("FLASH_STATE", false);
            this.autoFocusState = savedInstanceState.getBoolean("AUTO_FOCUS_STATE", true);
            this.cameraId = savedInstanceState.getInt("CAMERA_ID", 0);
            items = savedInstanceState.getParcelableArrayList("products_list");
        }
        if (items == null) {
            items = getIntent().getParcelableArrayListExtra("products_list");
        }
        if (items == null) {
            items = new ArrayList<>();
        }

        this.captureManager = new BeepManager(this);
        this.captureManager.setBeepEnabled(false);
        this.captureManager.setVibrateEnabled(true);

        this.barcodeView = ((CompoundBarcodeView) findViewById(R.id.camera_area));
        this.barcodeView.decodeContinuous(this.barcodeCallback);
        this.barcodeView.getBarcodeView().getCameraSettings().setRequestedCameraId(cameraId);

        listView = findViewById(R.id.recycler_view);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(new PickupAdapter(this, items));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The quantities taken so far survive a rotation or the process being recreated.
        outState.putParcelableArrayList("products_list", items);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets the key first; the activity handles it only if the view declines.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

}
