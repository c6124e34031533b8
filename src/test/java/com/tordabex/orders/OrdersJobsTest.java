/*
 * Runs the orders jobs of the phone shell against the local ShopServer: list, search, filter,
 * sort, status changes from the details screen and from list rows, tracking edits, PDF fetch and
 * save, barcode pickup, and product line totals. Each test starts a server, stores a connection to
 * it with ShopSeed.connect, and builds a fresh OnePaneActivity. openOrders and openOrder2 bring up
 * the list and the details of order 2, and waitUntil turns the main looper until the server's
 * answers are on screen. Server-side effects are read back through ShopSeed.order.
 */
package com.tordabex.orders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.tordabex.OnePaneActivity;
import com.tordabex.activity.barcode.OrderProductsListPickupBarcodeScannerActivity;
import com.tordabex.orders.details.OrderDetailsFragment;
import com.tordabex.products.ProductModel;
import com.tordabex.ui.base.BaseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import shop.ShopSeed;
import shop.ShopServer;

/** The orders jobs of the phone shell against the stand-in shop: search, status change, pickup by scan. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrdersJobsTest {

    private ShopServer shop;
    /**
     * Built again in every setUp, so no test sees fragments or dialogs left over from another.
     */
    private OnePaneActivity pane;

    @Before
    public void startShop() {
        // Spinners select the way a device does (after layout, with the row's view), as the tracking
        // dialog's status spinner needs.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Port 0 lets the server take a free port, and connect saves a connection to it as current
        // before the activity is built, so the activity starts on that shop.
        shop = ShopServer.start(0);
        ShopSeed.connect(shop);
        pane = Robolectric.buildActivity(OnePaneActivity.class).setup().get();
    }

    @After
    public void stopShop() throws Exception {
        ShopSeed.stop(shop);
        // Cleared after the server stops, so later test classes get the default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Runs the main looper, letting background requests come back, until the condition holds. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Each round moves the main looper's clock on 100 ms and then sleeps 50 ms of real time,
        // which gives the background requests to the server time to finish. There are at most 1600
        // rounds, about 80 s of sleep. If the condition never holds the method returns anyway, and
        // the assertions that follow report the failure.
        for (int i = 0; i < 1600 && !done.getAsBoolean(); i++) {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // A last idle runs whatever the final round's replies posted, so the views are bound
        // before the caller reads them.
        ShadowLooper.shadowMainLooper().idle();
    }

    private BaseFragment openOrders() throws InterruptedException {
        pane.drawerMenu.getMenu().performIdentifierAction(R.id.item_orders, 0);
        ShadowLooper.shadowMainLooper().idle();
        BaseFragment orders = (BaseFragment) pane.getSupportFragmentManager().findFragmentByTag("ordersFragment");
        // Waiting for both conditions skips the moment before the first load starts, when
        // isLoading would already be false.
        waitUntil(() -> orders.getPresenter().isLoaded() && !orders.getPresenter().isLoading());
        return orders;
    }

    /** Opens the details of Ben Cole's order #2 (the fourth row, newest first) and waits for them. */
    private OrderDetailsFragment openOrder2() throws InterruptedException {
        RecyclerView list = openOrders().getView().findViewById(R.id.recycler_view);
        // The tap goes to the card layout inside the row, the view that opens the details. A tap
        // on the row's root would miss it.
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.card_item_layout).performClick();
        ShadowLooper.shadowMainLooper().idle();
        OrderDetailsFragment details = (OrderDetailsFragment) pane.getSupportFragmentManager().findFragmentByTag("OrderDetailsFragment");
        TextView total = details.getView().findViewById(R.id.total_value);
        // The total is filled in only after the order has loaded, so an empty text means the
        // details are not ready yet.
        waitUntil(() -> total.getText().length() > 0);
        return details;
    }

    /**
     * Writes the list into a Parcel and reads it back through ProductModel.CREATOR, so the copy
     * goes through the same parcelling the list goes through between activities on a device.
     * setDataPosition(0) rewinds the parcel before the read, and recycle returns it afterwards.
     */
    private static ArrayList<ProductModel> parcelled(ArrayList<ProductModel> items) {
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(items);
        parcel.setDataPosition(0);
        ArrayList<ProductModel> copy = parcel.createTypedArrayList(ProductModel.CREATOR);
        parcel.recycle();
        return copy;
    }

    @Test
    public void searchByCustomerEmailListsTheirOrders() throws Exception {
        BaseFragment orders = openOrders();
        Toolbar toolbar = orders.getView().findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("anna.berg@example.com", true);
        waitUntil(() -> !orders.getPresenter().isLoading());
        RecyclerView list = orders.getView().findViewById(R.id.recycler_view);
        // The server holds two orders for that e-mail.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void collapsingTheSearchBringsTheWholeListBack() throws Exception {
        BaseFragment orders = openOrders();
        MenuItem search = ((Toolbar) orders.getView().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The view is expanded first so the collapse below has something to undo, and the list's
        // collapse handling is what brings the full list back.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("anna.berg@example.com", true);
        RecyclerView list = orders.getView().findViewById(R.id.recycler_view);
        waitUntil(() -> !orders.getPresenter().isLoading() && list.getAdapter().getItemCount() == 2);
        search.collapseActionView();
        // All five orders on the server come back once the search is closed.
        waitUntil(() -> !orders.getPresenter().isLoading() && list.getAdapter().getItemCount() == 5);
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void longPressOnARowListsTheOrdersOfThatCustomer() throws Exception {
        BaseFragment orders = openOrders();
        RecyclerView list = orders.getView().findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_item_layout).performLongClick();
        // The row's popup menu (support PopupMenu) hands its item to the list fragment.
        ((PopupMenu.OnMenuItemClickListener) orders).onMenuItemClick(null);
        // The first row's customer has two orders, and the second of them is checked by name.
        waitUntil(() -> !orders.getPresenter().isLoading() && list.getAdapter().getItemCount() == 2);

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Anna Berg", customerAt(list, 1));
    }

    private static String customerAt(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.customer_name)).getText().toString();
    }

    @Test
    public void filterByStatusesListsOnlyTheirOrders() throws Exception {
        BaseFragment orders = openOrders();
        ((Toolbar) orders.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_filter, 0);
        // The filter dialog is shown only once its statuses are ready, so the test waits for it
        // before looking up its views.
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView statuses = dialog.findViewById(R.id.statuses_list);
        // Seven statuses come from the server; the boxes can be changed only once they are all in
        // the adapter.
        waitUntil(() -> statuses.getAdapter() != null && statuses.getAdapter().getCount() == 7);
        dialog.findViewById(R.id.check_all).performClick();
        // check_all clears every box when all start checked, and the first box turning off shows
        // that has happened.
        waitUntil(() -> !statuses.isItemChecked(0));
        // Positions 3 and 5 are checked, with the position passed as the id as well; the server
        // has one order in each of those statuses.
        statuses.performItemClick(null, 3, 3);
        statuses.performItemClick(null, 5, 5);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RecyclerView list = orders.getView().findViewById(R.id.recycler_view);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Anna Berg", customerAt(list, 0));
        assertEquals("Ben Cole", customerAt(list, 1));
    }

    @Test
    public void sortByCustomerNameDescending() throws Exception {
        BaseFragment orders = openOrders();
        ((Toolbar) orders.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_sorting, 0);
        ShadowLooper.shadowMainLooper().idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The sort dialog's second row holds the sort key the assertions show to be the customer
        // name. Its descending button starts a new load.
        dialog.getListView().getChildAt(1).findViewById(R.id.sort_desc).performClick();
        RecyclerView list = orders.getView().findViewById(R.id.recycler_view);
        waitUntil(() -> !orders.getPresenter().isLoading() && customerAt(list, 0).equals("David Klein"));

        assertEquals("David Klein", customerAt(list, 0));
        assertEquals("Clara Huber", customerAt(list, 1));
        assertEquals("Ben Cole", customerAt(list, 2));
    }

    @Test
    public void statusChangedFromTheDetailsHeaderIsSavedAndShown() throws Exception {
        OrderDetailsFragment details = openOrder2();
        details.getView().findViewById(R.id.container_edit_status).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Row 4 of the status dialog is the one shown as Delivered. The server stores that status
        // with id 5, as the last assertion checks.
        dialog.getListView().performItemClick(null, 4, 4);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView status = details.getView().findViewById(R.id.value_status);
        waitUntil(() -> status.getText().toString().equals("Delivered"));

        assertEquals("Delivered", status.getText().toString());
        assertEquals("5", ShopSeed.order(shop, 2).get("st_id").getAsString());
    }

    @Test
    public void statusChangedFromAListRowIsShownInTheRow() throws Exception {
        BaseFragment orders = openOrders();
        RecyclerView list = orders.getView().findViewById(R.id.recycler_view);
        // Row 1 is order #4 on the server; its own change-status button opens the dialog, not the
        // details.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.change_status).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server's record changing marks the end of the request, and the idle then rebinds the
        // row before it is read.
        waitUntil(() -> "2".equals(ShopSeed.order(shop, 4).get("st_id").getAsString()));
        ShadowLooper.shadowMainLooper().idle();

        assertEquals("Payment accepted", ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.ord_status)).getText().toString());
    }

    @Test
    public void aStatusChangeTheShopRefusesLeavesTheRowsStatus() throws Exception {
        BaseFragment orders = openOrders();
        RecyclerView list = orders.getView().findViewById(R.id.recycler_view);
        String before = ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.ord_status)).getText().toString();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.change_status).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        // The shop no longer has order #4, so it answers the change with an error.
        ShopSeed.order(shop, 4).addProperty("id_order", 99);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Order #4 was not found".equals(ShadowToast.getTextOfLatestToast()));
        // A forced rebind reads the adapter's current status for the row, so a change the adapter
        // kept after the refusal would show up here.
        list.getAdapter().notifyItemChanged(1);
        ShadowLooper.shadowMainLooper().idle();

        assertEquals(before, ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.ord_status)).getText().toString());
    }

    @Test
    public void anEditedTrackingNumberIsSavedWithTheNewStatus() throws Exception {
        OrderDetailsFragment details = openOrder2();
        RecyclerView tracking = details.trackingPage.getView().findViewById(R.id.recycler_view);
        // A tap on the first tracking row opens its popup menu, and the edit action opens the
        // tracking dialog.
        tracking.getChildAt(0).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.edit_track_number, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Spinner statuses = dialog.findViewById(R.id.order_statuses_spinner);
        // The spinner is filled from the server, and setSelection works only once all seven
        // statuses are in it.
        waitUntil(() -> statuses.getAdapter() != null && statuses.getAdapter().getCount() == 7);

        ((EditText) dialog.findViewById(R.id.scan_result_number)).setText("PP999GB");
        ((CheckBox) dialog.findViewById(R.id.check_box_status)).setChecked(true);
        // With real spinner selection on, this selection reaches the dialog as it would on a
        // device.
        statuses.setSelection(4);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server's status is updated with the new tracking number, so once it reads 5 both
        // values can be checked.
        waitUntil(() -> "5".equals(ShopSeed.order(shop, 2).get("st_id").getAsString()));

        assertEquals("PP999GB", ShopSeed.order(shop, 2).getAsJsonArray("tracking").get(0).getAsJsonObject()
                .get("tracking_number").getAsString());
        assertEquals("5", ShopSeed.order(shop, 2).get("st_id").getAsString());
        RecyclerView shown = details.trackingPage.getView().findViewById(R.id.recycler_view);
        // The tracking page reloads after the save, so the test waits for the new number to appear
        // in the first row.
        waitUntil(() -> shown.getChildCount() > 0
                && "PP999GB".equals(((TextView) shown.getChildAt(0).findViewById(R.id.track_number_value)).getText().toString()));
        assertEquals("PP999GB", ((TextView) shown.getChildAt(0).findViewById(R.id.track_number_value)).getText().toString());
    }

    @Test
    public void printFetchesTheOrderPdfIntoTheCache() throws Exception {
        Toolbar toolbar = openOrder2().getView().findViewById(R.id.toolbar);
        // Runs the details toolbar action with this id, which opens a dialog that has to be
        // confirmed before the download starts.
        toolbar.getMenu().performIdentifierAction(134343434, 0);
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The cache file's name is built from the details title string and the order number.
        File pdf = new File(pane.getCacheDir(), pane.getString(R.string.title_order_details) + " #2.pdf");
        waitUntil(() -> "File download complete".equals(ShadowToast.getTextOfLatestToast()));

        // Only the first four bytes are compared, which is enough to show the server's PDF was
        // written to the file.
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, StandardCharsets.US_ASCII));
    }

    @Test
    public void savingThePdfHandsTheShopsPdfToTheDownloadManager() throws Exception {
        // The write permission is granted first, so the save goes straight to the DownloadManager
        // without asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Toolbar toolbar = openOrder2().getView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(143434343, 0);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) pane.getSystemService(Context.DOWNLOAD_SERVICE));
        waitUntil(() -> downloads.getRequestCount() > 0);

        // The shadow records every enqueued request. The newest one's URI is opened directly
        // against the local server to show it points at the order's PDF.
        Uri uri = shadowOf(downloads.getRequest(downloads.getRequestCount() - 1)).getUri();
        try (InputStream in = new URL(uri.toString()).openStream()) {
            // readNBytes needs Java 9 or later.
            assertEquals("%PDF", new String(in.readNBytes(4), StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void aScannedBarcodeTakesOneOfTheMatchingProductAndTheFinishSaysDone() throws Exception {
        // The action button opens the pickup fragment, which loads the order's three product
        // lines.
        openOrder2().getView().findViewById(R.id.fab).performClick();
        ShadowLooper.shadowMainLooper().idle();
        com.tordabex.orders.details2.OrderDetailsFragment pickup = (com.tordabex.orders.details2.OrderDetailsFragment)
                pane.getSupportFragmentManager().findFragmentByTag("order_products_list_pickup");
        waitUntil(() -> pickup.getProductsList().getAdapter().getItems().size() == 3);

        // The scanner gets the list as PermissionHelper.startPickupBarcodeScanner hands it on (parcelled,
        // as between activities on a device), and the camera's decoded code goes to its callback.
        Intent start = new Intent(pane, OrderProductsListPickupBarcodeScannerActivity.class)
                .putParcelableArrayListExtra("products_list", parcelled(pickup.getProductsList().getAdapter().getItems()));
        OrderProductsListPickupBarcodeScannerActivity scanner =
                Robolectric.buildActivity(OrderProductsListPickupBarcodeScannerActivity.class, start).setup().get();
        // The scanner keeps its callback in a private field. Reflection reaches it so a decoded
        // result can be delivered without a camera.
        Field callback = OrderProductsListPickupBarcodeScannerActivity.class.getDeclaredField("barcodeCallback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(scanner)).barcodeResult(
                new BarcodeResult(new Result("4006381333979", null, null, BarcodeFormat.EAN_13), null));
        // Going back ends the scanner with RESULT_OK and the updated list, as the assertion below
        // checks.
        scanner.onBackPressed();

        // The scanner's result list is parcelled again before it reaches the fragment, as it would
        // be when passed back between activities.
        Intent result = new Intent().putParcelableArrayListExtra("products_list",
                parcelled(shadowOf(scanner).getResultIntent().getParcelableArrayListExtra("products_list")));
        // The request code 1000 and the result code are handed to the fragment as the activity
        // result.
        pickup.onActivityResult(1000, shadowOf(scanner).getResultCode(), result);
        ArrayList<ProductModel> items = pickup.getProductsList().getAdapter().getItems();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // After that one scan the test expects each of the three lines to read 1 taken.
        assertEquals("1", items.get(0).getQtyTake());
        assertEquals("1", items.get(1).getQtyTake());
        assertEquals("1", items.get(2).getQtyTake());

        // The rest typed in: all picked, the order gets a status, and the finish says Done.
        for (String code : new String[]{"4006381333962", "4006381333979", "4006381333948"}) {
            ((EditText) pickup.getView().findViewById(R.id.barcode_text)).setText(code);
            pickup.getView().findViewById(R.id.search_by_typed_barcode).performClick();
        }
        ShadowLooper.shadowMainLooper().idle();
        // The finish dialog is a DialogFragment found by its tag, and its AlertDialog gives access
        // to the views and buttons.
        AlertDialog finish = (AlertDialog) ((android.support.v4.app.DialogFragment) pane.getSupportFragmentManager()
                .findFragmentByTag("fragment_products_list_pickup_finish")).getDialog();
        ((CheckBox) finish.findViewById(R.id.order_status_change_checkbox)).setChecked(true);
        // The refresh button loads the statuses from the server, and the spinner must be filled
        // before confirming so a status can be sent.
        finish.findViewById(R.id.order_statuses_refresh_btn).performClick();
        Spinner statuses = finish.findViewById(R.id.order_statuses_spinner);
        waitUntil(() -> statuses.getCount() > 0);
        finish.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOrdersProductLinesShowTheirTotals() throws Exception {
        RecyclerView lines = openOrder2().productsPage.getView().findViewById(R.id.recycler_view);
        // The order has three product lines, and all of them have to be bound before their texts
        // are read.
        waitUntil(() -> lines.getChildCount() == 3);
        String herbalTea = null;
        // The loop keeps the price text of the last row whose name starts with Herbal Tea, and
        // stays null if no row matches.
        for (int i = 0; i < lines.getChildCount(); i++) {
            View row = lines.getChildAt(i);
            if (((TextView) row.findViewById(R.id.product_name)).getText().toString().startsWith("Herbal Tea")) {
                herbalTea = ((TextView) row.findViewById(R.id.product_price)).getText().toString();
            }
        }
        assertEquals("Total: £9.00", herbalTea);
    }
}
