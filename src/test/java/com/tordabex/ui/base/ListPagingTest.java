package com.tordabex.ui.base;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.OnePaneActivity;
import com.tordabex.orders.OrderModel;
import com.tordabex.ui.OrderCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import shop.ShopSeed;
import shop.ShopServer;

/** The orders list of the phone shell loads 25 orders a page, the next page at the end, and refresh starts over. */
@RunWith(RobolectricTestRunner.class)
public class ListPagingTest {

    private ShopServer shop;

    @Before
    public void startShop() throws Exception {
        shop = ShopServer.start(0);
        ShopSeed.addOrders(shop, 30);
        ShopSeed.connect(shop);
    }

    @After
    public void stopShop() throws Exception {
        ShopSeed.stop(shop);
    }

    /** Runs the main looper until the list's background request has come back. */
    private void waitFor(BaseFragment list) throws InterruptedException {
        for (int i = 0; i < 1600; i++) {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
            if (!list.getPresenter().isLoading()) {
                ShadowLooper.shadowMainLooper().idle();
                return;
            }
            Thread.sleep(50);
        }
    }

    /** Opens the orders list from the phone shell's drawer and waits for its first page. */
    private BaseFragment openOrders() throws InterruptedException {
        OnePaneActivity pane = Robolectric.buildActivity(OnePaneActivity.class).setup().get();
        pane.drawerMenu.getMenu().performIdentifierAction(R.id.item_orders, 0);
        ShadowLooper.shadowMainLooper().idle();
        BaseFragment orders = (BaseFragment) pane.getSupportFragmentManager().findFragmentByTag("ordersFragment");
        waitFor(orders);
        return orders;
    }

    @Test
    public void ordersAreLoadedPageByPageAndRefreshStartsOver() throws Exception {
        BaseFragment orders = openOrders();
        RecyclerView list = orders.recyclerView;
        assertEquals(25, list.getAdapter().getItemCount());

        orders.getPresenter().loadNextPage(list.getAdapter().getItemCount());
        waitFor(orders);
        assertEquals(35, list.getAdapter().getItemCount());

        orders.getPresenter().refresh();
        waitFor(orders);
        assertEquals(25, list.getAdapter().getItemCount());
    }

    @Test
    public void aNextPageThatFailsLeavesNoProgressRowAndIsAskedForAgain() throws Exception {
        BaseFragment orders = openOrders();
        RecyclerView list = orders.recyclerView;

        // The shop is out of reach while the second page is asked for, then back.
        int port = shop.port();
        ShopSeed.stop(shop);
        orders.getPresenter().loadNextPage(list.getAdapter().getItemCount());
        waitFor(orders);
        assertEquals(25, list.getAdapter().getItemCount());

        shop = ShopServer.start(port);
        ShopSeed.addOrders(shop, 30);
        orders.getPresenter().loadNextPage(list.getAdapter().getItemCount());
        waitFor(orders);
        assertEquals(35, list.getAdapter().getItemCount());
    }

    @Test
    public void anOrderUpdatedWhileTheNextPageLoadsKeepsTheList() throws Exception {
        BaseFragment orders = openOrders();
        RecyclerView list = orders.recyclerView;

        orders.getPresenter().loadNextPage(list.getAdapter().getItemCount());
        // A status change saved from a dialog comes back while the progress row is shown.
        ((OrderCallback) orders).onOrderLoaded(new OrderModel(1));
        waitFor(orders);
        assertEquals(35, list.getAdapter().getItemCount());
    }
}
