/*
 * Widget provider that lets the base class handle the standard broadcasts and also reacts to four
 * custom actions that carry a widget id. A refresh reruns onUpdate for that widget, and an edit
 * opens the settings activity. The order and customer clicks open the main activity on the stored
 * connection and the matching list. onUpdate hands the work to WidgetUpdateTask, and onDeleted
 * clears each removed widget's preference file.
 */
package com.tordabex.app_widget.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.tordabex.MainActivity;
import com.tordabex.app_widget.preferences.WidgetEditPreference;
import timber.log.Timber;

public class MobileAssistantWidgetMain extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Lets the base class dispatch the standard widget broadcasts to onUpdate and onDeleted
        // before the custom actions are checked.
        super.onReceive(context, intent);

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        int mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // Broadcasts with no single widget id end here.
        if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

            if (intent.getAction().equals("refresh widget")) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                onUpdate(context, appWidgetManager, new int[]{mAppWidgetId});
            } else if (intent.getAction().equals("edit widget click")) {
                Intent configIntent = new Intent(context, WidgetEditPreference.class);
                configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                configIntent.setAction("edit widget click");
                context.startActivity(configIntent);
            } else if (intent.getAction().equals("open order click") || intent.getAction().equals("open customer click")) {
                SharedPreferences prefs = context.getSharedPreferences("Widget_Prefs_" + mAppWidgetId, 0);

                int connectionId = getConnectionId(prefs, mAppWidgetId);

                Intent openApp = new Intent(context, MainActivity.class);
                openApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Gives each click a fresh action string, so every launch intent differs; the
                // target screen is chosen by the extras, not by the action.
                openApp.setAction(Long.toString(System.currentTimeMillis()));
                openApp.putExtra("open_connection_id", connectionId);

                if (intent.getAction().equals("open order click")) {
                    openApp.putExtra("open_list", "open_ordersFragment");
                } else {
                    openApp.putExtra("open_list", "open_customersFragment");
                }

                context.startActivity(openApp);
            }
        }
    }

    private int getConnectionId(SharedPreferences prefs, int mAppWidgetId) {
        // Reads the widget-suffixed key, e.g. widget_conn_config12 for widget 12. If it holds a
        // positive id, that id moves to the plain widget_conn_config key so later calls take the
        // else branch. With neither key set the result is 0, and a non-numeric value throws
        // NumberFormatException.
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

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        Intent intent = new Intent();
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds);
        // Sets the data URI to the intent's own encoding, ids included; the task reads only the id
        // extra back from this intent.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        new WidgetUpdateTask(context, appWidgetIds, intent).execute();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        try {
            // Only the preference file of each deleted widget is cleared, and any failure is
            // logged rather than thrown.
            for (int appWidgetId : appWidgetIds) {
                SharedPreferences prefs = context.getSharedPreferences("Widget_Prefs_" + appWidgetId, 0);
                prefs.edit().clear().apply();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
