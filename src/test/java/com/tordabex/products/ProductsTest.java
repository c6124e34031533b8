/*
 * Tests the products screens of OnePaneActivity against a local ShopServer seeded by ShopSeed.
 * openProducts connects, opens the products item from the drawer and waits for the first load, and
 * stopShop stops the server afterwards. The public waitFor helper, also used by ProductEditorTest,
 * pumps the main looper until a list's presenter stops loading. The tests cover the full list and
 * its count, search, grouping of ordered products across a repeated refresh, and the details
 * screen. They also cover the purchase dialog that blocks editing and adding without an owned SKU,
 * and a barcode scan fed to the scanner's private callback.
 */
package com.tordabex.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.tordabex.OnePaneActivity;
import com.tordabex.products.barcode.BarcodeSearchFragment;
import com.tordabex.products.details.ProductDetailsFragment;
import com.tordabex.products.list.ProductsFragment;
import com.tordabex.products.scanner.BarcodeScannerActivity;
import com.tordabex.ui.base.BaseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import shop.ShopSeed;
import shop.ShopServer;

/** The products list, its search, a product's details and the barcode search, from the phone shell's drawer. */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    private ShopServer shop;
    private OnePaneActivity pane;
    private ProductsFragment products;

    @Before
    public void openProducts() throws Exception {
        shop = ShopServer.start(0);
        ShopSeed.connect(shop);
        pane = Robolectric.buildActivity(OnePaneActivity.class).setup().get();
        pane.drawerMenu.getMenu().performIdentifierAction(R.id.item_products, 0);
        ShadowLooper.shadowMainLooper().idle();
        products = (ProductsFragment) pane.getSupportFragmentManager().findFragmentByTag("productsFragment");
        waitFor(products);
    }

    @After
    public void stopShop() throws Exception {
        ShopSeed.stop(shop);
    }

    /** Runs the main looper until the list's background request has come back. */
    public static void waitFor(BaseFragment list) throws InterruptedException {
        // Caps the wait at 1600 rounds of ShopSeed.idle, so a presenter stuck loading ends the
        // loop instead of hanging, and the test then fails on its own assertions.
        for (int i = 0; i < 1600; i++) {
            ShopSeed.idle();
            if (!list.getPresenter().isLoading()) {
                break;
            }
        }
        // One more idle after loading ends runs any work posted at that moment before the views
        // are checked.
        ShopSeed.idle();
    }


    private static RecyclerView list(BaseFragment fragment) {
        return (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsAllProducts() {
        // The count label shows the four seeded products as text.
        assertEquals("4", text(pane, R.id.count));
        assertEquals(4, list(products).getAdapter().getItemCount());
    }

    @Test
    public void searchFiltersTheList() throws Exception {
        ((SearchView) ((Toolbar) products.getView().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView()).setQuery("tea", true);
        // Submitting the query through the SearchView starts a new load, in which only one of the
        // four products matches "tea".
        waitFor(products);
        assertEquals(1, list(products).getAdapter().getItemCount());
        assertEquals("1", text(pane, R.id.count));
    }

    @Test
    public void theOrderedProductsAreGroupedByProduct() throws Exception {
        android.view.Menu menu = ((Toolbar) products.getView().findViewById(R.id.toolbar)).getMenu();
        ((android.widget.CompoundButton) menu.findItem(R.id.action_ordered_products).getActionView()).setChecked(true);
        // With the ordered-products toggle on, the list shows ordered lines. Grouping by product
        // must then give fewer rows than that, but more than zero.
        waitFor(products);
        int lines = list(products).getAdapter().getItemCount();

        menu.performIdentifierAction(R.id.group_by_product, 0);
        waitFor(products);
        int grouped = list(products).getAdapter().getItemCount();
        assertTrue(grouped > 0 && grouped < lines);

        // A refresh tapped again while the first one loads still shows the list.
        menu.performIdentifierAction(R.id.action_refresh, 0);
        menu.performIdentifierAction(R.id.action_refresh, 0);
        waitFor(products);
        // The grouped count must still hold after the double refresh, so grouping is kept across
        // reloads.
        assertEquals(grouped, list(products).getAdapter().getItemCount());
    }

    @Test
    public void detailsShowTheProductAndEditingWaitsForAPurchase() throws Exception {
        RecyclerView rows = list(products);
        // Measured and laid out by hand so the RecyclerView binds rows; row 1 is expected to be
        // Herbal Tea 100g.
        rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 720, 1280);
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card_item_layout).performClick();
        ShopSeed.idle();
        ProductDetailsFragment details = (ProductDetailsFragment) pane.getSupportFragmentManager().findFragmentByTag("productDetailsFragment");
        assertEquals("Herbal Tea 100g", ((TextView) details.getView().findViewById(R.id.product_name)).getText().toString());

        shadowOf(pane).clickMenuItem(R.id.action_edit_product);
        ShopSeed.idle();
        AlertDialog purchase = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(purchase.isShowing());
        // Without an owned SKU, the edit action shows a purchase dialog with two options instead
        // of the editor, so no edit fragment is attached.
        assertEquals(2, purchase.getListView().getAdapter().getCount());
        assertNull(pane.getSupportFragmentManager().findFragmentByTag("productEditFragment"));
    }

    @Test
    public void scannedBarcodesAreListedAndSearchedAgain() throws Exception {
        // Grants the camera permission up front, before the scan flow starts the scanner activity
        // for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        pane.findViewById(R.id.fab).performClick();
        ShopSeed.idle();
        BarcodeSearchFragment results = (BarcodeSearchFragment) pane.getSupportFragmentManager()
                .findFragmentByTag("productsSearchedByBarcodeFragment");
        // Robolectric records the scanner start instead of launching it, so the test builds
        // BarcodeScannerActivity from that intent itself.
        Intent scan = shadowOf(pane).getNextStartedActivityForResult().intent;

        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, scan).setup().get();
        // The scanner's callback is a private field, so reflection reads it, and a fixed EAN-13
        // result is passed to it as if the camera had decoded it.
        Field callback = BarcodeScannerActivity.class.getDeclaredField("barcodeCallback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(scanner)).barcodeResult(
                new BarcodeResult(new Result("4006381333979", null, null, BarcodeFormat.EAN_13), null));
        // Twenty idle rounds let work started by the scan finish before the scanner is closed.
        for (int i = 0; i < 20; i++) {
            ShopSeed.idle();
        }
        scanner.onBackPressed();
        // The back press finishes the scanner, and its result code and data are handed to the pane
        // by hand, because the two activities were built separately.
        shadowOf(pane).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        ShopSeed.idle();
        assertEquals(1, list(results).getAdapter().getItemCount());
        assertEquals("1", ((TextView) results.getView().findViewById(R.id.count)).getText().toString());

        // Refreshing the results searches again and must still find the one product.
        results.getPresenter().refresh();
        waitFor(results);
        assertEquals(1, list(results).getAdapter().getItemCount());
    }

    @Test
    public void addingAProductUnpaidEndsInACancelledPurchase() throws Exception {
        pane.findViewById(R.id.addProductButton).performClick();
        ShopSeed.idle();
        AlertDialog purchase = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the first purchase option with no owned SKU. The test expects the cancelled toast
        // and no add screen.
        purchase.getListView().performItemClick(null, 0, 0);
        ShopSeed.idle();
        assertEquals("The purchase was cancelled", ShadowToast.getTextOfLatestToast());
        assertNull(pane.getSupportFragmentManager().findFragmentByTag("productAddFragment"));
    }
}
