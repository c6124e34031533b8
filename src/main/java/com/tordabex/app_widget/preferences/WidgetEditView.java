/*
 * Screen operations the widget settings presenter drives: closing, toasts, loading indicators for
 * connections and stats, the connection list, stats figures and errors.
 */
package com.tordabex.app_widget.preferences;

import com.tordabex.widgets.SpinnerItem;

interface WidgetEditView {

    void close();

    void showToast(int resId);

    void setStatsLoading(boolean isLoading);

    void setConnectionsLoading(boolean isLoading);

    void showConnections(SpinnerItem[] spinnerItems);

    void updateStats(String orders, String customers, String totalSales);

    void showStatsError(int resId);
}
