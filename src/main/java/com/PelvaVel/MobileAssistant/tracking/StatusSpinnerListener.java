/*
 * Changes only the color of one status name when its spinner's selection changes: grey at position
 * 0, the name's starting colors at any other position.
 */
package com.PelvaVel.MobileAssistant.tracking;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

// A carrier status left at "[ no change ]" (position 0) shows its name in grey
class StatusSpinnerListener implements AdapterView.OnItemSelectedListener {

    private final TextView statusName;
    private final ColorStateList defaultColors;

    StatusSpinnerListener(OrdersTrackingStatusesMatching activity, TextView statusName) {
        this.statusName = statusName;
        // Taken once here, so any later position restores the colors the text had when the
        // listener was made.
        this.defaultColors = statusName.getTextColors();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            statusName.setTextColor(Color.GRAY);
        } else {
            statusName.setTextColor(defaultColors);
        }
    }

    /**
     * A cleared selection leaves the color as it is.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
