/*
 * Runs the app's push handling end to end under Robolectric against a local shop server that each
 * test starts and seeds with a current connection. Each test enables one push type on that
 * connection, builds the messaging service with an Intent whose "message" extra holds the push
 * JSON, starts it, and reads the posted notification from the shadow NotificationManager. A tap is
 * replayed by taking the saved Intent of the notification's content PendingIntent, starting
 * MainActivity with it, and then building whatever activity MainActivity starts next.
 * ShopSeed.waitUntil pumps the main looper so the app's background requests can return before the
 * assertions.
 */
package com.tordabex.push;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.connection.Connection;
import com.tordabex.database.ConnectionRepository;
import com.tordabex.ui.base.BaseFragment;
import android.app.NotificationManager;
import android.content.Intent;
import com.tordabex.notification.service.FirebaseCloudMessagingService;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;


import shop.ShopSeed;
import shop.ShopServer;

/** A new-customer push, started as the messaging service is, shows a notification and reloads the open customers list; a tap opens the customer. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    /**
     * Replaced for every test by startShop, so data one test adds never reaches the next.
     */
    private ShopServer shop;

    @Before
    public void startShop() throws Exception {
        shop = ShopServer.start(0);
        // Stores a connection whose URL is built from shop.port() and makes it current; the tests
        // read it back through MainApp.getInstance().getCurrentConnection().
        ShopSeed.connect(shop);
    }

    @After
    public void stopShop() throws Exception {
        // Lets the app's background work end before the server goes away, so no request of this
        // test outlives it.
        ShopSeed.stop(shop);
    }

    /**
     * Returns "" rather than null while the details fragment or its view does not exist yet, so it
     * can be polled inside waitUntil; before the fragment attaches, details(opened).equals("Eva
     * Berg") is simply false.
     */
    private static String details(OnePaneActivity pane) {
        android.support.v4.app.Fragment details = pane.getSupportFragmentManager().findFragmentByTag("CustomerDetailsFrahment");
        TextView name = details == null || details.getView() == null ? null : details.getView().findViewById(R.id.customer_name);
        return name == null ? "" : name.getText().toString();
    }

    @Test
    public void aNewCustomerPushIsShownAndReloadsTheOpenList() throws Exception {
        Connection connection = MainApp.getInstance().getCurrentConnection();
        // The flag is set on the current connection and also written through ConnectionRepository,
        // so the in-memory copy and the stored copy both have new-customer pushes on.
        connection.pushNewCustomer = 1;
        new ConnectionRepository(RuntimeEnvironment.getApplication()).updateConnection(connection);
        OnePaneActivity pane = Robolectric.buildActivity(OnePaneActivity.class).setup().get();
        pane.drawerMenu.getMenu().performIdentifierAction(R.id.item_customers, 0);
        // Runs the fragment transaction started from the drawer, so the fragment can be found by
        // its tag.
        ShadowLooper.shadowMainLooper().idle();
        BaseFragment customers = (BaseFragment) pane.getSupportFragmentManager().findFragmentByTag("customersFragment");
        RecyclerView list = customers.getView().findViewById(R.id.recycler_view);
        // The first load is asynchronous, so the test waits for the shop's four customers before
        // adding one.
        ShopSeed.waitUntil(() -> list.getAdapter().getItemCount() == 4);

        // The new id is the list size after the add: with four customers stored, the copy gets id
        // 5 and 5 is returned.
        int id = ShopSeed.addCustomer(shop, "Eva");
        // Here store_url ends in "/" and the test still expects a notification and a reload, so
        // the push matches connection.storeUrl with the slash present.
        Intent push = new Intent(pane, FirebaseCloudMessagingService.class).putExtra("message",
                "{\"push_notif_type\":\"new_customer\",\"store_url\":\"" + connection.storeUrl + "/\",\"customer_id\":\"" + id
                        + "\",\"customer_name\":\"Eva Berg\",\"email\":\"anna.berg@example.com\"}");
        // Goes through create and onStartCommand with flags 0 and startId 1, the way the system
        // starts the service.
        Robolectric.buildService(FirebaseCloudMessagingService.class, push).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) pane.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The reload is a new request to the shop, so the test waits until the open list has grown
        // from 4 to 5 rows.
        ShopSeed.waitUntil(() -> list.getAdapter().getItemCount() == 5);
        assertEquals(5, list.getAdapter().getItemCount());

        // Tapping it opens the app on that customer.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        com.tordabex.MainActivity main = Robolectric.buildActivity(com.tordabex.MainActivity.class, tap).setup().get();
        // MainActivity hands the tap on by starting another activity; the shadow keeps that
        // Intent, which is built here as the phone shell.
        OnePaneActivity opened = Robolectric.buildActivity(OnePaneActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShopSeed.waitUntil(() -> details(opened).equals("Eva Berg"));
        assertEquals("Eva Berg", details(opened));
    }

    @Test
    public void aTappedNewOrderPushOpensTheOrderOnThePhone() throws Exception {
        Connection connection = MainApp.getInstance().getCurrentConnection();
        connection.pushNewOrder = 1;
        new ConnectionRepository(RuntimeEnvironment.getApplication()).updateConnection(connection);
        Intent push = new Intent(RuntimeEnvironment.getApplication(), FirebaseCloudMessagingService.class).putExtra("message",
                "{\"push_notif_type\":\"new_order\",\"store_url\":\"" + connection.storeUrl + "\",\"order_id\":\"4\",\"customer_name\":\"Dora Lind\"}");
        Robolectric.buildService(FirebaseCloudMessagingService.class, push).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        com.tordabex.MainActivity main = Robolectric.buildActivity(com.tordabex.MainActivity.class, tap).setup().get();
        OnePaneActivity opened = Robolectric.buildActivity(OnePaneActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Commits the fragment that the tapped Intent asked for, so its tag can be found on the
        // next line.
        ShadowLooper.shadowMainLooper().idle();
        android.support.v4.app.Fragment details = opened.getSupportFragmentManager().findFragmentByTag("OrderDetailsFragment");
        TextView total = details.getView().findViewById(R.id.total_value);
        // The order total arrives from the shop later; the test waits until it is shown, and then
        // compares it with the shop's data for order 4.
        ShopSeed.waitUntil(() -> total.getText().length() > 0);
        assertEquals("€129.90", total.getText().toString());
    }

    /** A push that comes while no connection is current is passed over by the open screen, phone and tablet alike. */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land-xhdpi")
    public void aPushWhileNoConnectionIsCurrentLeavesTheOpenScreenAsItIs() throws Exception {
        Connection connection = MainApp.getInstance().getCurrentConnection();
        connection.pushNewCustomer = 1;
        new ConnectionRepository(RuntimeEnvironment.getApplication()).updateConnection(connection);
        Intent push = new Intent(RuntimeEnvironment.getApplication(), FirebaseCloudMessagingService.class).putExtra("message",
                "{\"push_notif_type\":\"new_customer\",\"store_url\":\"" + connection.storeUrl + "\",\"customer_id\":\"1\",\"customer_name\":\"Eva Berg\"}");

        Robolectric.buildActivity(OnePaneActivity.class).setup();
        MainApp.getInstance().clearCurrentConnection();
        // The current connection is cleared after the phone shell is up, so the push arrives while
        // that screen is open with no connection.
        Robolectric.buildService(FirebaseCloudMessagingService.class, push).create().startCommand(0, 1);
        ShadowLooper.shadowMainLooper().idle();

        // Restored before the tablet shell is built, so that shell starts the same way the phone
        // shell did, and then cleared again before the second push.
        MainApp.getInstance().setCurrentConnection(connection);
        Robolectric.buildActivity(TwoPaneActivity.class).setup();
        MainApp.getInstance().clearCurrentConnection();
        // startId 2 marks this as a second start of a fresh service instance.
        Robolectric.buildService(FirebaseCloudMessagingService.class, push).create().startCommand(0, 2);
        ShadowLooper.shadowMainLooper().idle();

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Two pushes were handled, but only one notification is expected, and neither open shell
        // may fail.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }
}
