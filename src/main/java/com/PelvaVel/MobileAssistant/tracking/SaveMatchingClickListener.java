/*
 * Ties one tab's body layout and carrier code to a click, so the screen's saveStatusMatching gets
 * that pair whichever view was clicked.
 */
package com.PelvaVel.MobileAssistant.tracking;

import android.view.View;
import android.widget.LinearLayout;

// Saves the matching shown in one carrier's tab
class SaveMatchingClickListener implements View.OnClickListener {

    private final OrdersTrackingStatusesMatching activity;
    private final LinearLayout bodyLayout;
    private final String carrierCode;

    /**
     * Both values are fixed here, so each tab needs its own listener.
     */
    SaveMatchingClickListener(OrdersTrackingStatusesMatching activity, LinearLayout bodyLayout, String carrierCode) {
        this.activity = activity;
        this.bodyLayout = bodyLayout;
        this.carrierCode = carrierCode;
    }

    @Override
    public void onClick(View v) {
        activity.saveStatusMatching(bodyLayout, carrierCode);
    }
}
