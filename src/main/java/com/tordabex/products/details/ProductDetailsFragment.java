/*
 * Shows one product's fields as title/value rows, plus an optional thumbnail, and starts product
 * editing from its menu. The product can arrive through setProduct or bind before or after the
 * view exists, and showProduct draws it once detailsLayout is inflated. Editing is gated: if it is
 * not yet bought, the purchase dialog stores the chosen SKU in selectedSku and asks the activity
 * for a PIN check. After that check, setupBilling runs billing setup, then the purchase flow, and
 * a successful purchase opens the editor.
 */
package com.tordabex.products.details;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.activity.RequestPermissionPinCompatActivity;
import com.tordabex.in_app_billing.BillingException;
import com.tordabex.in_app_billing.BillingManager;
import com.tordabex.in_app_billing.BillingProduct;
import com.tordabex.in_app_billing.BillingProducts;
import com.tordabex.in_app_billing.BillingResult;
import com.tordabex.in_app_billing.Purchase;
import com.tordabex.products.ProductModel;
import com.tordabex.products.edit.ProductEditFragment;
import com.tordabex.products.edit.presta.ProductEditFragmentPresta;
import com.tordabex.ui.detail.BaseDetailFragment;
import com.tordabex.utils.ButtonUtils;
import com.tordabex.utils.RestrictionMessageHelper;
import com.tordabex.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Details of a product from a list row (products, order items, cart items, barcode results), shown
 * from the ProductModel the row holds. Its edit action opens the product editor once product
 * editing is purchased; otherwise it offers the purchase, which goes through the PIN check.
 */
public class ProductDetailsFragment extends BaseDetailFragment {

    /**
     * The shown product. It may be null, and then the empty view is shown.
     */
    private ProductModel product;

    private TextView productNameText;
    private ImageView productImage;
    private ProgressBar imageSpinner;
    private LinearLayout detailsLayout;

    /**
     * Created anew in each onCreateView and used for billing setup and the purchase flow.
     */
    private BillingProducts billingHelper;
    /**
     * Set when a SKU is tapped in the purchase dialog. It stays null until then, and setupBilling
     * does nothing while it is null.
     */
    private BillingProduct selectedSku;

    public void setProduct(ProductModel product) {
        this.product = product;
        // Before onCreateView the row views do not exist yet, so the product is only stored here,
        // and onViewCreated draws it.
        if (detailsLayout != null) {
            showProduct();
        }
    }

    @Override
    public void bind(Object object) {
        setProduct((ProductModel) object);
    }

    public BillingProducts getBillingHelper() {
        return billingHelper;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated into the inherited view field before the superclass builds the
        // returned view, so the row and image views are looked up here first.
        billingHelper = new BillingProducts(getActivity());
        view = inflater.inflate(R.layout.fragment_product_details, container, false);
        productNameText = (TextView) view.findViewById(R.id.product_name);
        productImage = (ImageView) view.findViewById(R.id.product_image);
        imageSpinner = (ProgressBar) view.findViewById(R.id.loading_spinner);
        detailsLayout = (LinearLayout) view.findViewById(R.id.additional_fields_layout);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showProduct();
    }

    /**
     * The toolbar of this screen is the action bar, so its menu is the one passed here.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.product_details_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit_product) {
            // The purchase state is checked on each tap, so a purchase made in this session opens
            // the editor on the next tap.
            if (BillingProducts.isPurchased()) {
                startEditProduct();
            } else {
                showPurchaseDialog();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showProduct() {
        if (product == null) {
            showEmptyView();
            return;
        }
        hideEmptyView();
        productNameText.setText(StringUtils.fromHtml(product.getProduct_name()));
        // Rows from an earlier product are cleared, because setProduct can redraw the same layout.
        detailsLayout.removeAllViews();
        addRow(R.string.strcln_product_id, product.getStrProduct_id());
        addRow(R.string.strcln_reference, product.getSku());
        addRow(R.string.strcln_price, product.getPrice());
        addRow(R.string.strcln_wholesale_price, product.getWholesale_price());
        addRow(R.string.strcln_qty, product.getQuantity());
        addRow(R.string.strcln_ean13, product.getEan13());
        addRow(R.string.strcln_upc, product.getUpc());
        addRow(R.string.strcln_isbn, product.getIsbn());
        addRow(R.string.strcln_status, product.getStatus_title());
        addRow(R.string.strcln_stock_availability, product.getStock_title());
        addRow(R.string.strcln_order_id, product.getOrder_id());
        addRow(R.string.str_shop, product.getShop_name());

        // The thumbnail is shown only when there is a current connection, it has product
        // thumbnails switched on (value 1), and the product has a non-empty image URL.
        boolean showImage = MainApp.getInstance().getCurrentConnection() != null
                && MainApp.getInstance().getCurrentConnection().showProductThumbs == 1
                && product.getProduct_image() != null && !product.getProduct_image().isEmpty();
        productImage.setVisibility(showImage ? View.VISIBLE : View.GONE);
        // The spinner starts hidden, and the image loader is handed the spinner and the image view
        // to manage while loading.
        imageSpinner.setVisibility(View.GONE);
        if (showImage) {
            ButtonUtils.loadImage(getActivity(), product.getProduct_image(), imageSpinner, productImage, null);
        }
    }

    /**
     * Values may hold HTML (money amounts); empty values get no row.
     */
    private void addRow(int titleId, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        // The row is inflated with detailsLayout as parent for its layout parameters but not
        // attached there, because addView attaches it after both texts are set.
        View row = LayoutInflater.from(getActivity()).inflate(R.layout.info_card_item, detailsLayout, false);
        ((TextView) row.findViewById(R.id.title)).setText(titleId);
        ((TextView) row.findViewById(R.id.value)).setText(StringUtils.fromHtml(value));
        detailsLayout.addView(row);
    }

    /**
     * The editor for the connection's module: before build 57 the older one. Two pane opens it
     * beside this screen.
     */
    private void startEditProduct() {
        // On a two-pane layout the activity opens screen 8 for this product, and the version
        // choice below is skipped.
        if (getActivity() instanceof TwoPaneActivity) {
            ((TwoPaneActivity) getActivity()).openScreen(8, product);
            return;
        }
        BaseDetailFragment editFragment;
        // This reads the current connection without a null check, so a connection must be set when
        // editing starts.
        if (MainApp.getInstance().getCurrentConnection().moduleVersion < 57) {
            editFragment = new ProductEditFragment();
        } else {
            editFragment = new ProductEditFragmentPresta();
        }
        editFragment.bind(product);
        ((OnePaneActivity) getActivity()).showFragment("productEditFragment", editFragment);
    }

    /**
     * Offers the product-edit SKUs the billing manager knows; the choice is bought after the PIN
     * check, which calls setupBilling.
     */
    private void showPurchaseDialog() {
        BillingManager billingManager = MainApp.getInstance().getBillingManager();
        // Without a billing manager the edit tap does nothing.
        if (billingManager == null) {
            return;
        }
        final List<BillingProduct> items = new ArrayList<>();
        // Only the SKUs the billing manager knows are offered. If neither is known, the dialog
        // opens with an empty list.
        for (String skuId : new String[]{BillingProducts.getPrimarySku(), BillingProducts.getSecondarySku()}) {
            BillingProduct sku = billingManager.getProduct(skuId);
            if (sku != null) {
                // The edit restriction message is shown once for each SKU found, before the dialog
                // opens.
                RestrictionMessageHelper.showEditRestrictionMessage(getActivity(), sku);
                items.add(sku);
            }
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_item)
                .setAdapter(new SkuListAdapter(this, items), (dialog, which) -> {
                    // The choice is only stored here. The purchase waits for the PIN check in the
                    // activity, which then calls setupBilling.
                    selectedSku = items.get(which);
                    ((RequestPermissionPinCompatActivity) getActivity()).checkPinForPurchase();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Buys the SKU chosen in the purchase dialog (request code 1009); a purchase opens the editor.
     */
    public void setupBilling() {
        if (selectedSku == null) {
            return;
        }
        try {
            // The purchase is launched only after setup reports success. On failure, the setup
            // message is shown as a toast.
            billingHelper.startSetup(result -> {
                if (result.isSuccess()) {
                    launchPurchase();
                } else {
                    showToast2(result.getMessage());
                }
            });
        } catch (IllegalStateException e) {
            // If startSetup throws IllegalStateException, it is logged and the purchase is
            // launched anyway, without waiting for setup.
            Timber.e(e);
            launchPurchase();
        }
    }

    private void launchPurchase() {
        try {
            // Request code 1009 ties the purchase result to this flow. The last argument is an
            // empty extra string.
            billingHelper.launchPurchaseFlow(getActivity(), selectedSku.getSku(), selectedSku.getType(), 1009,
                    new BillingProducts.OnPurchaseFinishedListener() {
                        @Override
                        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                            // Any result that is not a failure opens the editor, and the Purchase
                            // object itself is not read.
                            if (result.isFailure()) {
                                showToast2(result.getMessage());
                            } else {
                                startEditProduct();
                            }
                        }
                    }, "");
        } catch (BillingException e) {
            // A BillingException is only logged, and the user sees no message.
            Timber.e(e);
        }
    }
}
