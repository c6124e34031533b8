/*
 * Calls the widget settings screen makes on its statistics source: set connection, refresh,
 * request stats.
 */
package com.tordabex.app_widget.preferences;

import com.tordabex.connection.Connection;
import com.tordabex.connection.RequestParams;

interface StatsUpdater {
    void setConnection(Connection connection);

    void refresh();

    void requestStats(RequestParams params);

}
