package com.PelvaVel.MobileAssistant.tracking;

import android.view.View;
import android.widget.TabHost;

// Each carrier's tab is made by the screen; the tag is the carrier code
class TabContentFactoryImpl implements TabHost.TabContentFactory {

    private final OrdersTrackingStatusesMatching activity;

    TabContentFactoryImpl(OrdersTrackingStatusesMatching activity) {
        this.activity = activity;
    }

    @Override
    public View createTabContent(String tag) {
        return activity.createTabView(tag);
    }
}
