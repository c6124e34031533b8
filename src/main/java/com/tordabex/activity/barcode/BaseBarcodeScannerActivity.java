package com.tordabex.activity.barcode;

import android.os.Bundle;
import android.widget.Toast;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Base of the scanner screens. A subclass finds barcodeView in its layout in onCreate and may
 * restore the three camera settings below from the saved state; this class runs the camera while
 * the screen is in front and saves the settings under FLASH_STATE, AUTO_FOCUS_STATE and CAMERA_ID.
 * It is PIN-locked like the screens it is started from, so coming back from it does not lock the
 * app.
 */
public abstract class BaseBarcodeScannerActivity extends PinCompatActivity {

    protected CompoundBarcodeView barcodeView;
    protected boolean flashState;
    protected boolean autoFocusState = true;
    protected int cameraId;

    @Override
    protected void onResume() {
        super.onResume();
        if (barcodeView == null) {
            return;
        }
        barcodeView.getBarcodeView().getCameraSettings().setAutoFocusEnabled(autoFocusState);
        // The torch follows the volume keys, which the barcode view handles.
        barcodeView.setTorchListener(new DecoratedBarcodeView.TorchListener() {
            @Override
            public void onTorchOn() {
                flashState = true;
            }

            @Override
            public void onTorchOff() {
                flashState = false;
            }
        });
        barcodeView.resume();
        if (flashState) {
            barcodeView.setTorchOn();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (barcodeView != null) {
            barcodeView.pause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("FLASH_STATE", flashState);
        outState.putBoolean("AUTO_FOCUS_STATE", autoFocusState);
        outState.putInt("CAMERA_ID", cameraId);
    }

    /**
     * The up button leaves the scanner as back does.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
