/*
 * newInstance stores the tracking code and the preselected position in the arguments. The carrier
 * list and listener come through setCarriers and live only in fields, so setCarriers has to be
 * called before the dialog is created. onCreateDialog lists the carriers' names in list order, so
 * a tapped row maps back to the same CarrierItem.
 */
package com.tordabex.tracking;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.PelvaVel.MobileAssistant.R;

import java.util.ArrayList;

/**
 * Single-choice list of the carriers for a tracking number; the one tapped goes to the listener
 * and the dialog closes. Left without carriers (after the activity was recreated) it closes.
 */
public class CarrierPickerDialog extends DialogFragment {

    public interface CarrierSelectionListener {
        void onCarrierSelected(int carrierId, String carrierName);
    }

    private ArrayList<CarrierItem> carriers;
    private CarrierSelectionListener listener;

    public static CarrierPickerDialog newInstance(String trackingCode, int checkedPosition) {
        CarrierPickerDialog dialog = new CarrierPickerDialog();
        Bundle args = new Bundle();
        args.putString("tracking_code", trackingCode);
        // The list index to show as checked; -1 leaves no row checked.
        args.putInt("checked", checkedPosition);
        dialog.setArguments(args);
        return dialog;
    }

    public void setCarriers(ArrayList<CarrierItem> carriers, CarrierSelectionListener listener) {
        this.carriers = carriers;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tracking_choose_carrier)
                .setNegativeButton(android.R.string.cancel, null);
        if (carriers == null) {
            // onCreateDialog must still return a dialog, so an empty one is built and the pending
            // dismissal closes it.
            dismissAllowingStateLoss();
            return builder.create();
        }
        String[] names = new String[carriers.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = carriers.get(i).getName();
        }
        String trackingCode = getArguments().getString("tracking_code");
        // With a code the title gains it as a suffix, so code "AB123" gives the choose-carrier
        // title followed by ": AB123".
        if (trackingCode != null) {
            builder.setTitle(getString(R.string.tracking_choose_carrier) + ": " + trackingCode);
        }
        builder.setSingleChoiceItems(names, getArguments().getInt("checked", -1), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's index, which matches the carrier's index because names
                // was filled in list order.
                CarrierItem item = carriers.get(which);
                listener.onCarrierSelected(item.getId(), item.getName());
                dismiss();
            }
        });
        return builder.create();
    }
}
