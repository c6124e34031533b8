package com.tordabex.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tordabex.pickup.ProductListAdapter;
import com.tordabex.products.ProductModel;

import java.util.List;

/**
 * Applies a scanned code to the pickup list and updates the matching rows.
 */
public class ProductHighlighter {

    /**
     * Assumes the row at position is laid out and holds a ProductViewHolder. A quantity of "0" greys
     * the row, hides its button and lets the adapter check whether all items are taken. Any other
     * quantity only highlights the row.
     */
    private static void highlightProductRow(RecyclerView recyclerView, List<ProductModel> items, ProductModel item, int position, int totalItems, ProductListAdapter.PickupCallback pickupCallback) {
        RecyclerView.ViewHolder vh = recyclerView.findViewHolderForLayoutPosition(position);
        ProductListAdapter.ProductViewHolder pvh = (ProductListAdapter.ProductViewHolder) vh;
        pvh.getLeftToFindValue().setText(item.getQtyTake());
        if ("0".equals(item.getQtyTake())) { // if(that item is fully taken)
            ProductListAdapter.setPickedUp(pvh, true);
            pvh.editQtyContainer.setVisibility(View.GONE); // hide the row's action button
            ProductListAdapter.allItemsTaken(items, pickupCallback);
        } else {
            ProductListAdapter.highlightItem(recyclerView, totalItems, position);
        }
    }

    public static void processScannedCode(RecyclerView recyclerView, final List<ProductModel> items, String code, int qty, ProductListAdapter.PickupCallback pickupCallback) {
        final int totalItems = items.size();
        // Every item that matches is reduced, not just the first. A code shared by two products
        // takes qty from both.
        for (int i = 0; i < totalItems; i++) {
            ProductModel item = items.get(i);
            if (code.equals(item.getSku())
                    || code.equals(item.getModel())
                    || code.equals(item.getEan13())
                    || code.equals(item.getEan())
                    || code.equals(item.getUpc())
                    || code.equals(item.getIsbn())) {

                item.reduceQtyTake(qty);
                final int position = i;
                final ProductModel scannedItem = item;
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();

                // Only a completely visible row is updated at once. A partly visible row also goes
                // through the scroll path.
                if (llm.findFirstCompletelyVisibleItemPosition() <= i && llm.findLastCompletelyVisibleItemPosition() >= i) {
                    // case when product item is visible on the screen
                    highlightProductRow(recyclerView, items, item, i, totalItems, pickupCallback);
                } else {
                    // scroll to item first
                    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

                        private int position;
                        private ProductModel scannedItem;

                        RecyclerView.OnScrollListener setParams(int position, ProductModel scannedItem) {
                            this.position = position;
                            this.scannedItem = scannedItem;
                            return this;
                        }

                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            if (recyclerView.findViewHolderForLayoutPosition(position) == null) {
                                return; // row not laid out yet, wait for a later scroll event
                            }
                            highlightProductRow(recyclerView, items, scannedItem, position, totalItems, pickupCallback);
                            // The listener removes itself after the first onScrolled call that finds
                            // the row laid out, so the row is updated once per scan.
                            recyclerView.removeOnScrollListener(this);
                        }
                    }.setParams(position, scannedItem);

                    recyclerView.addOnScrollListener(scrollListener);
                    recyclerView.smoothScrollToPosition(position);
                }
            }
        }
    }

}
