/*
 * Tests the connection setup screen against a shop server with one connection already stored by
 * ShopSeed.connect. Most tests fill a fresh ConnectionConfigActivity through newConnectionScreen.
 * They then press one of its buttons: save, test, detect, refresh, push statuses or status
 * colours. The result is read from the latest dialog, the spinners or the screen's connection
 * field. Rotation is checked by recreating the activity and reading the restored dialog. The last
 * test works on OnePaneActivity's drawer instead, switching and deleting connections.
 */
package com.tordabex.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.connection.dialog.NewConnectorDialog;
import com.tordabex.database.ConnectionRepository;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import shop.ShopSeed;
import shop.ShopServer;

/** The connection screen's jobs against the stand-in shop, with one connection stored before. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionConfigJobsTest {

    private ShopServer shop;
    private Connection first;

    @Before
    public void startShop() throws Exception {
        shop = ShopServer.start(0);
        // The stored connection; its URL and password are copied by the drawer test.
        first = ShopSeed.connect(shop);
    }

    @After
    public void stopShop() throws Exception {
        ShopSeed.stop(shop);
    }


    /**
     * Fills every field needed to reach the shop but saves nothing; without an edit action in its
     * intent, the screen works on a new connection.
     */
    private ConnectionConfigActivity newConnectionScreen(String title) {
        ConnectionConfigActivity screen = Robolectric.buildActivity(ConnectionConfigActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.store_title)).setText(title);
        ((EditText) screen.findViewById(R.id.store_url)).setText("127.0.0.1:" + shop.port());
        ((EditText) screen.findViewById(R.id.username)).setText("shopadmin");
        ((EditText) screen.findViewById(R.id.password)).setText("garden42");
        ((Spinner) screen.findViewById(R.id.ssl_protocols)).setSelection(5);
        return screen;
    }

    private static ListView dialogList(int listId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown yet, so callers can poll on it.
        return dialog == null ? null : (ListView) dialog.findViewById(listId);
    }

    @Test
    public void aSecondConnectionIsSavedAndBecomesCurrent() throws Exception {
        // The count before saving, so the check below does not depend on how many connections
        // setup stored.
        int stored = new ConnectionRepository(RuntimeEnvironment.getApplication()).getConnections().size();
        ConnectionConfigActivity screen = newConnectionScreen("Outlet");
        screen.findViewById(R.id.connect_save).performClick();
        // The screen finishes only once the save has completed.
        ShopSeed.waitUntil(screen::isFinishing);

        assertEquals(stored + 1, new ConnectionRepository(screen).getConnections().size());
        assertEquals("Outlet", MainApp.getInstance().getCurrentConnection().title);
        // Its push registration carries this install's token, which the shop keeps.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        int id = MainApp.getInstance().getCurrentConnection().id;
        // The push registration reaches the shop asynchronously, keyed by token and the new
        // connection id.
        ShopSeed.waitUntil(() -> ShopSeed.pushConfig(shop, token, id) != null);
        assertNotNull(ShopSeed.pushConfig(shop, token, id));
    }

    @Test
    public void theTestShowsTheConnectionAndTheModule() throws Exception {
        ConnectionConfigActivity screen = newConnectionScreen("Outlet");
        screen.findViewById(R.id.connect_test).performClick();
        ShopSeed.waitUntil(() -> dialogList(R.id.lvResult) != null);

        ListView results = dialogList(R.id.lvResult);
        // Two rows are expected: the connection result and the module result.
        assertEquals(2, results.getAdapter().getCount());
        TextView value = results.getAdapter().getView(0, null, results).findViewById(R.id.result_value);
        // Row 0 shows the success text from the app's own resources.
        assertEquals(screen.getString(R.string.str_succes), value.getText().toString());
    }

    @Test
    public void theTestResultsStayAfterRotation() throws Exception {
        ConnectionConfigActivity screen = newConnectionScreen("Outlet");
        screen.findViewById(R.id.connect_test).performClick();
        ShopSeed.waitUntil(() -> dialogList(R.id.lvResult) != null);
        // Recreating replaces the activity; the list is read again from the latest dialog, which
        // must be the restored one.
        screen.recreate();
        ShadowLooper.shadowMainLooper().idle();

        assertEquals(2, dialogList(R.id.lvResult).getAdapter().getCount());
    }

    @Test
    public void theNewConnectorDialogInstallsAfterRotation() throws Exception {
        ConnectionConfigActivity screen = newConnectionScreen("Outlet");
        NewConnectorDialog dialog = new NewConnectorDialog();
        // The listener is set only on this first instance; the click after recreation checks that
        // the restored dialog still reaches a handler.
        dialog.setListener(screen);
        // Showing through the fragment manager with a tag lets the dialog be restored when the
        // activity is recreated.
        dialog.show(screen.getSupportFragmentManager(), "new_connector_detected_dialog");
        ShadowLooper.shadowMainLooper().idle();
        screen.recreate();
        ShadowLooper.shadowMainLooper().idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.installNewMobileAssistantBtn).performClick();

        // The install button opens a viewing intent, read from the application's queue of started
        // activities.
        Intent install = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
    }

    @Test
    public void detectFindsTheConnectorModule() throws Exception {
        ConnectionConfigActivity screen = newConnectionScreen("Outlet");
        Spinner type = screen.findViewById(R.id.spinnerConnType);
        // Position 1 is chosen first so that detection must move it back, to position 0.
        type.setSelection(1);
        screen.findViewById(R.id.btn_detect_conn_type).performClick();
        String found = screen.getString(R.string.conn_type_module_detected);
        // Both the dialog and its message are polled, since detection runs asynchronously.
        ShopSeed.waitUntil(() -> ShadowDialog.getLatestDialog() != null && found.equals(shownMessage()));

        assertEquals(found, shownMessage());
        assertEquals(0, type.getSelectedItemPosition());
    }

    private static String shownMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Null when the latest dialog has no standard message view.
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void refreshLoadsTheShopsAndCurrencies() throws Exception {
        ConnectionConfigActivity screen = newConnectionScreen("Outlet");
        Spinner shops = screen.findViewById(R.id.spinnerStoreGroups);
        screen.findViewById(R.id.btn_refresh_store_groups).performClick();
        // More than one entry means the shop's groups have arrived on top of what the spinner held
        // before.
        ShopSeed.waitUntil(() -> shops.getCount() > 1);

        // All shops, then each group followed by its shops.
        assertEquals(6, shops.getCount());
        // Entries are trimmed because shops under a group may carry leading padding.
        assertEquals("Green Leaf Outlet", shops.getAdapter().getItem(3).toString().trim());
        // Four currencies come back with the shop list.
        assertEquals(4, ((Spinner) screen.findViewById(R.id.spinnerStoreGroupsCurrencies)).getCount());
    }

    @Test
    public void thePickedPushStatusesGoToTheConnection() throws Exception {
        ConnectionConfigActivity screen = newConnectionScreen("Outlet");
        screen.findViewById(R.id.pushNotif_OrderStatusChanging).performClick();
        ShopSeed.waitUntil(() -> dialogList(R.id.statuses_list) != null && dialogList(R.id.statuses_list).getCount() > 0);

        ListView statuses = dialogList(R.id.statuses_list);
        // Rows at positions 3 and 4 are picked, which are saved as statuses "4" and "5".
        statuses.performItemClick(statuses.getChildAt(3), 3, 3);
        statuses.performItemClick(statuses.getChildAt(4), 4, 4);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.shadowMainLooper().idle();

        // Picked statuses are joined with "|" into the connection's pushStatuses.
        assertEquals("4|5", screen.connection.pushStatuses);
        // The order-status checkbox turns on once at least one status is picked.
        assertTrue(((android.widget.CheckBox) screen.findViewById(R.id.chbxPushNotif_OrderStatuses)).isChecked());
    }

    @Test
    public void aPickedStatusColourGoesToTheConnection() throws Exception {
        ConnectionConfigActivity screen = newConnectionScreen("Outlet");
        screen.findViewById(R.id.btn_statuses_colors_settings).performClick();
        ShopSeed.waitUntil(() -> dialogList(R.id.statuses_color_list) != null && dialogList(R.id.statuses_color_list).getCount() > 0);
        AlertDialog colours = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialogList(R.id.statuses_color_list);
        // Row 3 opens a colour picker for status "4", as the final assertion shows.
        list.performItemClick(list.getChildAt(3), 3, 3);
        ShadowLooper.shadowMainLooper().idle();

        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.caladbolg_hex)).setText("FF112233");
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.shadowMainLooper().idle();
        // The outer colours dialog must be confirmed too, or the picked colour never reaches the
        // connection.
        colours.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.shadowMainLooper().idle();

        // The statusColors string is passed as the failure message, so a mismatch shows what was
        // actually stored.
        assertTrue(screen.connection.statusColors, screen.connection.statusColors.contains("\"4\":\"#112233\""));
    }

    @Test
    public void editingShowsTheSavedShopAndCurrency() throws Exception {
        ConnectionConfigActivity adding = newConnectionScreen("Outlet");
        Spinner shops = adding.findViewById(R.id.spinnerStoreGroups);
        adding.findViewById(R.id.btn_refresh_store_groups).performClick();
        ShopSeed.waitUntil(() -> shops.getCount() > 1);
        // Position 3 is the shop "Green Leaf Outlet" under its group, and currency position 2 is
        // checked back as "US Dollar".
        shops.setSelection(3);
        ((Spinner) adding.findViewById(R.id.spinnerStoreGroupsCurrencies)).setSelection(2);
        adding.findViewById(R.id.connect_save).performClick();
        ShopSeed.waitUntil(adding::isFinishing);

        // The edit action carries no id, so the screen edits the current connection, which the
        // save above made "Outlet".
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ConnectionConfigActivity.class).setAction("edit_connection");
        ConnectionConfigActivity screen = Robolectric.buildActivity(ConnectionConfigActivity.class, edit).setup().get();
        Spinner editShops = screen.findViewById(R.id.spinnerStoreGroups);
        // The saved shop can only be selected once the list has loaded again from the shop.
        ShopSeed.waitUntil(() -> editShops.getCount() > 1);

        assertEquals("Outlet", ((EditText) screen.findViewById(R.id.store_title)).getText().toString());
        assertEquals("Green Leaf Outlet", editShops.getSelectedItem().toString().trim());
        assertEquals("US Dollar", ((Spinner) screen.findViewById(R.id.spinnerStoreGroupsCurrencies)).getSelectedItem().toString().trim());
    }

    @Test
    public void theDrawerSwitchesAndDeletesConnections() throws Exception {
        Connection second = new Connection();
        second.title = "Outlet";
        second.storeUrl = first.storeUrl;
        second.protocol = "no SSL";
        second.login = "shopadmin";
        second.password = first.password;
        second.uid = "outlet";
        // Added straight to the repository, so the drawer must pick it up when the pane is built.
        second.id = new ConnectionRepository(RuntimeEnvironment.getApplication()).addConnection(second);
        int stored = new ConnectionRepository(RuntimeEnvironment.getApplication()).getConnections().size();
        OnePaneActivity pane = Robolectric.buildActivity(OnePaneActivity.class).setup().get();

        ((RadioGroup) pane.findViewById(R.id.configsRadioGroup)).check(second.id);
        assertEquals("Outlet", MainApp.getInstance().getCurrentConnection().title);

        // With true, a confirmation dialog is shown, and its positive button performs the delete
        // of the current connection.
        pane.showDeleteConnectionDialog(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.shadowMainLooper().idle();

        assertEquals(stored - 1, new ConnectionRepository(pane).getConnections().size());
        // Lookup by the uid set above returns null once the connection is deleted.
        assertEquals(null, new ConnectionRepository(pane).getConnectionByUid("outlet"));
    }
}
