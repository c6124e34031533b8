package com.tordabex.dashboard;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.OnePaneActivity;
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
import org.robolectric.shadows.ShadowLooper;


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
        ShopSeed.waitUntil(() -> statuses.getChildCount() == 5);
        assertEquals("€242.78", ((TextView) pane.findViewById(R.id.total_sales)).getText().toString());

        View shipped = null;
        for (int i = 0; i < statuses.getChildCount(); i++) {
            if (((TextView) statuses.getChildAt(i).findViewById(R.id.title)).getText().toString().equals("Shipped")) {
                shipped = statuses.getChildAt(i);
            }
        }
        shipped.performClick();
        ShadowLooper.shadowMainLooper().idle();
        BaseFragment orders = (BaseFragment) pane.getSupportFragmentManager().findFragmentByTag("ordersFragment");
        RecyclerView list = orders.getView().findViewById(R.id.recycler_view);
        ShopSeed.waitUntil(() -> !orders.getPresenter().isLoading() && list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
