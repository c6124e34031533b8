/*
 * Checks that a carrier status matched to a store status survives saving, closing and reopening
 * the matching screen. Each test gets its own shop server, started and connected before it and
 * stopped after it. The test waits for the three carrier tabs, switches to the tab tagged "2", and
 * reads its rows through body, which waits for the rows, and row, which turns one row into "label
 * -> selection". It changes one row's spinner, saves and closes, then opens a new screen and reads
 * the same tab again.
 */
package com.PelvaVel.MobileAssistant.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.OnePaneActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shop.ShopSeed;
import shop.ShopServer;

/** The carriers come from the shop, a carrier status matched to a store status is saved and shown again. */
@RunWith(RobolectricTestRunner.class)
public class TrackingMatchingJobTest {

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

    /** The rows of the current carrier's tab, once they are there. */
    private static LinearLayout body(OrdersTrackingStatusesMatching screen) throws InterruptedException {
        TabHost tabs = screen.findViewById(android.R.id.tabhost);
        ShopSeed.waitUntil(() -> tabs.getCurrentView() != null
                && ((LinearLayout) tabs.getCurrentView().findViewById(R.id.tab_carrier_body)).getChildCount() > 0);
        return tabs.getCurrentView().findViewById(R.id.tab_carrier_body);
    }

    /**
     * Relies on each row keeping the status label as child 1 and the spinner as child 2; for row 3
     * of tab "2" at first this gives "Delivered -> [ no change ]".
     */
    private static String row(LinearLayout body, int index) {
        LinearLayout row = (LinearLayout) body.getChildAt(index);
        return ((TextView) row.getChildAt(1)).getText() + " -> " + ((Spinner) row.getChildAt(2)).getSelectedItem();
    }

    @Test
    public void aMatchingIsSavedAndShownAgain() throws Exception {
        Robolectric.buildActivity(OnePaneActivity.class).setup();
        OrdersTrackingStatusesMatching screen = Robolectric.buildActivity(OrdersTrackingStatusesMatching.class).setup().get();
        TabHost tabs = screen.findViewById(android.R.id.tabhost);
        // Waiting first and asserting after lets a timeout show up as a count mismatch rather than
        // passing silently.
        ShopSeed.waitUntil(() -> tabs.getTabWidget() != null && tabs.getTabWidget().getTabCount() == 3);
        assertEquals(3, tabs.getTabWidget().getTabCount());
        tabs.setCurrentTabByTag("2");
        LinearLayout body = body(screen);
        assertEquals("Parcel Post Statuses", ((TextView) tabs.getCurrentView().findViewById(R.id.carriers_statuses_title)).getText());
        assertEquals(5, body.getChildCount());
        assertEquals("Delivered -> [ no change ]", row(body, 3));

        // "Delivered" of the store, after "[ no change ]" and four statuses
        ((Spinner) ((LinearLayout) body.getChildAt(3)).getChildAt(2)).setSelection(5);
        // Save comes before close so the matching is stored before the screen finishes.
        tabs.getCurrentView().findViewById(R.id.btn_save).performClick();
        tabs.getCurrentView().findViewById(R.id.btn_close).performClick();
        assertTrue(screen.isFinishing());

        // A new screen instance, so the expected selection can only come from what was saved, not
        // from the old spinner.
        OrdersTrackingStatusesMatching again = Robolectric.buildActivity(OrdersTrackingStatusesMatching.class).setup().get();
        TabHost tabsAgain = again.findViewById(android.R.id.tabhost);
        tabsAgain.setCurrentTabByTag("2");
        LinearLayout bodyAgain = body(again);
        assertEquals("Delivered -> Delivered", row(bodyAgain, 3));
        // Row 1 still shows "[ no change ]", so saving changed only the row that was edited.
        assertEquals("In transit -> [ no change ]", row(bodyAgain, 1));
    }
}
