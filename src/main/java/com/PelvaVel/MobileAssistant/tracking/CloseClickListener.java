/*
 * Ends the given activity on any click by calling its finish(); the clicked view is not looked at.
 */
package com.PelvaVel.MobileAssistant.tracking;

import android.app.Activity;
import android.view.View;

class CloseClickListener implements View.OnClickListener {

    private final Activity activity;

    CloseClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
