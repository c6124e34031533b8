/*
 * Checks the home-screen widget against a shop that holds one order placed now. One test creates
 * the widget, configures it through WidgetEditPreference and watches its views fill with the
 * shop's count. The other saves widget preferences directly and checks that the edit screen's
 * preview follows the store picked in its spinner. The PartialUpdates shadow is registered for the
 * whole class so partial RemoteViews updates reach the views the tests read.
 */
package com.tordabex.app_widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.app_widget.preferences.WidgetEditPreference;
import com.tordabex.app_widget.widget.MobileAssistantWidgetMain;
import com.tordabex.connection.Connection;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


import shop.ShopSeed;
import shop.ShopServer;

/** A widget placed and configured for the connection draws the shop's numbers of this year; editing it previews them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetJobTest.PartialUpdates.class)
public class WidgetJobTest {

    /**
     * Started before each test with a fresh order and a stored connection, then stopped after it.
     */
    private ShopServer shop;

    @Before
    public void startShop() throws Exception {
        shop = ShopServer.start(0);
        // The single order dated now is why a period covering this year counts "1".
        ShopSeed.addOrderOfNow(shop);
        ShopSeed.connect(shop);
    }

    @After
    public void stopShop() throws Exception {
        ShopSeed.stop(shop);
    }

    /** Robolectric's widget manager applies full updates only; the provider sends partial ones. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        /**
         * Robolectric's default ignores partial updates, so without this the widget's TextViews
         * would never change.
         */
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // The partial views are applied onto the view Robolectric holds for that widget id,
            // where the test reads them.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    @Test
    public void aConfiguredWidgetShowsTheShopsNumbers() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = widgets.createWidget(MobileAssistantWidgetMain.class, R.layout.widget_layout);
        // The configure intent carries the widget id, which the edit screen needs to know which
        // widget it saves.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetEditPreference edit = Robolectric.buildActivity(WidgetEditPreference.class, configure).setup().get();
        ((Spinner) edit.findViewById(R.id.spinnerConn)).setSelection(1);
        ((Spinner) edit.findViewById(R.id.date_period)).setSelection(6);
        // Idling lets the spinners' selection callbacks run before save is pressed.
        ShadowLooper.shadowMainLooper().idle();
        edit.findViewById(R.id.add_widget).performClick();
        // RESULT_OK is what the widget host reads as a finished configuration.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        TextView orders = widgets.getViewFor(id).findViewById(R.id.count_orders);
        // The numbers arrive from the shop asynchronously, so the view is polled until it shows
        // the order.
        ShopSeed.waitUntil(() -> orders.getText().toString().equals("1"));
        assertEquals("1", orders.getText().toString());
        assertEquals("Green Leaf", ((TextView) widgets.getViewFor(id).findViewById(R.id.config_name)).getText().toString());

        // The widget's gear opens the same screen to edit it, with a preview of the saved store.
        WidgetEditPreference editing = Robolectric.buildActivity(WidgetEditPreference.class,
                new Intent("edit widget click").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        TextView preview = editing.findViewById(R.id.count_orders);
        ShopSeed.waitUntil(() -> preview.getText().toString().equals("1"));
        assertEquals("Green Leaf", ((TextView) editing.findViewById(R.id.config_name)).getText().toString());
    }

    @Test
    public void pickingAnotherStoreWhileEditingPreviewsItWithItsOwnFilter() throws Exception {
        Connection first = MainApp.getInstance().getCurrentConnection();
        // A second connection to the same shop, so both stores see the same single order.
        Connection second = ShopSeed.connect(shop);
        int id = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(MobileAssistantWidgetMain.class, R.layout.widget_layout);
        // Saved for the first store with all statuses; the second store's filter holds only a
        // status that no order of this year has.
        RuntimeEnvironment.getApplication().getSharedPreferences("Widget_Prefs_" + id, Context.MODE_PRIVATE).edit()
                .putString("widget_conn_config", String.valueOf(first.id))
                .putInt("widget_date_period", 6)
                .putString("orders_statuses_" + second.id, "1")
                .commit();
        WidgetEditPreference editing = Robolectric.buildActivity(WidgetEditPreference.class,
                new Intent("edit widget click").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        TextView preview = editing.findViewById(R.id.count_orders);
        View progress = editing.findViewById(R.id.updateWidgetProgressBar);
        // Both conditions are needed: the count matching the first store, and no load still
        // running, before the store is switched.
        ShopSeed.waitUntil(() -> preview.getText().toString().equals("1") && progress.getVisibility() != View.VISIBLE);

        ((Spinner) editing.findViewById(R.id.spinnerConn)).setSelection(2);
        ShadowLooper.shadowMainLooper().idle();
        ShopSeed.waitUntil(() -> progress.getVisibility() != View.VISIBLE);
        // The order's status is outside the second store's filter, so its preview counts "0"
        // rather than the "1" shown before.
        assertEquals("0", preview.getText().toString());
    }
}
