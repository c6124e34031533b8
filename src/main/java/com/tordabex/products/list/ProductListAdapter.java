/*
 * Binds a list of ProductModel entries to a RecyclerView and opens a product's details when its
 * row is tapped. A null entry becomes a progress row (view type 0), and every other entry becomes
 * a product row (type 1). bindProduct fills each product row, and its labels and visibility depend
 * on the wholesale flag and the current connection's settings. Binding, click handling,
 * showSelected and clearSelection all share the selected position. showDetails sends the product
 * either to a TwoPaneActivity or, in one-pane mode, to a new ProductDetailsFragment shown on a
 * OnePaneActivity.
 */
package com.tordabex.products.list;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.ParentActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.products.ProductModel;
import com.tordabex.products.details.ProductDetailsFragment;
import com.tordabex.utils.ButtonUtils;
import com.tordabex.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * showDetails casts this to TwoPaneActivity or OnePaneActivity, and the click handler reads
     * window metrics from it. Clicks therefore need a non-null activity of the type that matches
     * the pane mode.
     */
    @Nullable
    private Activity activity;
    /**
     * Kept by reference, not copied, so clearProducts removes entries from the same list object
     * the caller supplied.
     */
    @Nullable
    private List<ProductModel> products;
    /**
     * NO_POSITION (-1) means nothing is selected; any other value is the adapter position of the
     * row drawn as selected.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    /**
     * Switches bindProduct between the wholesale layout (current price and total) and the regular
     * layout (wholesale price, price and status). Setting it does not refresh rows that are
     * already bound.
     */
    private boolean wholesale;
    /**
     * Taken from the quantity text of the first row bound, so that the generated detail lines use
     * the same colors; null until then.
     */
    private ColorStateList defaultTextColors;
    private boolean useCardLayout;

    public ProductListAdapter(@Nullable Activity activity, @Nullable List<ProductModel> products, boolean useCardLayout) {
        this.products = products;
        this.activity = activity;
        this.useCardLayout = useCardLayout;
    }

    /**
     * Builds one extra line for additionalFieldsLayout on the application context. bindProduct
     * sets defaultTextColors before calling this, so the color is applied there. View-start
     * alignment needs API 17 or later, and gravity covers older versions.
     */
    private TextView createDetailView() {
        TextView detailText = new TextView(MainApp.getInstance());
        detailText.setGravity(Gravity.START);
        if (null != defaultTextColors) {
            detailText.setTextColor(defaultTextColors);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            detailText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
        return detailText;
    }

    /**
     * Opens details for the current selection and defaults to the first row when nothing is
     * selected. Example: with 3 products and selectedPosition -1, the check -1 < 3 passes, the
     * selection becomes 0 and the first product opens; with 0 products nothing happens.
     */
    public void showSelected() {
        int itemsCount = products.size();
        if (itemsCount >= 1 && itemsCount > selectedPosition) {
            if (selectedPosition == RecyclerView.NO_POSITION)
                selectedPosition = 0;
            showDetails(products.get(selectedPosition));
        }
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (products != null) ? products.size() : 0;
    }

    /**
     * onCreateViewHolder relies on exactly these two values.
     */
    @Override
    public int getItemViewType(int position) {
        return (products.get(position) != null) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        } else {
            final ProductModel currentProduct = products.get(position);
            ProductViewHolder productViewHolder = (ProductViewHolder) holder;

            bindProduct(productViewHolder, currentProduct);
            // Only the stored selection is highlighted, so rebinding after notifyItemChanged drops
            // a stale highlight.
            productViewHolder.cardLayout.setSelected(selectedPosition == position);
            productViewHolder.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The previously selected row is rebound so it loses its highlight before the
                    // new position is stored. Tapping the row that is already selected skips this
                    // and just reopens its details.
                    if (selectedPosition != position) {
                        notifyItemChanged(selectedPosition);
                        selectedPosition = position;
                    }

                    int[] itemRecyclerViewLocation = new int[2];
                    ((ProductViewHolder) holder).nameText.getLocationOnScreen(itemRecyclerViewLocation);

                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                    showDetails(currentProduct);
                }
            });
            holder.itemView.setTag(currentProduct);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Type 1 gets the card or plain product layout, according to useCardLayout; every other
        // type gets the progress layout.
        if (viewType == 1) {
            View view;
            if (useCardLayout) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list_item_card_presta, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list_item_presta, parent, false);
            }
            viewHolder = new ProductViewHolder(view);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_item, parent, false);
            viewHolder = new ProgressViewHolder(v);
        }
        return viewHolder;
    }

    /**
     * Resets the selection, then rebinds the row that was selected so its highlight is cleared.
     */
    void clearSelection() {
        int oldSelection = selectedPosition;
        selectedPosition = RecyclerView.NO_POSITION;
        notifyItemChanged(oldSelection);
    }

    public void setWholesale(boolean wholesale) {
        this.wholesale = wholesale;
    }

    private void showDetails(ProductModel product) {
        // The request code depends on the fragment currently shown on the dashboard
        int requestCode;
        // Example: the tag "customersFragment" gives request code 444, and any tag not listed
        // gives 33.
        switch (ParentActivity.dashboardFragmentTag) {
            case "ordersFragment":
                requestCode = 111;
                break;
            case "customersFragment":
                requestCode = 444;
                break;
            case "abandonedCartFragment":
                requestCode = 333;
                break;
            default:
                requestCode = 33;
                break;
        }
        // In two-pane mode the activity must be a TwoPaneActivity, which receives the request code.
        // Otherwise it must be a OnePaneActivity, which shows a new details fragment.
        if (MainApp.getInstance().isTwoPane()) {
            ((TwoPaneActivity) activity).openScreen(requestCode, product);
        } else {
            ProductDetailsFragment fragment = new ProductDetailsFragment();
            fragment.setProduct(product);
            ((OnePaneActivity) activity).showFragment("productDetailsFragment", fragment);
        }
    }

    public void setProducts(ArrayList<ProductModel> products) {
        this.products = products;
        // Replaces the list reference, then reports the whole list as changed.
        notifyDataSetChanged();
    }

    private void bindProduct(@NonNull ProductViewHolder holder, @NonNull final ProductModel product) {
        // Captured once, from the first holder bound, and before any detail view below is created.
        if (defaultTextColors == null)
            defaultTextColors = holder.qtyText.getTextColors();
        holder.nameText.setText(StringUtils.fromHtml(product.getProduct_name()));
        holder.idText.setText(StringUtils.fromHtml(MainApp.getInstance().getResources().getString(R.string.strcln_product_id) + " <b>" + product.getStrProduct_id() + "</b>"));
        holder.qtyText.setText(StringUtils.fromHtml(MainApp.getInstance().getResources().getString(R.string.strcln_qty) + " <b>" + product.getQuantity() + "</b>"));
        // Holders are recycled, so the previous product's extra lines must be removed or they
        // would pile up.
        holder.additionalFieldsLayout.removeAllViews();

        // The reference (SKU) line is always added; the EAN-13 and UPC lines are added only when
        // those values are non-null.
        TextView tempSkuText = createDetailView();
        tempSkuText.setText(Html.fromHtml(MainApp.getInstance().getResources().getString(R.string.strcln_reference) + " <b>" + product.getSku() + "</b>"));
        holder.additionalFieldsLayout.addView(tempSkuText);
        if (product.getEan13() != null) {
            TextView tempEan13Text = createDetailView();
            tempEan13Text.setText(Html.fromHtml(MainApp.getInstance().getResources().getString(R.string.strcln_ean13) + " <b>" + product.getEan13() + "</b>"));
            holder.additionalFieldsLayout.addView(tempEan13Text);
        }
        if (product.getUpc() != null) {
            TextView tempUpcText = createDetailView();
            tempUpcText.setText(Html.fromHtml(MainApp.getInstance().getResources().getString(R.string.strcln_upc) + " <b>" + product.getUpc() + "</b>"));
            holder.additionalFieldsLayout.addView(tempUpcText);
        }

        // Outside wholesale mode, getStatusText returns only the status title here, so an empty
        // title hides the status line.
        if (!wholesale) {
            String statusText = getStatusText(product);
            if (statusText != null && !statusText.isEmpty()) {
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText(Html.fromHtml(MainApp.getInstance().getResources().getString(R.string.strcln_status) + " <b>" + statusText + "</b>"));
            } else holder.statusText.setVisibility(View.GONE);

        }
        // The stock and order id lines show only for non-empty values and are hidden otherwise, so
        // a recycled row never keeps an old value.
        if (product.getStock_title() != null && !product.getStock_title().isEmpty()) {
            holder.stockText.setVisibility(View.VISIBLE);
            String str_stock = MainApp.getInstance().getResources().getString(R.string.strcln_stock_availability);
            holder.stockText.setText(Html.fromHtml(str_stock + " <b>" + product.getStock_title() + "</b>"));
        } else {
            holder.stockText.setVisibility(View.GONE);
        }
        if (product.getOrder_id() != null && !product.getOrder_id().isEmpty()) {
            holder.orderIdText.setVisibility(View.VISIBLE);
            holder.orderIdText.setText(Html.fromHtml(MainApp.getInstance().getResources().getString(R.string.strcln_order_id) + "<b>" + product.getOrder_id() + "</b>"));
        } else {
            holder.orderIdText.setVisibility(View.GONE);

        }
        // In wholesale mode the secondary price line shows the current price, hidden when that is
        // empty, and the main price is labelled as a total. Otherwise the secondary line always
        // shows the wholesale price and the main price uses the plain price label.
        if (wholesale) {
            if (product.getCurrent_price().isEmpty())
                holder.wholesalePriceText.setVisibility(View.GONE);
            else {
                holder.wholesalePriceText.setVisibility(View.VISIBLE);
                holder.wholesalePriceText.setText(Html.fromHtml(MainApp.getInstance().getResources().getString(R.string.current_price) + ": <b>" + product.getCurrent_price() + "</b>"));

            }
            holder.priceText.setText(Html.fromHtml(MainApp.getInstance().getResources().getString(R.string.strcln_total) + " <b>" + StringUtils.fromHtml(product.getPrice() + "</b>")));
        } else {
            holder.wholesalePriceText.setVisibility(View.VISIBLE);
            holder.wholesalePriceText.setText(Html.fromHtml(MainApp.getInstance().getResources().getString(R.string.strcln_wholesale_price) + " <b>" + product.getWholesale_price() + "</b>"));
            holder.priceText.setText(Html.fromHtml(MainApp.getInstance().getResources().getString(R.string.strcln_price) + " <b>" + StringUtils.fromHtml(product.getPrice() + "</b>")));

        }
        // The shop name appears only when a connection has showStoreName equal to 1 and the
        // product's shop name is non-null.
        if (MainApp.getInstance().getCurrentConnection() != null && MainApp.getInstance().getCurrentConnection().showStoreName == 1) {
            if (product.getShop_name() != null) {
                holder.shopNameText.setVisibility(View.VISIBLE);
                holder.shopNameText.setText(StringUtils.fromHtml(MainApp.getInstance().getResources().getString(R.string.str_shop) + ": <b>" + product.getShop_name() + "</b>"));
            } else holder.shopNameText.setVisibility(View.GONE);
        } else holder.shopNameText.setVisibility(View.GONE);
        // Without a current connection the image is hidden; images load only when showImages is 1.
        if (MainApp.getInstance().getCurrentConnection() != null && MainApp.getInstance().getCurrentConnection().showProductThumbs == 1) {
            holder.imageLayout.setVisibility(View.VISIBLE);
            loadImage(product.getProduct_image(), holder.image, holder.loadingSpinner);
        } else {
            holder.imageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the status code to a display string, then lets a non-empty status title replace it. The
     * code is read only when wholesale is true: "0" or "2" becomes the disabled string, "1" the
     * enabled string, and any other code passes through unchanged. Example: wholesale true, code
     * "2" and an empty title give the disabled string; code "1" with the title "Archived" gives
     * "Archived". Returns null when neither source applies.
     */
    private String getStatusText(ProductModel product) {
        String statusText = (product.getStatus_code() != null
                && !product.getStatus_code().isEmpty() && wholesale) ? product.getStatus_code() : null;
        if (statusText != null && (statusText.equals("2") || (statusText.equals("0"))))
            statusText = MainApp.getInstance().getResources().getString(R.string.str_disabled);
        else if (statusText != null && statusText.equals("1"))
            statusText = MainApp.getInstance().getResources().getString(R.string.str_enabled);

        if (product.getStatus_title() != null && !product.getStatus_title().isEmpty())
            statusText = product.getStatus_title();
        return statusText;
    }

    /**
     * A null URL shows the placeholder at once. Otherwise the spinner stays visible until loading
     * finishes, and the callback hides it whether or not an exception was passed.
     */
    private void loadImage(String imageUrl, final ImageView imageView, final ProgressBar spinner) {
        if (imageUrl == null) {
            spinner.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.ic_image_holder);
        } else {
            ButtonUtils.loadImage(MainApp.getInstance(), imageUrl, spinner, imageView, new FutureCallback<ImageView>() {
                @Override
                public void onCompleted(Exception e, ImageView result) {
                    spinner.setVisibility(View.GONE);
                }
            });

        }

    }

    /**
     * Empties the list in place and reports the removed range. Example: with 4 items, index 0 is
     * removed four times, then rows 0 to 3 are reported as removed.
     */
    public void clearProducts() {
        selectedPosition = RecyclerView.NO_POSITION;
        int size = products.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                // Removing index 0 each time works because the later items shift down, and the
                // size was read before the loop began.
                products.remove(0);
            }
            notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * Row shown for null entries; onBindViewHolder only switches its bar to indeterminate.
     */
    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Caches the views of a product row. bindProduct uses these fields without null checks, so
     * both product layouts must contain every id stored here.
     */
    private class ProductViewHolder extends RecyclerView.ViewHolder {
        View cardLayout;
        RelativeLayout imageLayout;
        ImageView image;
        ProgressBar loadingSpinner;
        TextView nameText, idText, priceText, qtyText;
        TextView shopNameText;
        TextView stockText;
        TextView statusText;
        TextView orderIdText;
        TextView wholesalePriceText;
        LinearLayout additionalFieldsLayout;

        ProductViewHolder(View v) {
            super(v);
            cardLayout = v.findViewById(R.id.card_item_layout);
            additionalFieldsLayout = v.findViewById(R.id.additional_fields_layout);
            imageLayout = v.findViewById(R.id.product_image_layout);
            image = v.findViewById(R.id.product_image);
            loadingSpinner = v.findViewById(R.id.loading_spinner);
            nameText = v.findViewById(R.id.product_name);
            shopNameText = v.findViewById(R.id.shop_name);
            TextView skuText = v.findViewById(R.id.product_sku);
            qtyText = v.findViewById(R.id.product_qty);
            idText = v.findViewById(R.id.product_id);
            priceText = v.findViewById(R.id.product_price);
            statusText = v.findViewById(R.id.product_status);
            TextView statusValueText = v.findViewById(R.id.product_status_value);
            stockText = v.findViewById(R.id.product_stock);
            orderIdText = v.findViewById(R.id.order_id);
            wholesalePriceText = v.findViewById(R.id.product_wholesale_price);

        }
    }
}
