package com.tordabex.app_widget.widget;

import android.content.Context;

/**
 * Draws a widget from the stats its update fetched: WidgetUpdateTask.
 */
public interface WidgetUpdateCallback {

    /**
     * Null stats draw only the frame (colour, title, period and buttons).
     */
    void updateViews(Context context, String orders, String customers, String sales, int widgetId);
}
