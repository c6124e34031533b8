/*
 * Full-screen camera screen that scans continuously and returns the first non-empty barcode text
 * to its caller as the "barcode" extra with RESULT_OK, then finishes. The flash, autofocus and
 * camera id fields come from the base class and are restored from saved state before the camera
 * view is configured, so the chosen camera survives recreation.
 */
package com.tordabex.orders.details.tabs.tracking.scanner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.activity.barcode.BaseBarcodeScannerActivity;
import com.tordabex.utils.SettingsHelper;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

public class ScannerActivity extends BaseBarcodeScannerActivity {

  private BeepManager captureManager;

  private BarcodeCallback resultCallback = new BarcodeCallback() {
    @Override
    public void barcodeResult(BarcodeResult result) {
      String value = result.getText();
      // Empty reads are ignored and scanning continues.
      if (TextUtils.isEmpty(value)) {
        return;
      }

      // The beep is switched off in onCreate, so this only vibrates.
      captureManager.playBeepSoundAndVibrate();

      Intent intent = new Intent();
      intent.putExtra("barcode", value);
      setResult(RESULT_OK, intent);
      finish();
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> list) {
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.activity_scanner);
    SettingsHelper.getInstance().applyLanguage();
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
    }

    if (savedInstanceState != null) {
      // Missing keys default to flash off, autofocus on and camera id 0.
      flashState = savedInstanceState.getBoolean("FLASH_STATE", false);
      autoFocusState = savedInstanceState.getBoolean("AUTO_FOCUS_STATE", true);
      cameraId = savedInstanceState.getInt("CAMERA_ID", 0);
    }

    captureManager = new BeepManager(this);
    captureManager.setBeepEnabled(false);
    captureManager.setVibrateEnabled(true);

    barcodeView = (CompoundBarcodeView) findViewById(R.id.camera_area);
    barcodeView.decodeContinuous(resultCallback);
    barcodeView.getBarcodeView().getCameraSettings().setRequestedCameraId(cameraId);

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // The padding is a tenth of the screen density in pixels; at 480 dpi that is 48 px on every
    // side.
    int padding = (int) (0.1 * metrics.densityDpi);
    barcodeView.getStatusView().setPadding(padding, padding, padding, padding);
  }
}
