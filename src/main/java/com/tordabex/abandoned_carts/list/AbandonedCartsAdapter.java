/*
 * Binds the shared list of abandoned carts to swipeable cards plus a loading row, and opens a
 * cart's details when its card is tapped. A null entry becomes a progress row and any other entry
 * a cart card, chosen by getItemViewType and built in onCreateViewHolder. The selected position is
 * kept across binds so the chosen card stays highlighted, and selectFirstCart lets the fragment
 * reopen it. Details open in the second pane in two-pane mode, or as a new fragment otherwise.
 */
package com.tordabex.abandoned_carts.list;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.abandoned_carts.AbandonedCartModel;
import com.tordabex.abandoned_carts.details.AbandonedCartDetailsFragment;
import com.tordabex.utils.DateUtils;
import com.tordabex.utils.StringUtils;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.ArrayList;
import java.util.List;

class AbandonedCartsAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {

    /**
     * Shared with the presenter by reference. The presenter adds and removes entries, then tells
     * the fragment to notify this adapter.
     */
    private List<AbandonedCartModel> carts;
    private Activity activity;
    /**
     * Index of the highlighted card, or -1 before any card is chosen.
     */
    private int selectedPosition = -1;

	/*
     * Constructor
	 */

    AbandonedCartsAdapter(Activity activity, ArrayList<AbandonedCartModel> carts) {
        this.carts = carts;
        this.activity = activity;
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        private ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    @Override
    public int getItemCount() {
        return carts != null ? carts.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // 1 is a cart card and 0 is the progress row for the null placeholder added while a page
        // loads. onCreateViewHolder uses the same values.
        return (carts.get(position) != null) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            return;
        }

        final AbandonedCartModel cart = carts.get(position);
        final CartItemViewHolder recordHolder = (CartItemViewHolder) holder;

        bindCart(recordHolder, cart);
        // The highlight is set from selectedPosition on every bind, so recycled views do not keep
        // a stale selection.
        recordHolder.cardLayout.setSelected(selectedPosition == position);

        recordHolder.cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Example: with card 2 selected, tapping card 5 redraws rows 2 and 5 so only 5
                // shows as selected. Tapping the selected card skips this but still opens its
                // details again.
                if (selectedPosition != position) {
                    recordHolder.cardLayout.setSelected(true);
                    //refresh viewholder of prev selected item
                    notifyItemChanged(selectedPosition);
                    //refresh current viewholder
                    notifyItemChanged(position);
                    selectedPosition = position;
                }

                int[] location = new int[2];
                recordHolder.customerName.getLocationOnScreen(location);

                openCartDetails(cart);
            }
        });

        // Lets the swipe library's item manager track the open or closed state of this row's swipe
        // layout by position.
        this.mItemManger.bindView(recordHolder.itemView, position);
        holder.itemView.setTag(cart);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View v;
        // 1 matches a cart in getItemViewType; any other value gets the progress row.
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_list_item, parent, false);
            viewHolder = new CartItemViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_item, parent, false);
            viewHolder = new ProgressViewHolder(v);
        }

        return viewHolder;
    }

    /**
     * Fills a card from one cart. The store name line appears only when the current connection's
     * showStoreName is 1, so a current connection must be set.
     */
    private void bindCart(CartItemViewHolder holder, AbandonedCartModel cart) {

        holder.customerName.setText(cart.getCustomer());

        // Carts have no status, so the status field of the shared item layout is hidden.
        holder.statusView.setVisibility(View.GONE);

        holder.totalPaid.setText(cart.getCart_total());
        holder.dateAdded.setText(DateUtils.formatDate(cart.getDate_add()));
        // Label and count are joined as HTML so the count shows in bold.
        holder.productCount.setText(StringUtils.fromHtml(MainApp.getInstance().getResources().getString(R.string.strcln_products) + " <b>" + cart.getCart_count_products() + "</b>"));

		/*SHOPS*/
        if (MainApp.getInstance().getCurrentConnection().showStoreName == 1) {
            holder.shopName.setVisibility(View.VISIBLE);
            holder.shopName.setText(StringUtils.fromHtml(MainApp.getInstance().getResources().getString(R.string.str_shop) + ": <b>" + cart.getShop_name() + "</b>"));
        } else {
            holder.shopName.setVisibility(View.GONE);
        }

		/*CART REFERENCE*/
        String order_id = cart.getId_cart();
        String string = MainApp.getInstance().getResources().getString(R.string.strcln_cart_id) + "<b>" + order_id + "</b>";
        holder.cartId.setText(StringUtils.fromHtml(string));
    }

    public void selectFirstCart() {
        // Opens the stored selection, or the first cart when none is chosen. Nothing happens on an
        // empty list or when the selection is at or past the end, e.g. selection 3 with 2 carts.
        if (carts.size() > 0 && carts.size() > selectedPosition) {
            if (selectedPosition == -1) {
                selectedPosition = 0;
            }

            openCartDetails(carts.get(selectedPosition));
        }
    }

    private void openCartDetails(AbandonedCartModel cart) {
        // The activity must be a TwoPaneActivity in two-pane mode and a OnePaneActivity otherwise, or
        // the cast fails.
        if (MainApp.getInstance().isTwoPane()) {
            ((TwoPaneActivity) activity).openScreen(44, cart);
        } else {
            AbandonedCartDetailsFragment cartDetailFragment = new AbandonedCartDetailsFragment();
            cartDetailFragment.bind(cart);
            ((OnePaneActivity) activity).showFragment("abandonedOrderDetailFragment", cartDetailFragment);
        }
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        // The id of the swipe layout in each card, which the swipe library looks up for every row.
        return R.id.swipe;
    }

    /**
     * Holds the card views; swiping is turned off on each card.
     */
    private class CartItemViewHolder extends RecyclerView.ViewHolder {

        LinearLayout cardLayout;
        SwipeLayout swipeLayout;
        TextView customerName;
        TextView totalPaid;
        TextView statusView;
        TextView dateAdded;
        TextView productCount;
        TextView cartId;
        TextView shopName;

        CartItemViewHolder(View v) {
            super(v);

            cardLayout = (LinearLayout) v.findViewById(R.id.card_item_layout);
            swipeLayout = (SwipeLayout) v.findViewById(R.id.swipe);
            swipeLayout.setSwipeEnabled(false);

            customerName = (TextView) v.findViewById(R.id.customer_name);
            totalPaid = (TextView) v.findViewById(R.id.total_paid);
            statusView = (TextView) v.findViewById(R.id.ord_status);
            dateAdded = (TextView) v.findViewById(R.id.date_add);
            productCount = (TextView) v.findViewById(R.id.count_prods);
            cartId = (TextView) v.findViewById(R.id.id_order);
            shopName = (TextView) v.findViewById(R.id.shop_name);
        }
    }
}
