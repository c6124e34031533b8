/*
 * Shows products to pick up as cards in a RecyclerView. It holds the activity and a list of
 * ProductModel, which subclasses such as PickupAdapter also use. Binding tags each card's view
 * with its model and fills in the name, remaining quantity, reference, warehouse and an optional
 * thumbnail; a card whose remaining quantity is "0" is colored as picked up. Static helpers color
 * or blink a holder's details area, highlight one visible row, and test whether every item is
 * fully taken, where "taken" means getQtyTake equals the string "0".
 */
package com.tordabex.pickup;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.utils.ButtonUtils;
import com.tordabex.utils.StringUtils;
import com.tordabex.products.ProductModel;

import java.util.ArrayList;
import java.util.List;

public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ProductViewHolder> {

    /**
     * Package-private and shared with PickupAdapter, which uses it for the keyboard, toasts and
     * fragment lookup.
     */
    Activity activity;
    ArrayList<ProductModel> items;

    public ProductListAdapter(Activity activity, ArrayList<ProductModel> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Copies into the existing list instead of replacing it, so anything else holding that list
     * sees the new contents. The change notice covers the new list's size.
     */
    public void setItems(ArrayList<ProductModel> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyItemRangeChanged(0, items.size());
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(R.layout.products_list_pickup_card, parent, false);
        ProductViewHolder productViewHolder = new ProductViewHolder(v);
        return productViewHolder;
    }

    @Override
    public void onBindViewHolder(final ProductViewHolder holder, int position) {
        ProductModel itemAtPosition = items.get(position);
        // The tag is how click handlers and highlightItem find a row's model later.
        holder.itemView.setTag(itemAtPosition);

        bindItem(holder, itemAtPosition);
    }

    public ArrayList<ProductModel> getItems() {
        return items;
    }

    public void addItems(ArrayList<ProductModel> data) {
        // Replaces the backing list with data itself, without copying it. The whole list is
        // announced as changed.
        items = data;
        notifyDataSetChanged();
    }

    public void clearItems() {
        // Removing index 0 size times empties the list in place, and one range removal then covers
        // all size rows.
        int size = items.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                items.remove(0);
            }
            notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * With silent false the picked-up color is set at once; with silent true it is blinked through
     * flashBackground instead.
     */
    public static void setPickedUp(ProductViewHolder holder, boolean silent) {
        if (!silent) {
            holder.detailsContainer.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.order_item_picked_up_completely));
        } else {
            flashBackground(holder.detailsContainer, R.color.order_item_picked_up_completely);
        }
    }

    private static void flashBackground(final View container, final int colorId) {
        // Each run sets its color and posts a fresh runnable, 400 ms later, with the other color
        // and the carried count. Tracing from count 0: runs one to five set highlight,
        // transparent, highlight, transparent, highlight. The sixth run sees count 5, which is
        // above 4, and stops. The blink therefore ends on the highlight color, with the last
        // change about 2 seconds after the call.
        class BlinkRunnable implements Runnable {
            private int count = 0;
            private View view;
            private int color;

            BlinkRunnable(View view, int color) {
                this.view = view;
                this.color = color;
            }

            @Override
            public void run() {
                // This is a post-increment, so the test uses the old count: counts 0 to 4 run and
                // 5 stops.
                if (count++ > 4) {
                    return;
                }

                view.setBackgroundColor(ContextCompat.getColor(view.getContext(), color));
                // alternate between the highlight color and transparent
                view.postDelayed(new BlinkRunnable(view, color == R.color.transparent ? colorId : R.color.transparent, count), 400L);
            }

            private BlinkRunnable(View view, int color, int count) {
                this.view = view;
                this.color = color;
                this.count = count;
            }
        }
        container.postDelayed(new BlinkRunnable(container, colorId), 400L);
    }

    /**
     * An empty or null reference hides both its title and its value. An empty warehouse hides its
     * whole container.
     */
    private static void setReferenceAndWarehouse(ProductViewHolder holder, String reference, String warehouse) {
        if (!TextUtils.isEmpty(reference)) {
            holder.referenceValue.setText(reference);
            holder.referenceTitle.setVisibility(View.VISIBLE);
            holder.referenceValue.setVisibility(View.VISIBLE);
        } else {
            holder.referenceTitle.setVisibility(View.GONE);
            holder.referenceValue.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(warehouse)) {
            holder.warehouseContainer.setVisibility(View.VISIBLE);
            holder.warehouseName.setText(warehouse);
        } else {
            holder.warehouseContainer.setVisibility(View.GONE);
        }
    }

    private void bindItem(final ProductViewHolder holder, final ProductModel itemAtPosition) {
        holder.productName.setText(StringUtils.fromHtml(itemAtPosition.getProduct_name()));

        holder.getLeftToFindValue().setText(itemAtPosition.getQtyTake());
        setReferenceAndWarehouse(holder, itemAtPosition.getSku(), itemAtPosition.getWarehouseName());

        // Thumbnails appear only when the current connection's showProductThumbs is exactly 1.
        if(MainApp.getInstance().getCurrentConnection().showProductThumbs == 1) {
            holder.productImageLayout.setVisibility(View.VISIBLE);
            if(TextUtils.isEmpty(itemAtPosition.getProduct_image())) {
                holder.progressBar.setVisibility(View.GONE);
                holder.productImage.setImageResource(R.drawable.ic_image_holder);
            } else {
                // The callback ignores the exception, so it hides the progress bar whether the
                // load succeeded or failed.
                ButtonUtils.loadImage(activity, itemAtPosition.getProduct_image(), holder.progressBar, holder.productImage,
                        new FutureCallback<ImageView>() {
                            @Override
                            public void onCompleted(Exception e, ImageView result) {
                                holder.progressBar.setVisibility(View.GONE);
                            }
                        });
            }
        } else {
            holder.productImageLayout.setVisibility(View.GONE);
        }

        // Both branches set the background because holders are recycled; without the transparent
        // reset, a card could keep the picked-up color of a previous item. Only the taken branch
        // hides the quantity editor.
        if ("0".equals(itemAtPosition.getQtyTake())) {
            setPickedUp(holder, false);
            holder.editQtyContainer.setVisibility(View.GONE);
        } else {
            holder.detailsContainer.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.transparent));
        }
    }

    /**
     * Resets to transparent each laid-out row among the first totalItems that isn't fully taken,
     * and the target row in any case. It then blinks the target with the partly-picked color.
     * Positions with no holder are skipped, and fully taken rows keep their picked-up color.
     */
    public static void highlightItem(RecyclerView list, int totalItems, int position) {
        ProductViewHolder target = ((ProductViewHolder) list.findViewHolderForLayoutPosition(position));

        for (int i = 0; i < totalItems; i++) {
            ProductViewHolder vh = ((ProductViewHolder) list.findViewHolderForLayoutPosition(i));
            if (vh == null) continue;

            if (i != position) {
                ProductModel model = (ProductModel) vh.itemView.getTag();

                if (!("0".equals(model.getQtyTake()))) {
                    vh.detailsContainer.setBackgroundColor(ContextCompat.getColor(list.getContext(), R.color.transparent));
                }
            } else {
                vh.detailsContainer.setBackgroundColor(ContextCompat.getColor(list.getContext(), R.color.transparent));
            }
        }

        flashBackground(target.detailsContainer, R.color.order_item_picked_up_partly);
    }

    /**
     * Non-static, so each holder belongs to an adapter instance. The private constructor means
     * holders come only from onCreateViewHolder, which looks up each view once per inflated card.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder {
        View cardLayout;
        View productImageLayout;
        View detailsContainer;
        ImageView productImage;
        ProgressBar progressBar;
        TextView productName;
        View warehouseContainer;
        TextView warehouseName;
        TextView referenceValue;
        TextView leftToFindValue;
        /**
         * Public, unlike its siblings, so code outside the package can show or hide the quantity
         * editor.
         */
        public View editQtyContainer;
        EditText qtyTakenInput;
        Button qtyTakenApplyButton;
        TextView referenceTitle;

        public TextView getLeftToFindValue() {
            return leftToFindValue;
        }

        private ProductViewHolder(View itemView) {
            super(itemView);
            cardLayout = itemView.findViewById(R.id.card_item_layout);
            productImageLayout = itemView.findViewById(R.id.product_image_layout);
            detailsContainer = itemView.findViewById(R.id.product_details_container);
            productImage = itemView.findViewById(R.id.product_image);
            progressBar = itemView.findViewById(R.id.progress_bar);

            warehouseContainer = itemView.findViewById(R.id.warehouse_container);
            warehouseName = itemView.findViewById(R.id.warehouse_name);
            productName = itemView.findViewById(R.id.product_name);
            referenceValue = itemView.findViewById(R.id.reference_value);
            leftToFindValue = itemView.findViewById(R.id.left_to_find_value);

            editQtyContainer = itemView.findViewById(R.id.edit_qty_taken_container);
            qtyTakenInput = itemView.findViewById(R.id.qty_taken_value);
            qtyTakenApplyButton = itemView.findViewById(R.id.qty_taken_apply_btn);
            referenceTitle = itemView.findViewById(R.id.reference_title);
            TextView warehouseTitle = itemView.findViewById(R.id.from_warehouse_title);
        }
    }

    public static boolean allItemsTaken(List<ProductModel> items) {
        return allItemsTaken(items, null);
    }

    /**
     * Returns false at the first item whose remaining quantity isn't "0", and an empty list
     * returns true. The callback runs only on a true result, and the one-argument form passes null
     * so no callback runs.
     */
    public static boolean allItemsTaken(List<ProductModel> items, PickupCallback callback) {
        for (ProductModel item : items) {
            if (!"0".equals(item.getQtyTake())) {
                return false;
            }
        }

        if (callback != null) {
            callback.onAllItemsTaken();
        }

        return true;
    }

    /**
     * Receives the notice from allItemsTaken when every item is fully taken.
     */
    public interface PickupCallback {
        void onAllItemsTaken();
    }
}
