/*
 * Shows orders in a swipeable RecyclerView list, drawing a progress row for each null entry and an
 * order row, in list or card layout, for every other entry. It keeps the list reference it is
 * given, so edits made to that list elsewhere appear after a notify call. One row at a time is
 * marked selected through selectedPosition, and a pending order id can take that selection while
 * rows are bound. A tap or selectFirstOrder opens that order's details, in the second pane on a
 * tablet or as a new fragment on a phone. A long tap passes the customer's email to the listener
 * fragment's presenter before its popup menu shows.
 */
package com.tordabex.orders.list;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.ParentActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.orders.OrderModel;
import com.tordabex.orders.OrderStatusDialog;
import com.tordabex.orders.details.OrderDetailsFragment;
import com.tordabex.ui.base.BaseFragment;
import com.tordabex.utils.DateUtils;
import com.tordabex.utils.SettingsHelper;
import com.tordabex.utils.StringUtils;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.ArrayList;
import java.util.List;

public class OrdersAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {
    /**
     * This is the same list the creator passed in. A null entry stands for a progress row, not an
     * order.
     */
    private List<OrderModel> orders;
    private Activity activity;
    private PopupMenu.OnMenuItemClickListener menuListener;
    /**
     * pendingOrderId is 0 when no order is waiting to be selected. selectedPosition is -1 when no
     * row is selected.
     */
    private int pendingOrderId, selectedPosition;
    /**
     * When true, order rows use the card layout instead of the plain row.
     */
    private boolean cardMode;

    public OrdersAdapter(Activity activity, List<OrderModel> orders, boolean cardMode) {
        this.selectedPosition = -1;
        this.pendingOrderId = 0;
        this.orders = orders;
        this.activity = activity;
        this.cardMode = cardMode;
    }

    @Override
    public int getItemCount() {
        return orders != null ? orders.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is an order row and type 0 is the progress row. onCreateViewHolder chooses the
        // layout from this value.
        return orders.get(position) != null ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // A progress row has no order to bind; its spinner is only started.
        if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        } else {
            final OrderModel order = orders.get(position);
            final OrderViewHolder holder1 = (OrderViewHolder) holder;
            bindOrder(holder1, order);

            holder1.changeStatusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new OrderStatusDialog(activity, activity, order).requestStatuses();
                }
            });

            // An id given through setPendingOrderId takes the selection as soon as its row is
            // bound, even if another row was selected. It stays pending until the user taps a row.
            if ((pendingOrderId > 0) && (order.getOrderId() == pendingOrderId)) {
                selectedPosition = position;
            }

            // Rows are recycled, so the selected state has to be set on every bind, not only when
            // it changes.
            holder1.itemLayout.setSelected(selectedPosition == position);

            holder1.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap ends any pending selection, so later binds no longer move the
                    // highlight back to the pending order.
                    pendingOrderId = 0;
                    // Both the old and the new position are redrawn, so moving from 2 to 5
                    // notifies 2 and 5. The notify calls only schedule rebinds, and those rebinds
                    // read selectedPosition after it is updated below.
                    if (selectedPosition != position) {
                        ((OrderViewHolder) holder).itemLayout.setSelected(true);
                        notifyItemChanged(selectedPosition);
                        notifyItemChanged(position);
                        selectedPosition = position;
                    }
                    int[] location = new int[2];
                    ((OrderViewHolder) holder).customerName.getLocationOnScreen(location);
                    DisplayMetrics metrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    openOrderDetails(order);
                }
            });

            // The long-tap menu is offered only in a one-pane activity, or in a two-pane activity
            // whose paneMode is 1.
            if (((activity instanceof TwoPaneActivity) && (((TwoPaneActivity) activity).paneMode == 1)) || activity instanceof OnePaneActivity) {
                if (menuListener != null) {
                    holder1.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // menuListener is cast to BaseFragment, so only a fragment can be set
                            // as the listener. Its presenter receives this customer's email
                            // through setSearchQuery before the menu opens.
                            PopupMenu popupMenu = new PopupMenu(activity, v);
                            ((BaseFragment) menuListener).getPresenter().setSearchQuery(order.getCustomerEmail());
                            popupMenu.setOnMenuItemClickListener(menuListener);
                            popupMenu.inflate(R.menu.menu_order_long_click);
                            popupMenu.show();

                            return true;
                        }
                    });
                }
            }

            // The row is handed to the swipe library's item manager so its open or closed state
            // follows the position, not the recycled view.
            mItemManger.bindView(holder1.itemView, position);
            holder1.itemView.setTag(order);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder notWatchedVH;
        // viewType comes from getItemViewType. Value 1 builds an order row; any other value builds
        // the progress row.
        if (viewType == 1) {
            View layout;
            if (cardMode) {
                layout = LayoutInflater.from(activity).inflate(R.layout.order_list_item_card, parent, false);
            } else {
                layout = LayoutInflater.from(activity).inflate(R.layout.order_list_item, parent, false);
            }
            notWatchedVH = new OrderViewHolder(layout);
        } else {
            View layout = LayoutInflater.from(activity).inflate(R.layout.progressbar_item, parent, false);
            notWatchedVH = new ProgressViewHolder(layout);
        }
        return notWatchedVH;
    }

    /**
     * Opens the selected order's details, choosing the first order when none is selected. This
     * happens only when the list is not empty, the selection lies inside it and no pending order
     * is waiting. For example, with 25 orders and selectedPosition -1 it selects 0 and opens
     * orders.get(0); with selectedPosition 30 it does nothing. No row is redrawn, so the highlight
     * appears on the next bind.
     */
    public void selectFirstOrder() {
        int size = orders.size();
        if ((size >= 1) && (size > selectedPosition) && (pendingOrderId == 0)) {
            if (selectedPosition == -1) {
                selectedPosition = 0;
            }
            openOrderDetails(orders.get(selectedPosition));
        }
    }

    /**
     * The order is highlighted when its row is next bound. Until a row is tapped, selectFirstOrder
     * does nothing.
     */
    public void setPendingOrderId(int orderId) {
        pendingOrderId = orderId;
    }

    /**
     * Points the adapter at a different list and redraws every row. Later changes to the old list
     * no longer reach the adapter.
     */
    public void setOrders(ArrayList<OrderModel> orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

    /**
     * Copies only the status code and status text from item into the first loaded order with the
     * same id, then redraws that row. Null progress rows are skipped, and an empty list returns at
     * once.
     */
    public void updateOrder(OrderModel item) {
        int length = orders.size();
        if (length < 1) {
            return;
        }
        for (int i = 0; i < length; i++) {
            OrderModel order = orders.get(i);
            if (order != null && order.getOrderId() == item.getOrderId()) {
                order.setStatus_code(item.getStatus_code());
                order.setOrd_status(item.getOrd_status());
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * In two-pane mode the activity must be a TwoPaneActivity, otherwise a OnePaneActivity. Any other
     * activity fails the cast.
     */
    private void openOrderDetails(OrderModel order) {
        if (MainApp.getInstance().isTwoPane()) {
            // When the current screen tag is "OrderCustomerDetails", the tap opens nothing.
            if ("OrderCustomerDetails".equals(((TwoPaneActivity) activity).getCurrentScreenTag())) {
                return;
            }
            // The screen code passed to openScreen differs when the dashboard fragment tag is
            // "customersFragment".
            int code = 11;
            if (ParentActivity.dashboardFragmentTag.equals("customersFragment"))
                code = 222;
            ((TwoPaneActivity) activity).openScreen(code, order);
        } else {
            // On a phone, a new details fragment is bound to this order and shown under the tag
            // "OrderDetailsFragment".
            OrderDetailsFragment fr = new OrderDetailsFragment();
            fr.bind(order);
            ((OnePaneActivity) activity).showFragment("OrderDetailsFragment", fr);
        }
    }

    private void bindOrder(OrderViewHolder holder, OrderModel order) {
        holder.customerName.setText(order.getCustomer());
        holder.ordStatus.setText(order.getOrd_status());
        // The status text takes its colour from the status code through SettingsHelper, with black
        // as the fallback.
        int color = SettingsHelper.getColor(order.getStatus_code(), Color.BLACK);
        holder.ordStatus.setTextColor(color);
        // The total and the labelled counts carry bold HTML tags around their values, so they are
        // rendered with fromHtml.
        holder.totalPaid.setText(StringUtils.fromHtml(order.getTotal_paid()));
        holder.dateAdd.setText(DateUtils.formatDate(order.getDate_add()));
        holder.productsCount.setText(StringUtils.fromHtml(activity.getResources().getString(R.string.strcln_products) + " <b>" + order.getCount_prods() + "</b>"));

        // The shop line appears only when a connection is set, its showStoreName is 1 and the
        // order has a shop name. Both branches set visibility, so a recycled row never keeps the
        // previous order's shop line; GONE also removes it from the layout.
        if (MainApp.getInstance().getCurrentConnection() != null
                && MainApp.getInstance().getCurrentConnection().showStoreName == 1 && order.getShop_name() != null) {
            holder.shopName.setVisibility(View.VISIBLE);
            holder.shopName.setText(StringUtils.fromHtml(activity.getResources().getString(R.string.str_shop) + ": <b>" + order.getShop_name() + "</b>"));
        } else {
            holder.shopName.setVisibility(View.GONE);
        }

        // With an order number, the line shows the number followed by the id in brackets; number
        // "A12" and id "345" give the label, bold A12, then (bold 345). Without a number, only the
        // id label and the id are shown.
        String orderId = order.getId_order();
        String orderTxt = activity.getResources().getString(R.string.strcln_order_id) + "<b>" + orderId + "</b>";
        if (order.getOrder_number() != null && (order.getOrder_number().length() > 0))
            orderTxt = activity.getResources().getString(R.string.str_order_number) + " <b>" + order.getOrder_number() + "</b> (<b>" + orderId + "</b>)";
        holder.orderIdText.setText(StringUtils.fromHtml(orderTxt));
    }

    /**
     * Empties the list in place by removing the front element once per entry, so a list shared
     * with the presenter is emptied too. It then reports one removed range; for 3 orders it
     * removes 3 items and notifies positions 0 to 2. The selection is cleared even when the list
     * is already empty.
     */
    public void clearOrders() {
        selectedPosition = -1;
        int length = orders.size();
        if (length > 0) {
            for (int i = 0; i < length; i++)
                orders.remove(0);
            notifyItemRangeRemoved(0, length);
        }
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        // Every row uses the same SwipeLayout id, which the swipe library looks up in each item
        // view.
        return R.id.swipe;
    }

    public void setMenuListener(PopupMenu.OnMenuItemClickListener menuListener) {
        this.menuListener = menuListener;
    }

    /**
     * Both the card layout and the plain layout are wrapped by this holder, so each is searched
     * with the same view ids.
     */
    public class OrderViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout itemLayout;
        ImageButton changeStatusButton;
        TextView customerName, totalPaid, ordStatus, dateAdd, productsCount, orderIdText, shopName;

        public OrderViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            itemLayout = (LinearLayout) itemLayoutView.findViewById(R.id.card_item_layout);
            SwipeLayout swipeLayout = (SwipeLayout) itemLayoutView.findViewById(R.id.swipe);
            changeStatusButton = (ImageButton) itemLayoutView.findViewById(R.id.change_status);
            customerName = (TextView) itemLayoutView.findViewById(R.id.customer_name);
            totalPaid = (TextView) itemLayoutView.findViewById(R.id.total_paid);
            ordStatus = (TextView) itemLayoutView.findViewById(R.id.ord_status);
            dateAdd = (TextView) itemLayoutView.findViewById(R.id.date_add);
            productsCount = (TextView) itemLayoutView.findViewById(R.id.count_prods);
            orderIdText = (TextView) itemLayoutView.findViewById(R.id.id_order);
            shopName = (TextView) itemLayoutView.findViewById(R.id.shop_name);
            // The customer name is hidden in every holder built while the dashboard fragment tag
            // is "customersFragment". The check runs once per holder, not on each bind.
            if (ParentActivity.dashboardFragmentTag.equals("customersFragment")) {
                customerName.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the row drawn for a null entry, which the presenter appends at the end of the list
     * while the next page loads.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }
}
