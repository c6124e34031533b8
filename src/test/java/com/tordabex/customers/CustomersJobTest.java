/*
 * Drives the customers screens of both shells against the local ShopServer and checks what the
 * user sees. Before each test a server is started and ShopSeed.connect stores a connection to it.
 * The tests open the list from the drawer, narrow it with the search field, open a row, and start
 * MainActivity with extras that should land on a tablet with that customer open. Paging is checked
 * by cutting the network while a later page loads, then scrolling again. Results come back on
 * background requests, so each test polls with ShopSeed.waitUntil before asserting.
 */
package com.tordabex.customers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainActivity;
import com.tordabex.OnePaneActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.ui.base.BaseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;


import shop.ShopSeed;
import shop.ShopServer;

/** From the drawer the customers list loads, a search narrows it and a row opens the customer. */
@RunWith(RobolectricTestRunner.class)
public class CustomersJobTest {

    private ShopServer shop;

    @Before
    public void startShop() throws Exception {
        // Port 0 lets the server take a free port, and connect saves a connection to it as the
        // current one, so each test starts from a fresh shop.
        shop = ShopServer.start(0);
        ShopSeed.connect(shop);
    }

    @After
    public void stopShop() throws Exception {
        ShopSeed.stop(shop);
    }

    /** A text in the customer's details screen, "" while it is not there. */
    private static String text(FragmentActivity pane, int id) {
        // Returns "" when the details fragment, or its view, does not exist yet, so waitUntil can
        // poll this before the customer has been opened.
        android.support.v4.app.Fragment details = pane.getSupportFragmentManager().findFragmentByTag("CustomerDetailsFrahment");
        TextView view = details == null || details.getView() == null ? null : details.getView().findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void searchNarrowsTheListAndARowOpensTheCustomer() throws Exception {
        OnePaneActivity pane = Robolectric.buildActivity(OnePaneActivity.class).setup().get();
        // The menu action does what a tap on the drawer item does; the idle that follows runs the
        // posted fragment transaction, so the list fragment can be found by its tag.
        pane.drawerMenu.getMenu().performIdentifierAction(R.id.item_customers, 0);
        ShadowLooper.shadowMainLooper().idle();
        BaseFragment customers = (BaseFragment) pane.getSupportFragmentManager().findFragmentByTag("customersFragment");
        RecyclerView list = customers.getView().findViewById(R.id.recycler_view);
        // The server holds four customers, and the count reaches 4 only after the first load has
        // come back.
        ShopSeed.waitUntil(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(4, list.getAdapter().getItemCount());

        SearchView search = (SearchView) ((android.support.v7.widget.Toolbar) customers.getView()
                .findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // Passing true submits the query, which starts a server search rather than only changing
        // the text.
        search.setQuery("clara", true);
        ShopSeed.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());

        // A RecyclerView that is not laid out has no view holders, so measure and layout come
        // first; without them findViewHolderForAdapterPosition(0) would give null.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The e-mail appears only once the customer's details have loaded, so it marks the end of
        // the request before the name is checked.
        ShopSeed.waitUntil(() -> text(pane, R.id.value_email).equals("clara.huber@example.com"));
        assertEquals("Clara Huber", text(pane, R.id.customer_name));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land-xhdpi")
    public void onATabletTheAppStartedOnACustomerKeepsThatCustomerOpen() throws Exception {
        // The extras ask MainActivity to open the customers list with the customer whose id is "2"
        // already selected.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("open_list", "open_customersFragment").putExtra("open_customer_id", "2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        // Robolectric records the activity MainActivity starts but does not launch it, so the test
        // builds the TwoPaneActivity from that recorded intent.
        TwoPaneActivity pane = Robolectric.buildActivity(TwoPaneActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        BaseFragment customers = (BaseFragment) pane.getSupportFragmentManager().findFragmentByTag("customersFragment");
        ShopSeed.waitUntil(() -> customers.getPresenter().isLoaded() && !text(pane, R.id.customer_name).isEmpty());
        // Once the list has loaded and a name is shown, settle lets any late updates land. The
        // assertion then proves the customer from the intent is still the one on show, not
        // replaced by the list's own selection.
        ShopSeed.settle();
        assertEquals("Ben Cole", text(pane, R.id.customer_name));
    }

    @Test
    public void aLaterPageThatFailedIsAskedForAgain() throws Exception {
        // 26 extra customers plus the 4 on the server make 30. The first page holds 25 rows, so a
        // second page must carry the remaining 5.
        for (int i = 0; i < 26; i++) {
            ShopSeed.addCustomer(shop, "Extra" + i);
        }
        OnePaneActivity pane = Robolectric.buildActivity(OnePaneActivity.class).setup().get();
        pane.drawerMenu.getMenu().performIdentifierAction(R.id.item_customers, 0);
        ShadowLooper.shadowMainLooper().idle();
        BaseFragment customers = (BaseFragment) pane.getSupportFragmentManager().findFragmentByTag("customersFragment");
        RecyclerView list = customers.getView().findViewById(R.id.recycler_view);
        ShopSeed.waitUntil(() -> list.getAdapter().getItemCount() == 25);
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);

        // The second page fails while the network is away: the list keeps its 25 rows, no loading row.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(manager);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        // With no active network info the app treats itself as offline, so the request for the
        // next page fails; the old value is kept so it can be put back.
        network.setActiveNetworkInfo(null);
        // A scroll far past the end reaches the bottom of the list, which is what starts the load
        // of the next page.
        list.scrollBy(0, 100000);
        ShopSeed.waitUntil(() -> !customers.getPresenter().isLoading());
        assertEquals(25, list.getAdapter().getItemCount());

        // Back online, scrolling on asks for that page again and its customers follow.
        network.setActiveNetworkInfo(connected);
        // Scrolling up a little and then down again produces a fresh scroll to the end. A single
        // scroll from where the list already stands would not move it, so no new load would start.
        list.scrollBy(0, -100);
        list.scrollBy(0, 100000);
        // 25 rows from the first page plus the 5 from the retried page.
        ShopSeed.waitUntil(() -> list.getAdapter().getItemCount() == 30);
        assertEquals(30, list.getAdapter().getItemCount());
    }
}
