package com.tordabex.tracking;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;

/**
 * Carrier spinner of the tracking dialog. A tap opens CarrierPickerDialog instead of the drop-down
 * list; the carrier picked there goes to the listener set with setFragment, which moves the
 * spinner to it.
 */
public class CarrierSpinner extends AppCompatSpinner {

    private CarrierPickerDialog.CarrierSelectionListener listener;
    private FragmentManager fragmentManager;
    private String trackingCode;
    private String carrier;

    public CarrierSpinner(Context context) {
        super(context);
    }

    public CarrierSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CarrierSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFragment(CarrierPickerDialog.CarrierSelectionListener listener) {
        this.listener = listener;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setTrackingCode(String trackingCode) {
        this.trackingCode = trackingCode;
    }

    /**
     * The carrier named by the shop for this number; the picker marks it when it is in the list.
     */
    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    @Override
    public boolean performClick() {
        SpinnerAdapter adapter = getAdapter();
        if (fragmentManager == null || listener == null || adapter == null) {
            return super.performClick();
        }
        ArrayList<CarrierItem> carriers = new ArrayList<>();
        int checked = getSelectedItemPosition();
        for (int i = 0; i < adapter.getCount(); i++) {
            CarrierItem item = (CarrierItem) adapter.getItem(i);
            carriers.add(item);
            if (checked <= 0 && carrier != null && carrier.equalsIgnoreCase(item.getName())) {
                checked = i;
            }
        }
        CarrierPickerDialog dialog = CarrierPickerDialog.newInstance(trackingCode, checked);
        dialog.setCarriers(carriers, listener);
        dialog.show(fragmentManager, "CarrierPickerDialog");
        return true;
    }
}
