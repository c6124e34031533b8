/*
 * Opens the abandoned carts list from the drawer, waits for its three carts, clicks the third, and
 * checks the cart details that open. Each test gets its own shop server, started and connected
 * before it and stopped after it. The text helper returns an empty string until the detail
 * fragment and its view exist, so waitUntil can poll it safely.
 */
package com.tordabex.abandoned_carts;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.OnePaneActivity;
import com.tordabex.ui.base.BaseFragment;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


import shop.ShopSeed;
import shop.ShopServer;

/** From the drawer the abandoned carts list loads and a row opens the cart with its products. */
@RunWith(RobolectricTestRunner.class)
public class AbandonedCartsJobTest {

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
    public void aRowOpensTheCartWithItsProducts() throws Exception {
        OnePaneActivity pane = Robolectric.buildActivity(OnePaneActivity.class).setup().get();
        pane.drawerMenu.getMenu().performIdentifierAction(R.id.item_abandoned_cart, 0);
        // Runs the posted main-thread work so the fragment chosen from the drawer is attached
        // before it is looked up by tag.
        ShadowLooper.shadowMainLooper().idle();
        BaseFragment carts = (BaseFragment) pane.getSupportFragmentManager().findFragmentByTag("abandonedCartFragment");
        RecyclerView list = carts.getView().findViewById(R.id.recycler_view);
        ShopSeed.waitUntil(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(3, list.getAdapter().getItemCount());

        // RecyclerView binds view holders only during layout, so without measure and layout
        // findViewHolderForAdapterPosition(2) would give null.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        // Position 2 is the third cart; the click on its card layout opens the detail fragment.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.card_item_layout).performClick();
        ShopSeed.waitUntil(() -> text(pane, R.id.count).equals("2"));
        assertEquals("2", text(pane, R.id.count));
        assertEquals("Ben Cole", text(pane, R.id.value_customer));
    }

    private static String text(OnePaneActivity pane, int id) {
        android.support.v4.app.Fragment details = pane.getSupportFragmentManager().findFragmentByTag("abandonedOrderDetailFragment");
        TextView view = details == null || details.getView() == null ? null : details.getView().findViewById(id);
        return view == null ? "" : view.getText().toString();
    }
}
