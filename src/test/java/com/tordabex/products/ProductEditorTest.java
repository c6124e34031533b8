/*
 * Tests the product editor against a local ShopServer seeded by ShopSeed. openProductsPaid marks
 * the product-edit SKU as owned, starts the server, connects to it and opens the products list in
 * OnePaneActivity. Each test then opens the editor for a list row or the add screen, changes
 * texts, images, specific prices or combinations, and reads the stored product back from the
 * server as JSON. The helpers share the pane and products fields, and editorTag decides which
 * fragment editor() looks up. stopShop clears the owned purchases and stops the server after each
 * test.
 */
package com.tordabex.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.PelvaVel.MobileAssistant.R;
import com.android.vending.billing.Purchases;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tordabex.OnePaneActivity;
import com.tordabex.products.edit.ProductImage;
import com.tordabex.products.edit.combination.ui.CombinationsFragment;
import com.tordabex.products.edit.presta.ProductEditFragmentPresta;
import com.tordabex.products.list.ProductsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import shop.ShopSeed;
import shop.ShopServer;

/** The product editor, once the billing stand-in reports the product-edit SKU as owned. */
@RunWith(RobolectricTestRunner.class)
public class ProductEditorTest {

    private ShopServer shop;
    /**
     * Kept next to pane so a test can take the activity through pause, saved state and stop.
     */
    private ActivityController<OnePaneActivity> paneController;
    private OnePaneActivity pane;
    private ProductsFragment products;

    @Before
    public void openProductsPaid() throws Exception {
        // Owning this SKU is what lets the edit action open the editor. ProductsTest shows the
        // purchase dialog that appears without it.
        Purchases.own("product_edit_lifetime");
        shop = ShopServer.start(0);
        ShopSeed.connect(shop);
        paneController = Robolectric.buildActivity(OnePaneActivity.class).setup();
        pane = paneController.get();
        // Selects the products drawer item by id. Idling the looper lets the fragment be attached,
        // so the tag lookup below finds it.
        pane.drawerMenu.getMenu().performIdentifierAction(R.id.item_products, 0);
        ShadowLooper.shadowMainLooper().idle();
        products = (ProductsFragment) pane.getSupportFragmentManager().findFragmentByTag("productsFragment");
        // Uses ProductsTest.waitFor so the first page of products has loaded before any row is
        // clicked.
        ProductsTest.waitFor(products);
    }

    @After
    public void stopShop() throws Exception {
        // Clears the owned SKUs so later tests do not start in a paid state.
        Purchases.clear();
        ShopSeed.stop(shop);
    }

    /**
     * Not final: addCreatesTheProduct switches it to the add fragment's tag. JUnit builds a new
     * instance for each test method, so that change lasts for one test only.
     */
    private String editorTag = "productEditFragment";

    /**
     * Looks the fragment up on each call rather than caching it, so a replaced fragment is found
     * too. It returns null when no fragment with editorTag is attached.
     */
    private ProductEditFragmentPresta editor() {
        return (ProductEditFragmentPresta) pane.getSupportFragmentManager().findFragmentByTag(editorTag);
    }

    /**
     * Sets the text directly on the field with that id inside the current editor's view.
     */
    private void type(int id, String text) {
        ((EditText) editor().getView().findViewById(id)).setText(text);
    }

    /**
     * Runs the toolbar save action and confirms the dialog that follows. It then waits with
     * ShopSeed.settle, so the test reads the product from the server only after saving has
     * finished.
     */
    private void save() throws InterruptedException {
        ((Toolbar) editor().getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        // Idling first lets the confirmation be shown, so getLatestDialog returns it and not an
        // older dialog.
        ShopSeed.idle();
        // All shops are chosen, so the editor asks before saving.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShopSeed.settle();
    }

    /**
     * Opens the details of the row at the given adapter position, counted from 0, then the editor
     * through the edit menu item.
     */
    private void openEditorOf(int position) throws InterruptedException {
        RecyclerView rows = (RecyclerView) products.getView().findViewById(R.id.recycler_view);
        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 720, 1280);
        rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.card_item_layout).performClick();
        ShopSeed.idle();
        // clickMenuItem fires the activity's handler for the edit action on the details screen
        // that was just opened.
        shadowOf(pane).clickMenuItem(R.id.action_edit_product);
        ShopSeed.settle();
    }

    @Test
    public void editSavesTextsPriceAndQuantity() throws Exception {
        // Row 1 is expected to be Herbal Tea 100g, which the server stores as product 3.
        openEditorOf(1);
        assertEquals("Herbal Tea 100g", ((EditText) editor().getView().findViewById(R.id.productName)).getText().toString());
        type(R.id.productName, "Mint Tea 100g");
        type(R.id.price, "5.50");
        type(R.id.quantity, "80");
        save();
        JsonObject tea = ShopSeed.product(shop, 3);
        // The stored name is a map keyed by language id, and the test expects the edit under key
        // "1".
        assertEquals("Mint Tea 100g", tea.getAsJsonObject("name").get("1").getAsString());
        assertEquals(80, tea.get("quantity").getAsInt());
        // The price is compared with a tolerance of 0.001, since "5.50" comes back as the double
        // 5.5.
        assertEquals(5.5, tea.get("price").getAsDouble(), 0.001);
    }

    @Test
    public void addCreatesTheProduct() throws Exception {
        products.getView().findViewById(R.id.addProductButton).performClick();
        ShopSeed.settle();
        // The add screen sits under another tag, so from here on editor(), type and save act on
        // it.
        editorTag = "productAddFragment";
        type(R.id.productName, "Green Tea 50g");
        type(R.id.price, "3.20");
        type(R.id.quantity, "12");
        save();
        // The test expects the server to give the new product id 5.
        JsonObject added = ShopSeed.product(shop, 5);
        assertEquals("Green Tea 50g", added.getAsJsonObject("name").get("1").getAsString());
        assertEquals(12, added.get("quantity").getAsInt());
    }

    @Test
    public void aPickedImageIsUploadedAndARemovedOneDeleted() throws Exception {
        openEditorOf(1);
        // Writes a real 40 by 30 PNG into the cache directory, so the editor gets a readable file
        // URI.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "leaf.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Request code 3 with RESULT_OK is the result the editor is expected to treat as a picked
        // image.
        editor().onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShopSeed.settle();
        ViewGroup images = (ViewGroup) editor().getView().findViewById(R.id.images_list);
        // The view with id 4 is expected to be the thumbnail of the existing image whose id_image
        // is 4. Removing it should delete that image on save while the picked one is uploaded,
        // which leaves one stored image with a different id.
        editor().getPresenter().onImageViewRemoved(images.findViewById(4));
        save();
        JsonArray stored = ShopSeed.product(shop, 3).getAsJsonArray("images");
        assertEquals(1, stored.size());
        assertNotEquals(4, stored.get(0).getAsJsonObject().get("id_image").getAsInt());
    }

    /**
     * Same steps as the inline pick above, with the file name as a parameter. Several picks then
     * get distinct URIs whose last segment thumbnailOf and the stored legends can match.
     */
    private void pickImage(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        editor().onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShopSeed.settle();
    }

    /**
     * Finds the thumbnail whose tag is a ProductImage with a URI ending in name, or returns null
     * if there is none.
     */
    private View thumbnailOf(String name) {
        ViewGroup images = (ViewGroup) editor().getView().findViewById(R.id.images_list);
        for (int i = 0; i < images.getChildCount(); i++) {
            Object tag = images.getChildAt(i).getTag();
            if (tag instanceof ProductImage && name.equals(((ProductImage) tag).getUri().getLastPathSegment())) {
                return images.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Sorted so the assertions do not depend on the server's image order. "Tea bag" sorts before
     * the lower-case file names because 'T' (84) comes before 'b' (98) in String order.
     */
    private List<String> storedImageLegends(int productId) {
        List<String> legends = new ArrayList<>();
        for (com.google.gson.JsonElement image : ShopSeed.product(shop, productId).getAsJsonArray("images")) {
            legends.add(image.getAsJsonObject().get("legend").getAsString());
        }
        java.util.Collections.sort(legends);
        return legends;
    }

    @Test
    public void aPickedImageAloneIsSaved() throws Exception {
        openEditorOf(1);
        pickImage("leaf.png");
        save();
        // The existing "Tea bag" image stays, and the picked image is stored with its file name as
        // the legend.
        assertEquals(Arrays.asList("Tea bag", "leaf.png"), storedImageLegends(3));
    }

    @Test
    public void removingAPickedImageAfterAnotherUploadsTheOthers() throws Exception {
        openEditorOf(1);
        pickImage("a.png");
        pickImage("b.png");
        pickImage("c.png");
        // a.png is dropped after later picks, and d.png right after it is picked. Only b.png and
        // c.png should be uploaded next to the old image.
        editor().getPresenter().onImageViewRemoved(thumbnailOf("a.png"));
        pickImage("d.png");
        editor().getPresenter().onImageViewRemoved(thumbnailOf("d.png"));
        save();
        assertEquals(Arrays.asList("Tea bag", "b.png", "c.png"), storedImageLegends(3));
    }

    @Test
    public void anAddedSpecificPriceIsSaved() throws Exception {
        openEditorOf(1);
        editor().getView().findViewById(R.id.addSpecific).performClick();
        ShopSeed.idle();
        // The specific-price dialog is a framework AlertDialog, unlike the support one used when
        // saving, so the cast differs.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.discount)).setText("10");
        ((EditText) dialog.findViewById(R.id.productPrice)).setText("3.90");
        ((EditText) dialog.findViewById(R.id.startingAt)).setText("2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShopSeed.idle();
        save();
        JsonArray prices = ShopSeed.product(shop, 3).getAsJsonArray("specific_prices");
        // The product is expected to hold one specific price already, so the added one is at index
        // 1 with price 3.9.
        assertEquals(2, prices.size());
        assertEquals(3.9, prices.get(1).getAsJsonObject().get("price").getAsDouble(), 0.001);
    }

    @Test
    public void aRemovedCustomerIsNotSavedWithTheSpecificPrice() throws Exception {
        openEditorOf(1);
        editor().getView().findViewById(R.id.addSpecific).performClick();
        ShopSeed.idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        AutoCompleteTextView customer = (AutoCompleteTextView) dialog.findViewById(R.id.customer);
        customer.setText("Ann");
        // Settling after typing "Ann" lets the customer suggestions load into the adapter.
        ShopSeed.settle();
        customer.setText((String) customer.getAdapter().getItem(0));
        // Sets the first suggestion and calls the item-click listener by hand with position 0, as
        // a user pick would. The remove icon then clears that customer again.
        customer.getOnItemClickListener().onItemClick(null, null, 0, 0);
        dialog.findViewById(R.id.iconRemove).performClick();
        ((EditText) dialog.findViewById(R.id.discount)).setText("10");
        ((EditText) dialog.findViewById(R.id.productPrice)).setText("3.90");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShopSeed.idle();
        save();
        JsonArray prices = ShopSeed.product(shop, 3).getAsJsonArray("specific_prices");
        assertEquals(2, prices.size());
        // The test expects id_customer 0 on a price saved with no customer.
        assertEquals(0, prices.get(1).getAsJsonObject().get("id_customer").getAsInt());
    }

    /**
     * Row 3 is expected to be the mug, stored as product 1, which has the combinations.
     */
    private CombinationsFragment openCombinationsOfTheMug() throws InterruptedException {
        openEditorOf(3);
        editor().getView().findViewById(R.id.btnOpenCombinations).performClick();
        ShopSeed.settle();
        return (CombinationsFragment) pane.getSupportFragmentManager().findFragmentByTag("ProductCombinationListFragment");
    }

    /**
     * Uses the same 720 by 1280 measure and layout as openEditorOf, so the adapter has bound rows
     * for counts and view-holder lookups.
     */
    private static RecyclerView laidOut(View root) {
        RecyclerView rows = (RecyclerView) root.findViewById(R.id.recycler_view);
        rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 720, 1280);
        return rows;
    }

    @Test
    public void combinationsAreListed() throws Exception {
        CombinationsFragment combinations = openCombinationsOfTheMug();
        assertEquals(2, laidOut(combinations.getView()).getAdapter().getItemCount());
    }

    @Test
    public void combinationsStayListedWhenTheAppComesBackFromItsSavedState() throws Exception {
        openCombinationsOfTheMug();
        Bundle saved = new Bundle();
        // Saves the state and stops the activity, as when the system puts the app away.
        paneController.pause().saveInstanceState(saved).stop();
        // The system keeps the saved state parcelled and hands it to a new process.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Reading the Bundle back from the Parcel gives a copy rebuilt only from parcelled data,
        // not the original objects.
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // A new activity is set up from the restored copy and must rebuild the combinations
        // fragment with both rows.
        pane = Robolectric.buildActivity(OnePaneActivity.class).setup(restored).get();
        ShopSeed.settle();
        Fragment combinations = pane.getSupportFragmentManager().findFragmentByTag("ProductCombinationListFragment");
        assertEquals(2, laidOut(combinations.getView()).getAdapter().getItemCount());
    }

    @Test
    public void anEditedCombinationIsSaved() throws Exception {
        CombinationsFragment combinations = openCombinationsOfTheMug();
        // Position 1 is the second combination, and the stored array is expected in the same
        // order, hence index 1 in the check.
        laidOut(combinations.getView()).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.itemCombinationContainer).performClick();
        ShopSeed.settle();
        Fragment edit = pane.getSupportFragmentManager().findFragmentByTag("ProductCombinationEditFragment");
        ((EditText) edit.getView().findViewById(R.id.combinationQuantity)).setText("30");
        ((Toolbar) edit.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_apply, 0);
        ShopSeed.settle();
        ((Toolbar) combinations.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        ShopSeed.settle();
        JsonArray stored = ShopSeed.product(shop, 1).getAsJsonArray("combinations");
        assertEquals(30, stored.get(1).getAsJsonObject().get("quantity").getAsInt());
    }

    @Test
    public void aCombinationQuantityBeyondRangeShowsAnError() throws Exception {
        CombinationsFragment combinations = openCombinationsOfTheMug();
        laidOut(combinations.getView()).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.itemCombinationContainer).performClick();
        ShopSeed.settle();
        Fragment edit = pane.getSupportFragmentManager().findFragmentByTag("ProductCombinationEditFragment");
        ((EditText) edit.getView().findViewById(R.id.combinationQuantity)).setText("99999999999");
        ((Toolbar) edit.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_apply, 0);
        ShopSeed.settle();
        // 99999999999 is larger than Integer.MAX_VALUE (2147483647). The test expects the error on
        // the minimum-quantity layout, not on the quantity field.
        assertTrue(((TextInputLayout) edit.getView().findViewById(R.id.minimumQuantityTextInputLayout)).isErrorEnabled());
    }

    @Test
    public void generatedCombinationsAreAdded() throws Exception {
        CombinationsFragment combinations = openCombinationsOfTheMug();
        combinations.getView().findViewById(R.id.floatingBtnCreateProductCombination).performClick();
        ShopSeed.settle();
        Fragment generate = pane.getSupportFragmentManager().findFragmentByTag("GenerateNewProductCombinationsFragment");
        ViewGroup attributes = (ViewGroup) generate.getView().findViewById(R.id.attributes_container);
        // Checks the attribute checkbox labelled Green among the direct children. Applying then
        // takes the mug from 2 to 3 combinations, both on the server and in the list.
        for (int i = 0; i < attributes.getChildCount(); i++) {
            if (attributes.getChildAt(i) instanceof CheckBox && ((CheckBox) attributes.getChildAt(i)).getText().toString().equals("Green")) {
                ((CheckBox) attributes.getChildAt(i)).setChecked(true);
            }
        }
        ((Toolbar) generate.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_apply, 0);
        ShopSeed.settle();
        assertEquals(3, ShopSeed.product(shop, 1).getAsJsonArray("combinations").size());
        assertEquals(3, laidOut(combinations.getView()).getAdapter().getItemCount());
    }
}
