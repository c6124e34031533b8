package com.tordabex.abandoned_carts;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.connection.Connection;
import com.tordabex.database.ConnectionRepository;
import com.tordabex.ui.base.BaseFragment;
import com.tordabex.utils.StringUtils;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import shop.ShopServer;

/** From the drawer the abandoned carts list loads and a row opens the cart with its products. */
@RunWith(RobolectricTestRunner.class)
public class AbandonedCartsJobTest {

    private ShopServer shop;

    @Before
    public void startShop() throws Exception {
        shop = ShopServer.start(0);
        Connection connection = new Connection();
        connection.title = "Green Leaf";
        connection.storeUrl = "127.0.0.1:" + shop.port();
        connection.protocol = "no SSL";
        connection.login = "shopadmin";
        connection.password = StringUtils.hash("garden42");
        connection.id = new ConnectionRepository(RuntimeEnvironment.getApplication()).addConnection(connection);
        MainApp.getInstance().setCurrentConnection(connection);
    }

    @After
    public void stopShop() {
        shop.stop();
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        ShadowLooper.shadowMainLooper().idle();
    }

    @Test
    public void aRowOpensTheCartWithItsProducts() throws Exception {
        OnePaneActivity pane = Robolectric.buildActivity(OnePaneActivity.class).setup().get();
        pane.drawerMenu.getMenu().performIdentifierAction(R.id.item_abandoned_cart, 0);
        ShadowLooper.shadowMainLooper().idle();
        BaseFragment carts = (BaseFragment) pane.getSupportFragmentManager().findFragmentByTag("abandonedCartFragment");
        RecyclerView list = carts.getView().findViewById(R.id.recycler_view);
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(3, list.getAdapter().getItemCount());

        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.card_item_layout).performClick();
        waitUntil(() -> text(pane, R.id.count).equals("2"));
        assertEquals("2", text(pane, R.id.count));
        assertEquals("Ben Cole", text(pane, R.id.value_customer));
    }

    private static String text(OnePaneActivity pane, int id) {
        android.support.v4.app.Fragment details = pane.getSupportFragmentManager().findFragmentByTag("abandonedOrderDetailFragment");
        TextView view = details == null || details.getView() == null ? null : details.getView().findViewById(id);
        return view == null ? "" : view.getText().toString();
    }
}
