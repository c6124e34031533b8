/*
 * Checks the dashboard on phone and tablet against the local ShopServer. The tests pick a period
 * in the period spinner, then wait for the totals and status rows the server's orders produce.
 * They follow a status row into the orders list filtered to it, and pick a custom range in the one
 * dialog a spinner selection should open. On a tablet they switch connections in the drawer and
 * see the figures change. Every check waits on ShopSeed.waitUntil, because the figures arrive from
 * background requests.
 */
package com.tordabex.dashboard;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.connection.Connection;
import com.tordabex.database.ConnectionRepository;
import android.support.v4.view.GravityCompat;
import android.widget.RadioGroup;
import com.tordabex.ui.base.BaseFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;


import shop.ShopSeed;
import shop.ShopServer;

/** The dashboard of the whole period shows the totals by status, and a status opens the orders in it. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobTest {

    private ShopServer shop;

    @Before
    public void startShop() throws Exception {
        shop = ShopServer.start(0);
        ShopSeed.connect(shop);
    }

    @After
    public void stopShop() throws Exception {
        ShopSeed.stop(shop);
    }

    @Test
    public void aStatusTotalOpensTheOrdersInThatStatus() throws Exception {
        OnePaneActivity pane = Robolectric.buildActivity(OnePaneActivity.class).setup().get();
        ((Spinner) pane.findViewById(R.id.period_spinner)).setSelection(10);
        ViewGroup statuses = pane.findViewById(R.id.status_stats);
        // Five status rows are shown once the statistics request has come back and the row views
        // have been added.
        ShopSeed.waitUntil(() -> statuses.getChildCount() == 5);
        assertEquals("€242.78", ((TextView) pane.findViewById(R.id.total_sales)).getText().toString());

        // Finds the row titled Shipped. If no row matches, shipped stays null and the click below
        // fails the test.
        View shipped = null;
        for (int i = 0; i < statuses.getChildCount(); i++) {
            if (((TextView) statuses.getChildAt(i).findViewById(R.id.title)).getText().toString().equals("Shipped")) {
                shipped = statuses.getChildAt(i);
            }
        }
        shipped.performClick();
        // The click posts the switch to the orders fragment; idling runs that transaction so the
        // fragment can be found by its tag.
        ShadowLooper.shadowMainLooper().idle();
        BaseFragment orders = (BaseFragment) pane.getSupportFragmentManager().findFragmentByTag("ordersFragment");
        RecyclerView list = orders.getView().findViewById(R.id.recycler_view);
        // The presenter must be finished as well, because the count could pass through 1 while a
        // load is still running.
        ShopSeed.waitUntil(() -> !orders.getPresenter().isLoading() && list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void theCustomRangeIsPickedInOneDialog() throws Exception {
        // Spinners select as on a device: one event, after layout.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            OnePaneActivity pane = Robolectric.buildActivity(OnePaneActivity.class).setup().get();
            ((Spinner) pane.findViewById(R.id.period_spinner)).setSelection(11);
            // With real selection the event is delivered only after layout, so the main looper has
            // to run before any dialog can be shown.
            ShadowLooper.shadowMainLooper().idle();
            // Only dialogs that are still showing and contain the start date picker count. A
            // second range dialog from a duplicate selection event would make the size 2.
            List<Dialog> ranges = new ArrayList<>();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(R.id.start_date) != null) {
                    ranges.add(dialog);
                }
            }
            assertEquals(1, ranges.size());

            ((DatePicker) ranges.get(0).findViewById(R.id.start_date)).updateDate(2024, 0, 1);
            ((DatePicker) ranges.get(0).findViewById(R.id.end_date)).updateDate(2024, 11, 31);
            ((AlertDialog) ranges.get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TextView orders = pane.findViewById(R.id.count_orders);
            ShopSeed.waitUntil(() -> orders.getText().toString().equals("2"));
            // The server has two orders inside that range.
            assertEquals("2", orders.getText().toString());
        } finally {
            // Cleared in finally so later tests run with the default spinner behaviour even when
            // an assertion here fails.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land-xhdpi")
    public void onATabletAConnectionChosenInTheDrawerShowsItsFigures() throws Exception {
        // The connection made by setUp is kept. A second connect then saves another connection to
        // the same server, which is pinned to shop id 1 and saved again so the drawer lists it
        // with that shop.
        Connection allShops = MainApp.getInstance().getCurrentConnection();
        Connection mainShop = ShopSeed.connect(shop);
        mainShop.shopId = 1;
        new ConnectionRepository(RuntimeEnvironment.getApplication()).updateConnection(mainShop);
        // The first connection is made current again, so the tablet shell starts on it and shows
        // its figures before any switch.
        MainApp.getInstance().setCurrentConnection(allShops);
        TwoPaneActivity pane = Robolectric.buildActivity(TwoPaneActivity.class).setup().get();
        ((Spinner) pane.findViewById(R.id.period_spinner)).setSelection(10);
        TextView total = pane.findViewById(R.id.total_sales);
        // Waits for the first connection's total, so the later change can only come from the
        // switch made in the drawer.
        ShopSeed.waitUntil(() -> total.getText().toString().equals("€242.78"));

        // The drawer opens and closes without animation, so no animation has to be run. Checking
        // the radio button whose id is the connection's id selects that connection.
        pane.getDrawerLayout().openDrawer(GravityCompat.START, false);
        ((RadioGroup) pane.findViewById(R.id.configsRadioGroup)).check(mainShop.id);
        pane.getDrawerLayout().closeDrawer(GravityCompat.START, false);
        // Only shop 1's orders are counted now, which gives the smaller total.
        ShopSeed.waitUntil(() -> total.getText().toString().equals("€99.38"));
        assertEquals("€99.38", total.getText().toString());
    }
}
