/*
 * Screen callbacks the tracking presenter calls on the main thread: loading and saving indicators,
 * option widgets, toasts and completion notices.
 */
package com.tordabex.orders.tracking;

import com.tordabex.widgets.SpinnerItem;

interface TrackingView {
    void showLoading();
    void showStatusesLoading();
    void onWidgetsLoaded();
    void showToast(String message);
    void showWidgets(SpinnerItem[] options);
    void hideLoading();
    void showSaving();
    void hideSaving();
    void onTrackingSaved();
    void onStatusesSaved();
}
