/*
 * Shows a paged customer list in a RecyclerView: a null entry in the shared list is drawn as a
 * loading spinner row, and every other entry is drawn as a customer card. Tapping a card marks it
 * selected, redraws the row that was selected before, and opens the customer's details. A two-pane
 * host opens them as a screen, and a one-pane host shows them as a details fragment. Selection is
 * kept as a position plus an optional customer id. The id is set from outside and wins over the
 * position when its row is bound. It also keeps selectFirstIfNone from opening anything until a
 * tap clears it.
 */
package com.tordabex.customers.list;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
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
import com.tordabex.customers.details.CustomerDetailsFragment;
import com.tordabex.utils.DateUtils;
import com.tordabex.utils.StringUtils;
import com.tordabex.widgets.SwipeDetector;

import java.util.List;

class CustomerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    /**
     * The caller keeps filling this same list instance and the adapter only reads it, so the
     * caller must send the matching notify call after each change.
     */
    private List<CustomerModel> customers;
    /**
     * -1 means no row has been selected yet.
     */
    private int selectedPosition = -1;
    /**
     * 0 means no pending id; a positive id makes the row holding that customer the selection when
     * it is bound.
     */
    private int selectedCustomerId = 0;

    CustomerListAdapter(Activity activity, List<CustomerModel> customers) {
        this.activity = activity;
        this.customers = customers;
    }

    @Override
    public int getItemCount() {
        return customers != null ? customers.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a customer card and type 0 the spinner row for a null placeholder;
        // onCreateViewHolder picks its layout by these same numbers.
        return customers.get(position) != null ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        } else {
            final CustomerModel customer = customers.get(position);
            final CustomerViewHolder viewHolder = (CustomerViewHolder) holder;
            bindCustomer(viewHolder, customer);

            // A fresh detector for each bind lets the click handler below tell a swipe on this
            // card from a tap.
            final SwipeDetector swipeDetector = new SwipeDetector();
            viewHolder.itemLayout.setOnTouchListener(swipeDetector);

            // A pending id moves the selection to whatever position now holds that customer, e.g.
            // id 42 bound at position 7 makes 7 the selected position.
            if (selectedCustomerId > 0 && customer.getCustomerId() == selectedCustomerId) {
                selectedPosition = position;
            }

            boolean isSelected = selectedPosition == position;
            viewHolder.itemLayout.setSelected(isSelected);

            // The listener captures this bind's position and customer, so a recycled view acts on
            // the row it was last bound to.
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (swipeDetector.hasDirection()) {
                        return;
                    }
                    // A tap replaces any pending id, so later binds stop steering the selection.
                    selectedCustomerId = 0;
                    if (selectedPosition != position) {
                        ((CustomerViewHolder) holder).itemLayout.setSelected(true);
                        // The old row's rebind runs later, after selectedPosition has moved on, so
                        // that row then draws as unselected.
                        notifyItemChanged(selectedPosition);
                        selectedPosition = position;
                    }
                    final int[] coordinatesOfView = new int[2];
                    ((CustomerViewHolder) holder).nameView.getLocationOnScreen(coordinatesOfView);
                    if (customer != null) {
                        openCustomer(customer);
                    }
                }
            });
            viewHolder.itemView.setTag(customer);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 1) {
            View view = LayoutInflater.from(activity).inflate(R.layout.customer_list_item, parent, false);
            holder = new CustomerViewHolder(view);
        } else {
            View view = LayoutInflater.from(activity).inflate(R.layout.progressbar_item, parent, false);
            holder = new ProgressViewHolder(view);
        }
        return holder;
    }

    /**
     * Each labelled value is a resource label followed by the value wrapped in <b> tags, passed
     * through StringUtils.fromHtml before it is set on its view.
     */
    void bindCustomer(CustomerViewHolder viewHolder, CustomerModel customer) {
        final String cFormat_customerId = MainApp.getInstance().getResources().getString(R.string.strcln_customer_id);
        final String cFormat_registered = MainApp.getInstance().getResources().getString(R.string.strcln_registered);
        final String cFormat_orders = MainApp.getInstance().getResources().getString(R.string.strcln_orders);

        String str;
        str = cFormat_customerId + "<b>" + customer.getId_customer() + "</b>";
        Spanned result = StringUtils.fromHtml(str);
        viewHolder.idView.setText(result);
        viewHolder.nameView.setText(customer.getName());
        viewHolder.emailView.setText(customer.getEmail());

        str = cFormat_registered + " <b>" + DateUtils.formatDate(customer.getDate_add()) + "</b>";
        Spanned date = StringUtils.fromHtml(str);
        viewHolder.dateView.setText(date);

        viewHolder.ordersView.setText(customer.getTotal_orders());
        str = cFormat_orders + "<b>" + customer.getTotal_orders() + "</b>";
        Spanned orders = StringUtils.fromHtml(str);
        viewHolder.ordersView.setText(orders);

        // An id of "-1" marks a customer with no account: the id line is hidden, the
        // not-registered label shows, and the date is labelled as the first order date instead of
        // the registration date.
        if (customer.getId_customer().equals("-1")) {
            viewHolder.notRegisteredView.setVisibility(View.VISIBLE);
            viewHolder.idView.setVisibility(View.GONE);
            str = MainApp.getInstance().getResources().getString(R.string.first_order_date) + " <b>"
                    + DateUtils.formatDate(customer.getDate_add()) + "</b>";
            date = StringUtils.fromHtml(str);
            viewHolder.dateView.setText(date);
        } else {
            viewHolder.notRegisteredView.setVisibility(View.GONE);
            viewHolder.idView.setVisibility(View.VISIBLE);
            viewHolder.itemLayout.setBackgroundResource(R.color.white);
            str = cFormat_registered + " <b>" + DateUtils.formatDate(customer.getDate_add()) + "</b>";
            date = StringUtils.fromHtml(str);
            viewHolder.dateView.setText(date);
        }
    }

    /**
     * Opens the selected customer, picking row 0 when none is selected, but only while no pending
     * id is set and the list is longer than selectedPosition. E.g. with 10 rows and
     * selectedPosition -1, row 0 opens; with selectedPosition 3, row 3 opens again.
     */
    public void selectFirstIfNone() {
        if (customers.size() > 0 && customers.size() > selectedPosition) {
            if (selectedCustomerId == 0) {
                if (selectedPosition == -1) {
                    selectedPosition = 0;
                }
                openCustomer(customers.get(selectedPosition));
            }
        }
    }

    /**
     * The next bind of that customer's row makes it the selection; 0 clears the pending id.
     */
    public void setSelectedCustomerId(int customerId) {
        selectedCustomerId = customerId;
    }

    private void openCustomer(CustomerModel customer) {
        // Two-pane mode expects a TwoPaneActivity, otherwise a OnePaneActivity. Any other host makes
        // the cast fail.
        if (MainApp.getInstance().isTwoPane()) {
            ((TwoPaneActivity) activity).openScreen(22, customer);
        } else {
            // Each open builds a new details fragment bound to the tapped model.
            CustomerDetailsFragment fragment = new CustomerDetailsFragment();
            fragment.bind(customer);
            ((OnePaneActivity) activity).showFragment("CustomerDetailsFrahment", fragment);
        }
    }

    /**
     * Child views are looked up once, when the holder is created, and reused on every rebind.
     */
    public class CustomerViewHolder extends RecyclerView.ViewHolder {

        TextView idView;
        TextView nameView;
        TextView emailView;
        TextView dateView;
        TextView ordersView;
        LinearLayout itemLayout;
        View notRegisteredView;

        public CustomerViewHolder(View itemView) {
            super(itemView);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.card_item_layout);
            idView = (TextView) itemView.findViewById(R.id.id_customer);
            nameView = (TextView) itemView.findViewById(R.id.customer_name);
            emailView = (TextView) itemView.findViewById(R.id.email);
            dateView = (TextView) itemView.findViewById(R.id.date_add);
            ordersView = (TextView) itemView.findViewById(R.id.total_orders);
            notRegisteredView = itemView.findViewById(R.id.txt_not_registered);
        }
    }

    /**
     * Holds the spinner that stands in for a page still loading.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }
}
