/*
 * Refreshes home-screen widgets on a background thread. It works out which widget ids to update,
 * then for each one looks up its stored connection, requests store statistics synchronously and
 * pushes the results into the widget through partial RemoteViews updates. Each widget's settings
 * come from its own preference file, and the last good response is cached per widget and
 * connection so a failed request can still show figures. The background colour, title, period
 * label and button intents are rebuilt on every pass. The progress bar is shown before the request
 * and hidden again by updateViews or showError.
 */
package com.tordabex.app_widget.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.app_widget.StatsDateRangeBuilder;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.Connection;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.database.ConnectionRepository;
import com.tordabex.utils.ConnectionErrorMapper;
import com.tordabex.utils.DateUtils;
import com.tordabex.utils.StorageUtils;
import com.tordabex.utils.StringUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

public class WidgetUpdateTask extends AsyncTask<Void, Void, Void> implements WidgetUpdateCallback {
    /**
     * Held weakly so a pending task does not keep the Context alive; a collected Context makes
     * doInBackground return at once.
     */
    private WeakReference<Context> contextRef;

    private int[] widgetIds;
    private Intent widgetIntent;

    public WidgetUpdateTask(Context context, int[] widgetIds, Intent widgetIntent) {
        this.widgetIds = widgetIds;
        this.widgetIntent = widgetIntent;

        this.contextRef = new WeakReference<>(context);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected Void doInBackground(Void... voids) {

        if (contextRef.get() == null) {
            return null;
        }

        // Ids in the intent replace the constructor's array. The provider stores an int array
        // there; if the extra is a single int, the array read yields null or throws, and the
        // single value is wrapped instead, with 0 as the default.
        if (widgetIntent != null && widgetIntent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            try {
                widgetIds = widgetIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_ID);
            } catch (Exception e) {
                widgetIds = new int[]{widgetIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)};
            }
            if (widgetIds == null) {
                widgetIds = new int[]{widgetIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)};
            }
        }

        // With no ids, every widget of the provider class is refreshed.
        if (widgetIds == null) {

            // The class name is resolved by reflection only to build the ComponentName that
            // getAppWidgetIds needs.
            String widgetName = MobileAssistantWidgetMain.class.getName();

            ComponentName thisWidget = null;
            try {
                thisWidget = new ComponentName(contextRef.get(),
                        Class.forName(widgetName));
            } catch (ClassNotFoundException e) {
                Timber.e(e);
            }

            widgetIds = AppWidgetManager.getInstance(contextRef.get()).getAppWidgetIds(thisWidget);
        }

        // Widgets are updated one after another, each with a blocking network call, so the task
        // runs as long as all requests together.
        for (int widgetId : widgetIds) {
            updateWidget(contextRef.get(), widgetId);
        }

        return null;
    }

    /**
     * With null orders only the colour, title, period label and button intents are rebuilt and the
     * figure fields keep their values; updateWidget calls it this way to reset the widget before
     * fetching.
     */
    public void updateViews(Context context, String orders, String customers, String sales, int widgetId) {
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

        RemoteViews updateViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_layout);

        updateViews.setViewVisibility(R.id.updateWidgetProgressBar, View.GONE);
        updateViews.setViewVisibility(R.id.updateWidgetImageButton, View.VISIBLE);

        // Each widget reads its own file, e.g. Widget_Prefs_12 for widget 12.
        SharedPreferences prefs = context.getSharedPreferences("Widget_Prefs_" + String.valueOf(widgetId), Context.MODE_MULTI_PROCESS);

        // ARGB hex, with a black default at alpha c4; parseColor throws IllegalArgumentException
        // on a malformed stored value.
        String colorTheme = prefs.getString("widget_color", "#c4000000");

        String widgetClassName = MobileAssistantWidgetMain.class.getName();

        updateViews.setInt(R.id.widget, "setBackgroundColor", Color.parseColor(colorTheme));

        String title = prefs.getString("widget_title", "");

        updateViews.setTextViewText(R.id.config_name, title);

        // Index into the widget_dates_period array, so a stored value outside it throws
        // ArrayIndexOutOfBoundsException; updateWidget uses the same index to pick the date range.
        int mPeriodState = prefs.getInt("widget_date_period", 0);

        String[] widgetDatesPeriod = context.getResources().getStringArray(R.array.widget_dates_period);

        String widgetDate = widgetDatesPeriod[mPeriodState];

        updateViews.setTextColor(R.id.date_period, Color.WHITE);
        updateViews.setTextViewText(R.id.date_period, widgetDate);


        try {
            Intent settingsIntent = new Intent(context.getApplicationContext(), Class.forName(widgetClassName));
            settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            settingsIntent.setAction("edit widget click");
            // Both button intents use request code 0, so this data URI, which encodes the widget
            // id, keeps each widget's PendingIntent distinct rather than having one widget's
            // replace another's.
            settingsIntent.setData(Uri.parse(settingsIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                    0, settingsIntent, PendingIntent.FLAG_IMMUTABLE);

            updateViews.setOnClickPendingIntent(R.id.settingsWidgetImageButton, pendingIntent);
        } catch (ClassNotFoundException e) {
            Timber.e(e);
        }

        try {

            Intent updateIntent = new Intent(context.getApplicationContext(), Class.forName(widgetClassName));
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            updateIntent.setAction("refresh widget");
            updateIntent.setData(Uri.parse(updateIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                    0, updateIntent, PendingIntent.FLAG_IMMUTABLE);

            updateViews.setOnClickPendingIntent(R.id.updateWidgetImageButton, updatePendingIntent);
        } catch (ClassNotFoundException e) {
            Timber.e(e);
        }

        if (orders != null) {

            updateViews.setTextColor(R.id.date_period, Color.WHITE);
            updateViews.setTextViewText(R.id.count_orders, orders);
            updateViews.setTextViewText(R.id.count_customers, customers);
            updateViews.setTextViewText(R.id.total_sales, sales);
            updateViews.setTextViewText(R.id.last_update, DateUtils.formatDate(date));

            Intent intent = null;

            try {
                intent = new Intent(context, Class.forName(widgetClassName));
            } catch (ClassNotFoundException e) {
                Timber.e(e);
            }

            if (intent != null) {
                intent.setAction("open order click");
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            }

            // The request code is the widget id, which separates widgets; the order and customer
            // intents below differ only by action, and that is enough to give two separate
            // PendingIntents.
            PendingIntent pendingClick = PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_IMMUTABLE);

            updateViews.setOnClickPendingIntent(R.id.salesLayout, pendingClick);
            updateViews.setOnClickPendingIntent(R.id.orderLayout, pendingClick);
            updateViews.setOnClickPendingIntent(R.id.count_orders_bag, pendingClick);
            updateViews.setOnClickPendingIntent(R.id.count_orders, pendingClick);
            updateViews.setOnClickPendingIntent(R.id.count_sales_icon, pendingClick);
            updateViews.setOnClickPendingIntent(R.id.total_sales, pendingClick);

            if (intent != null) {
                intent.setAction("open customer click");
            }

            pendingClick = PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_IMMUTABLE);

            updateViews.setOnClickPendingIntent(R.id.count_customers_bag, pendingClick);
            updateViews.setOnClickPendingIntent(R.id.count_customers, pendingClick);
            updateViews.setOnClickPendingIntent(R.id.customerLayout, pendingClick);
        }

        // A partial update merges these changes into the widget's current views instead of
        // replacing the whole layout.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, updateViews);
    }

    /**
     * Swaps the refresh button for the progress bar and back; within this method the two always
     * have opposite visibility.
     */
    public void setProgressVisible(Context context, boolean isVisible, int widgetId) {
        RemoteViews updateViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_layout);
        updateViews.setViewVisibility(R.id.updateWidgetProgressBar, isVisible ? View.VISIBLE : View.GONE);
        updateViews.setViewVisibility(R.id.updateWidgetImageButton, isVisible ? View.GONE : View.VISIBLE);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, updateViews);
    }

    public void showError(Context context, String errorMessage, int widgetId) {
        RemoteViews updateViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_layout);
        // Writes the message into the period label in red and clears the last-update text, leaving
        // the figures from the cache or an earlier run in place.
        updateViews.setTextColor(R.id.date_period, ContextCompat.getColor(context, R.color.error_red_widget));
        updateViews.setTextViewText(R.id.date_period, errorMessage);
        updateViews.setViewVisibility(R.id.updateWidgetProgressBar, View.GONE);
        updateViews.setViewVisibility(R.id.updateWidgetImageButton, View.VISIBLE);
        updateViews.setTextViewText(R.id.last_update, "");

        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, updateViews);
    }

    /**
     * Main method of Class. Parse JsonObject, update TextViews.
     *
     * @param context Context
     * @param id      Widget id
     */
    private void updateWidget(Context context, int id) {
        // Id 0 is the default used when the id extra is missing, and it is skipped.
        if (id != 0) {
            SharedPreferences prefs = context.getSharedPreferences("Widget_Prefs_" + String.valueOf(id), Context.MODE_MULTI_PROCESS);

            // Same lookup and key migration as the provider's getConnectionId; 0 means no
            // connection is stored.
            int connId = getConnectionId(prefs, id);

            Connection connection = null;
            // Any database failure is logged and treated like a missing connection.
            try {
                ConnectionRepository connectionStore = new ConnectionRepository(context);
                connectionStore.open();
                connection = connectionStore.getConnectionById(connId);
            } catch (Exception e) {
                Timber.e(e);
            }

            // Rebuilds the colour, title and buttons first, so the buttons work even when the
            // connection is missing or the request fails.
            updateViews(context, null, null, null, id);

            if (connection == null) {
                RemoteViews updateViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_layout);

                updateViews.setTextColor(R.id.date_period, ContextCompat.getColor(context, R.color.error_red_widget));
                updateViews.setTextViewText(R.id.date_period, context.getResources().getString(R.string.no_find_connection_store));
                AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(id, updateViews);
            } else {
                RequestParams params = new RequestParams();
                params.put("call_function", "get_store_stats");
                params.put("data_for_widget", "1");

                int datePeriod = prefs.getInt("widget_date_period", 0);
                // The stored period index picks the range, and the map's date_from and date_to
                // become the request bounds.
                HashMap<String, String> queryDate = new StatsDateRangeBuilder().buildRange(datePeriod, context, null);
                params.put("stats_from", queryDate.get("date_from"));
                params.put("stats_to", queryDate.get("date_to"));

                // The status filter is stored per connection, e.g. orders_statuses_3, and is sent
                // only when non-empty.
                String prefStatuses = prefs.getString("orders_statuses_" + String.valueOf(connId), "");
                if (prefStatuses.length() > 0) {
                    params.put("statuses", prefStatuses);
                }

                // Shown before the blocking call; updateViews or showError hide it again.
                setProgressVisible(context, true, id);

                ModuleConnector connector = new ModuleConnector();
                connector.setParams(params);
                connector.setModule(connection);

                ApiResponse response = connector.execute();

                JSONObject rez = response.json;

                // With no JSON in the response, this falls back to the body cached for this widget
                // and connection, e.g. widget_last_data_12_3; an unreadable cache is logged and
                // leaves rez null.
                if (rez == null) {
                    String file = "widget_last_data_" + id + "_" + connId;
                    String prevData = StorageUtils.readFile(context, file);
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
                        String total_sales = StringUtils.toDisplayText(rez.getString("total_sales"));

                        updateViews(context, orders, customers, total_sales, id);

                        // The cache is rewritten only after all three fields parsed, so it holds a
                        // complete body; mode 0 is private and overwrites the file.
                        OutputStreamWriter outputStreamWriter =
                                new OutputStreamWriter(context.openFileOutput("widget_last_data_" + id + "_" + connId, 0));
                        outputStreamWriter.write(rez.toString());
                        outputStreamWriter.close();
                    } catch (JSONException | IOException e) {
                        Timber.e(e);
                    }
                }

                // Runs even after cached figures were shown, so the error message appears in the
                // period label above them.
                if (response.errorCode != 0) {
                    String err = context.getResources().getString(ConnectionErrorMapper.getErrorStringResId(response.errorCode));

                    // For this one code the message gains the power-saving hint, but only when the
                    // device runs API 21 or later and reports power-save mode.
                    if (response.errorCode == 1555550) {
                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        if (Build.VERSION.SDK_INT >= 21 && pm != null && pm.isPowerSaveMode()) {
                            err += ". " + context.getResources().getString(R.string.power_saving_mode_may_cause);
                        }
                    }
                    showError(context, err, id);
                }
            }
        }
    }

    private int getConnectionId(SharedPreferences prefs, int mAppWidgetId) {
        // A positive value under the id-suffixed key moves to the plain widget_conn_config key and
        // the old key is removed, so later calls read the plain key. The result is 0 when neither
        // key is set, and a non-numeric value throws NumberFormatException.
        int connectionId = Integer.valueOf(prefs.getString("widget_conn_config" + mAppWidgetId, "0"));

        if (connectionId > 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("widget_conn_config", String.valueOf(connectionId));
            editor.remove("widget_conn_config" + mAppWidgetId);
            editor.apply();
        } else {
            connectionId = Integer.valueOf(prefs.getString("widget_conn_config", "0"));
        }

        return connectionId;
    }
}
