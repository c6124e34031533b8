/*
 * Hosts the orders list screen. onViewCreated builds the RecyclerView, the OrdersPresenter and the
 * adapter, and gives the adapter the presenter's orders list so both work on one list object. The
 * presenter changes that list and calls back through the OrdersView methods here, which turn into
 * adapter notifications or header text. Toolbar items and the long-tap popup on a row send user
 * actions back to the presenter. Showing the fragment again starts a first load if needed and, on
 * a tablet, reopens an order's details.
 */
package com.tordabex.orders.list;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.ModuleUpdateChecker;
import com.tordabex.OnePaneActivity;
import com.tordabex.ParentActivity;
import com.tordabex.events.ConnectionData;
import com.tordabex.orders.OrderModel;
import com.tordabex.orders.details.OrderDetailsFragment;
import com.tordabex.ui.OrderCallback;
import com.tordabex.ui.base.BaseFragment;
import com.tordabex.utils.StringUtils;
import android.support.v7.widget.DividerItemDecoration;
import com.daimajia.swipe.util.Attributes;

public class OrdersFragment extends BaseFragment implements OrdersView, PopupMenu.OnMenuItemClickListener,
        OrderCallback {

    /**
     * Created in onViewCreated. Callbacks such as onItemAdded and refreshList assume it already
     * exists.
     */
    private OrdersAdapter adapter;
    /**
     * Found in onCreateView and filled in by presenter callbacks.
     */
    private TextView connectionName, totalsSum, cartsCount;

    public OrdersFragment() {
    }

    @Override
    public void setSearchQuery(String query) {
        // The search view is expanded before its query is set and submitted, and then it loses
        // focus.
        searchView.setIconified(false);
        searchView.setQuery(query, true);
        searchView.clearFocus();
    }

    @Override
    public void setConnectionName(String name) {
        connectionName.setText(name);
    }

    @Override
    public void setOrdersCount(String count) {
        cartsCount.setText(count);
    }

    @Override
    public void onItemAdded() {
        // Called after the presenter appended an entry, so the new row is at the last index; with
        // 26 entries it notifies position 25.
        adapter.notifyItemInserted(((OrdersPresenter) presenter).getOrders().size() - 1);
    }

    @Override
    public void reloadIfNotEmpty() {
        // Does nothing before the adapter is built or while the list is empty.
        if (adapter == null || adapter.getItemCount() <= 0) return;
        adapter.selectFirstOrder();
    }

    @Override
    public void notifyItemRemoved() {
        // Called after the last entry was taken off, so the removed position equals the new size;
        // a list that went from 26 to 25 entries notifies position 25.
        adapter.notifyItemRemoved(((OrdersPresenter) presenter).getOrders().size());
    }

    @Override
    public void hideRefreshing() {
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The toolbar's own menu is cleared and refilled instead of the menu passed in, so
        // repeated calls don't add items twice.
        Menu menu1 = toolbar.getMenu();
        menu1.clear();
        inflater.inflate(R.menu.top_menu, menu1);

        filterItem = menu1.findItem(R.id.action_filter);
        if (filterItem != null) filterItem.setVisible(true);

        MenuItem mActionItem = menu1.findItem(R.id.action_ordered_products);
        if (mActionItem != null) mActionItem.setVisible(false);

        mActionItem = menu1.findItem(R.id.action_sorting);
        if (mActionItem != null) mActionItem.setVisible(true);

        //search
        mActionItem = menu1.findItem(R.id.action_search);
        if (mActionItem != null) {
            mActionItem.setVisible(true);
            SearchView sv = (SearchView) mActionItem.getActionView();
            if (sv != null) {
                // The hint and text size are set on the search view's inner text field, found by
                // the support library id search_src_text.
                AutoCompleteTextView txtSearch = ((AutoCompleteTextView) sv.findViewById(R.id.search_src_text));
                if (txtSearch != null) {
                    txtSearch.setHint(R.string.hnt_order_search_value);
                    txtSearch.setTextSize(15);
                }
            }

        }
        mActionItem = menu1.findItem(R.id.action_scan_barcode);
        if (mActionItem != null) mActionItem.setVisible(false);

        // Filter, refresh and sorting are passed to the presenter. Returning false leaves any
        // other item unhandled here.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_filter:
                        presenter.openFilter();
                        return true;
                    case R.id.action_refresh:
                        presenter.refresh();
                        return true;
                    case R.id.action_sorting:
                        presenter.openSorting();
                        return true;
                    default:
                        return false;
                }
            }
        });

        // The base class receives the toolbar's menu, not the one passed in.
        super.onCreateOptionsMenu(menu1, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_orders_abandoned, container, false);
        connectionName = (TextView) rootView.findViewById(R.id.connection_name);
        totalsSum = (TextView) rootView.findViewById(R.id.tvAbandonedCartsTotalsSum);
        cartsCount = (TextView) rootView.findViewById(R.id.tvAbandonedCartsCount);
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the screen becomes visible it loads once if nothing is loaded yet. It warns
        // when the status filter is "-1", which the presenter's load treats as nothing to request.
        if (!hidden) {
            ((ParentActivity) getActivity()).drawerMenu.setCheckedItem(R.id.item_orders);
            if (!presenter.isLoaded()) {
                presenter.load();
            }
            presenter.onShown();

            // On a tablet, showing the list again reopens the details of the selected order, or of
            // the first order when none is selected.
            if (MainApp.getInstance().isTwoPane())
                adapter.selectFirstOrder();

            // Without a current connection, the status filter below cannot be checked.
            if (MainApp.getInstance().getCurrentConnection() == null) {
                return;
            }
            if (MainApp.getInstance().getCurrentConnection().orderStatuses.equals("-1")) {
                showMessage(MainApp.getInstance().getString(R.string.choose_some_criteria_in_filter));
            }
        }
    }

    /**
     * Every popup choice starts a search. The adapter passed the customer's email to the
     * presenter's setSearchQuery just before showing the popup.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        ((OrdersPresenter) presenter).searchOrders();
        return true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The presenter is created first because the adapter below takes its orders list.
        presenter = new OrdersPresenter(this);

        recyclerView.setHasFixedSize(false);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter and the presenter share this one list and edit it in place.
        adapter = new OrdersAdapter(getActivity(), ((OrdersPresenter) presenter).getOrders(), false);
        adapter.setMenuListener(this);
        recyclerView.setAdapter(adapter);

        // Single mode lets only one row stay swiped open at a time.
        adapter.setMode(Attributes.Mode.Single);
        presenter.start();

        super.onViewCreated(view, savedInstanceState);

        // Only the phone layout sets the action bar title here.
        if (!MainApp.getInstance().isTwoPane()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(MainApp.getInstance().getResources().getString(R.string.title_orders));
        }

        ((ParentActivity) getActivity()).drawerMenu.setCheckedItem(R.id.item_orders);
        // A tapped push names its order in "id": the tablet has opened it already and keeps the
        // first order from replacing it; on the phone the details open over the list.
        final int orderId = getArguments() != null ? getArguments().getInt("id") : 0;
        if (orderId > 0) {
            // The id is removed so that a later onViewCreated with the same arguments does not
            // handle the push again.
            getArguments().remove("id");
            adapter.setPendingOrderId(orderId);
            // Posting delays opening the details fragment until the current view setup has
            // returned.
            if (!MainApp.getInstance().isTwoPane()) view.post(() -> {
                OrderDetailsFragment details = new OrderDetailsFragment();
                // The details are bound to an OrderModel built from the id alone.
                details.bind(new OrderModel(orderId));
                ((OnePaneActivity) getActivity()).showFragment("OrderDetailsFragment", details);
            });
        }
    }

    @Override
    public void refreshList() {
        // Redraws every row. It is used after whole-list changes such as a parsed page or a reset.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void requestPermission() {
        // 5008 is the same module feature number that searchOrders checks before searching.
        ModuleUpdateChecker.getInstance().showUpgradeDialog(activity, activity, 5008);
    }

    @Override
    public void setTotalSum(String sum){
        // The sum text goes through fromHtml, so markup in the server's orders_total is rendered.
        totalsSum.setText(StringUtils.fromHtml(sum));
    }

    /**
     * Passes push events to the presenter, which may reload one order or the whole list.
     */
    public void onOrderEvent(ConnectionData data) {
        ((OrdersPresenter) presenter).onOrderEvent(data);
    }

    /**
     * A freshly loaded order replaces every loaded entry with the same id.
     */
    @Override
    public void onOrderLoaded(OrderModel order) {
        ((OrdersPresenter) presenter).updateOrder(order);
    }

    @Override
    public void refreshItem(int position) {
        adapter.notifyItemChanged(position);
    }
}
