/*
 * Hosts the customer list screen: it builds the list over the presenter's customer list, turns
 * toolbar actions into presenter calls, and answers the presenter's view callbacks with
 * RecyclerView notifications. The presenter is created in onViewCreated before the adapter,
 * because the adapter is handed the presenter's own list and reads every change made to it. A
 * filter dialog, built once and reused, edits the current connection's with-orders-only flag. Any
 * dismissal writes that flag to the connection store, and the apply button also reloads the list.
 * In two-pane mode the first customer opens by itself when the screen is shown again and whenever
 * a page with customers arrives.
 */
package com.tordabex.customers.list;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.ModuleUpdateChecker;
import com.tordabex.ParentActivity;
import com.tordabex.events.ConnectionData;
import com.tordabex.database.ConnectionRepository;
import com.tordabex.OnePaneActivity;
import com.tordabex.customers.details.CustomerDetailsFragment;
import com.tordabex.ui.base.BaseFragment;
import android.support.v7.widget.DividerItemDecoration;

public class CustomerListFragment extends BaseFragment implements CustomerListView {

    private CustomerListAdapter adapter;
    private TextView countView;
    /**
     * Built on the first showFilterDialog call and kept, so its checkbox and listeners are set up
     * only once.
     */
    private AlertDialog filterDialog;

    @Override
    public void setCustomersCount(String count) {
        // countView is found in onCreateView, so the presenter may call this only after the view
        // exists.
        countView.setText(count);
    }

    @Override
    public void showFilterDialog() {
        ModuleUpdateChecker.getInstance().isModuleSupported(5011);
        CheckBox checkBox;
        if (filterDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = View.inflate(getActivity(), R.layout.customer_filter, null);
            builder.setView(view);
            builder.setTitle(getActivity().getResources().getString(R.string.customers_filter));
            builder.setCancelable(true);
            builder.setPositiveButton(getActivity().getResources().getString(
                    R.string.btn_apply), null);
            filterDialog = builder.create();
            // Shown before the lookups below, because AlertDialog builds its content view and
            // buttons only when first shown; findViewById and getButton would return null before
            // this.
            filterDialog.show();
            checkBox = (CheckBox) filterDialog.findViewById(R.id.with_orders_only);
            final CheckBox finalCheckBox = checkBox;
            // Runs on every dismissal, by apply or by cancel. It saves the checkbox as 1 or 0 in
            // show_customer_without_orders on the connection row keyed by storeUrl, so a cancel
            // stores the flag without reloading the list.
            filterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (MainApp.getInstance().getCurrentConnection() == null) {
                        return;
                    }
                    if (finalCheckBox.isChecked()) {
                        MainApp.getInstance().getCurrentConnection().withOrdersOnly = 1;
                    } else {
                        MainApp.getInstance().getCurrentConnection().withOrdersOnly = 0;
                    }
                    ConnectionRepository dbHelper = new ConnectionRepository(getContext());
                    ContentValues cv = new ContentValues();
                    cv.put("show_customer_without_orders",
                            MainApp.getInstance().getCurrentConnection().withOrdersOnly);
                    dbHelper.update(cv, MainApp.getInstance().getCurrentConnection().storeUrl);
                }
            });
            // Setting the button's listener after show replaces the one that closes the dialog by
            // itself, so this handler decides when to dismiss.
            Button apply = filterDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            apply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MainApp.getInstance().getCurrentConnection() == null) {
                        filterDialog.dismiss();
                        return;
                    }
                    if (finalCheckBox.isChecked()) {
                        MainApp.getInstance().getCurrentConnection().withOrdersOnly = 1;
                    } else {
                        MainApp.getInstance().getCurrentConnection().withOrdersOnly = 0;
                    }
                    // Dismissing also fires the listener above, which persists the flag; the
                    // presenter then reloads using the flag already set on the connection.
                    filterDialog.dismiss();
                    updateConnectionName();
                    presenter.refresh();
                }
            });
        } else {
            filterDialog.show();
            checkBox = (CheckBox) filterDialog.findViewById(R.id.with_orders_only);
        }
        // The checkbox mirrors the connection's current flag each time the dialog opens; with no
        // connection it keeps its last state.
        if (MainApp.getInstance().getCurrentConnection() == null) {
            return;
        }
        if (MainApp.getInstance().getCurrentConnection().withOrdersOnly == 1) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
    }

    @Override
    public void onItemAdded() {
        // The presenter has just appended a null placeholder, so the new row's index is the list's
        // last, size - 1.
        adapter.notifyItemInserted(((CustomerListPresenter) presenter).getCustomers().size() - 1);
    }

    @Override
    public void reloadIfNotEmpty() {
        if (adapter != null && adapter.getItemCount() > 0) {
            // Auto-selection runs only when the adapter exists and has rows.
            adapter.selectFirstIfNone();
        }
    }

    @Override
    public void notifyItemRemoved() {
        // Called by the presenter after it takes the trailing placeholder out of its list.
        adapter.notifyItemRemoved(((CustomerListPresenter) presenter).getCustomers().size() - 1);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Uses the toolbar's own menu, not the one passed in, and clears it first so items from
        // another screen don't remain.
        Menu toolbarMenu = toolbar.getMenu();
        toolbarMenu.clear();
        inflater.inflate(R.menu.top_menu, toolbarMenu);
        filterItem = toolbarMenu.findItem(R.id.action_filter);
        if (toolbarMenu != null) {
            if (filterItem != null) {
                // Filter, sorting and search are shown here; ordered products and barcode scanning
                // are hidden.
                filterItem.setVisible(true);
            }
            MenuItem ordered_products = toolbarMenu.findItem(R.id.action_ordered_products);
            if (ordered_products != null) {
                ordered_products.setVisible(false);
            }
            MenuItem sorting = toolbarMenu.findItem(R.id.action_sorting);
            if (sorting != null) {
                sorting.setVisible(true);
            }
            final MenuItem searchItem = toolbarMenu.findItem(R.id.action_search);
            if (searchItem != null) {
                searchItem.setVisible(true);
                SearchView searchView = (SearchView) searchItem.getActionView();
                if (searchView != null) {
                    AutoCompleteTextView searchTextView
                            = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
                    if (searchTextView != null) {
                        searchTextView.setHint(getResources().
                                getString(R.string.hnt_customer_search_value));
                        // setTextSize(float) takes scaled pixels, so this is 15sp.
                        searchTextView.setTextSize(15);
                    }
                }
            }
            MenuItem scanBarcode = toolbarMenu.findItem(R.id.action_scan_barcode);
            if (scanBarcode != null) {
                scanBarcode.setVisible(false);
            }
        }
        super.onCreateOptionsMenu(toolbarMenu, inflater);
        updateConnectionName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView and the two text views are set before super.onCreateView runs.
        rootView = inflater.inflate(R.layout.fragment_list_customers, container, false);
        connectionName = (TextView) rootView.findViewById(R.id.connection_name);
        countView = (TextView) rootView.findViewById(R.id.customers_count);
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs when the fragment is shown again instead of being recreated: it re-checks the
        // drawer entry and loads only if the presenter has not loaded yet.
        if (!hidden) {
            ((ParentActivity) getActivity()).drawerMenu.setCheckedItem(R.id.item_customers);
            if (!presenter.isLoaded()) {
                presenter.load();
            }
            if (MainApp.getInstance().isTwoPane()) {
                // In two-pane mode the first customer opens automatically.
                adapter.selectFirstIfNone();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Filter, refresh and sorting go to the presenter; any other item goes to the superclass.
        switch (item.getItemId()) {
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
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The presenter must exist first, because the adapter below is built over the list it
        // returns.
        presenter = new CustomerListPresenter(this);
        recyclerView.setHasFixedSize(false);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Adapter and presenter share one list, so every presenter change shows after the matching
        // notify call.
        adapter = new CustomerListAdapter(getActivity(), ((CustomerListPresenter) presenter).getCustomers());
        recyclerView.setAdapter(adapter);
        super.onViewCreated(view, savedInstanceState);
        // start runs only after the adapter is attached, so adapter is already set for any view
        // callback it triggers.
        presenter.start();
        // Only the phone layout sets the action bar title here.
        if (!MainApp.getInstance().isTwoPane()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().
                    setTitle(getResources().getString(R.string.title_customers));
        }
        ((ParentActivity) getActivity()).drawerMenu.setCheckedItem(R.id.item_customers);
        updateConnectionName();
        // A tapped push names its customer in "id": the tablet has opened it already and keeps the
        // first customer from replacing it; on the phone the details open over the list.
        final int customerId = getArguments() != null ? getArguments().getInt("id") : 0;
        if (customerId > 0) {
            // Removing the id means a later onViewCreated with the same arguments, as after a view
            // rebuild, does not open the customer again.
            getArguments().remove("id");
            adapter.setSelectedCustomerId(customerId);
            // Posted so the fragment switch happens after this setup finishes; the details receive
            // a model that carries only the id.
            if (!MainApp.getInstance().isTwoPane()) view.post(() -> {
                CustomerDetailsFragment details = new CustomerDetailsFragment();
                details.bind(new CustomerModel(customerId));
                ((OnePaneActivity) getActivity()).showFragment("CustomerDetailsFrahment", details);
            });
        }
    }

    @Override
    public void refreshList() {
        // Redraws every row, as after a clear or a batch append.
        adapter.notifyDataSetChanged();
    }

    /**
     * Push events are handed straight to the presenter's reload.
     */
    public void onCustomerEvent(ConnectionData data) {
        ((CustomerListPresenter) presenter).reloadFromEvent(data);
    }
}
