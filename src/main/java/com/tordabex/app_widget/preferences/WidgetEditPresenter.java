/*
 * Backs the widget settings screen. refresh loads the saved connections off the main thread into a
 * spinner list that starts with a no-selection entry. requestStats fetches store statistics for
 * the chosen connection and falls back to the last cached JSON for this widget and connection when
 * the response carries none. The view passed in is also used as the Android Context, so it must be
 * both. setConnection must run before requestStats, because the background fetch reads the
 * connection field only when it executes.
 */
package com.tordabex.app_widget.preferences;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.Connection;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.database.ConnectionRepository;
import com.tordabex.utils.ConnectionErrorMapper;
import com.tordabex.utils.StorageUtils;
import com.tordabex.utils.StringUtils;
import com.tordabex.widgets.SpinnerItem;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

class WidgetEditPresenter implements StatsUpdater {

    private WidgetEditView view;
    private Connection connection;
    /**
     * Opened in the constructor and kept open for the presenter's lifetime; refresh reads from it
     * on a pool thread.
     */
    private ConnectionRepository connectionStore;

    private int widgetId;
    /**
     * Part of the cache file name; it starts as the constructor argument and is replaced whenever
     * setConnection receives a non-null connection.
     */
    private int connectionId;

    WidgetEditPresenter(WidgetEditView view, int widgetId, int connectionId) {
        this.view = view;

        // This cast throws ClassCastException unless the view object is also a Context.
        connectionStore = new ConnectionRepository((Context) this.view);
        connectionStore.open();

        this.widgetId = widgetId;
        this.connectionId = connectionId;
    }

    @Override
    public void refresh() {
        new AsyncTask<Void, Void, SpinnerItem[]>() {

            @Override
            protected SpinnerItem[] doInBackground(Void... voids) {

                ArrayList<Connection> list = new ArrayList<>();

                // Placeholder first entry titled with the no-selection message, with the id a new
                // Connection holds by default, so index 0 of the spinner means no choice.
                Connection none = new Connection();
                none.title = ((Context) view).getString(R.string.widget_spinner_msg_no_connection_selected);
                list.add(none);

                list.addAll(connectionStore.getConnections());

                int size = list.size();

                SpinnerItem[] spinnerItems = new SpinnerItem[size];

                for (int i = 0; i < size; i++) {
                    spinnerItems[i] = new SpinnerItem(list.get(i).title, list.get(i).id);
                }

                return spinnerItems;
            }

            @Override
            protected void onPreExecute() {
                view.setConnectionsLoading(true);
            }

            @Override
            protected void onPostExecute(SpinnerItem[] spinnerItems) {
                super.onPostExecute(spinnerItems);

                view.setConnectionsLoading(false);

                // A length of 1 means the list holds only the placeholder and the store has no
                // connections, so the screen reports this and closes instead of showing an empty
                // choice.
                if (spinnerItems.length <= 1) {
                    view.showToast(R.string.wg_err_no_connection);
                    view.close();
                } else {
                    view.showConnections(spinnerItems);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void requestStats(RequestParams params) {
        new AsyncTask<RequestParams, Void, ApiResponse>() {

            @Override
            protected ApiResponse doInBackground(RequestParams... arrayParams) {

                ModuleConnector connector = new ModuleConnector();
                connector.setParams(arrayParams[0]);
                // The field is read on the pool thread at run time, so a later setConnection call
                // can change which connection this request uses.
                connector.setModule(connection);
                return connector.execute();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                view.setStatsLoading(true);
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                super.onPostExecute(response);

                view.setStatsLoading(false);

                JSONObject rez = response.json;

                // With no JSON in the response, the body last saved for this widget and connection
                // is reused, e.g. widget 12 on connection 3 reads widget_last_data_12_3; a corrupt
                // cache is logged and leaves rez null.
                if (rez == null) {
                    String file = "widget_last_data_" + widgetId + "_" + connectionId;
                    String prevData = StorageUtils.readFile((Context) view, file);
                    if (!TextUtils.isEmpty(prevData)) {
                        try {
                            rez = new JSONObject(prevData);
                        } catch (JSONException e) {
                            Timber.e(e);
                        }
                    }
                }

                if (rez != null) {
                    try {
                        String orders = StringUtils.toDisplayText(rez.getString("count_orders"));
                        String customers = StringUtils.toDisplayText(rez.getString("count_customers"));
                        String totalSales = StringUtils.toDisplayText(rez.getString("total_sales"));

                        view.updateStats(orders, customers, totalSales);

                        // Mode 0 is private and overwrites, so the file holds the latest body in
                        // which all three fields parsed; a missing field throws before this point
                        // and skips both the display and the save.
                        OutputStreamWriter outputStreamWriter =
                                new OutputStreamWriter(((Context) view).openFileOutput("widget_last_data_" + widgetId + "_" + connectionId,
                                        0));
                        outputStreamWriter.write(rez.toString());
                        outputStreamWriter.close();
                    } catch (JSONException | IOException e) {
                        Timber.e(e);
                    }
                }

                // This is checked separately from rez, so cached figures can be shown and the
                // error still reported.
                if (response.errorCode != 0) {
                    view.showStatsError(ConnectionErrorMapper.getErrorStringResId(response.errorCode));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @Override
    public void setConnection(Connection connection) {
        this.connection = connection;
        if (connection != null) {
            this.connectionId = connection.id;
        }
    }
}
