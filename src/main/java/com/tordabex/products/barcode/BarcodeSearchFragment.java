/*
 * Lists products found by scanning barcodes, backed by a BarcodeSearchPresenter that owns both the
 * product list and the barcode list. Creating the view starts the presenter, builds the list over
 * its products and at once launches the scanner activity with request code 321. Scan results reach
 * onActivityResult, which appends the products not yet listed by id, updates the count and records
 * their barcodes in the presenter for its search requests. The toolbar menu hides the ordering,
 * search, sorting, filter and grouping items and shows the scan item. The navigation button closes
 * this screen and returns to the products screen.
 */
package com.tordabex.products.barcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.ParentActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.products.ProductModel;
import com.tordabex.products.list.ProductListAdapter;
import com.tordabex.products.list.ProductsPresenter;
import com.tordabex.products.scanner.BarcodeScannerActivity;
import com.tordabex.ui.base.BaseFragment;
import android.support.v7.widget.DividerItemDecoration;

import java.util.ArrayList;

public class BarcodeSearchFragment extends BaseFragment implements ProductsCountView {

    private ProductListAdapter listAdapter;
    /**
     * Typed reference to the same presenter object that is stored in the inherited presenter
     * field.
     */
    private BarcodeSearchPresenter presenter;

    /**
     * Shows the number of listed products, set from the server total by the presenter and from the
     * local list size after a scan.
     */
    private TextView countText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated into the inherited rootView before super is called, and super's
        // returned view is what this method hands back.
        rootView = inflater.inflate(R.layout.fragment_products_list, container, false);
        countText = (TextView) rootView.findViewById(R.id.count);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The presenter is stored in both the inherited and the typed field and then started, all
        // before super.onViewCreated runs.
        super.presenter = new BarcodeSearchPresenter(this);
        presenter = (BarcodeSearchPresenter) super.presenter;
        presenter.start();
        super.onViewCreated(view, savedInstanceState);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        // One-pane mode sets the action bar title, turns off the drawer indicator and resyncs the
        // toggle; two-pane mode enables the home-as-up button instead.
        if (!MainApp.getInstance().isTwoPane()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.title_products_searched_by_barcode));
            ((OnePaneActivity) getActivity()).drawerToggle.setDrawerIndicatorEnabled(false);
            ((OnePaneActivity) getActivity()).drawerToggle.syncState();
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The adapter is built over the presenter's products list, which getProducts creates if it
        // does not exist yet.
        listAdapter = new ProductListAdapter(activity, presenter.getProducts(), false);
        recyclerView.setAdapter(listAdapter);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // The scanner opens as soon as the view is ready, and the progress view is hidden.
        openBarcodeScanner();
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void refreshList() {
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void reloadIfNotEmpty() {

    }

    private void openBarcodeScanner() {
        Intent intent = new Intent();
        intent.setClass(context, BarcodeScannerActivity.class);
        // The scanner is asked for QR code mode through the SCAN_MODE extra, and it is started
        // from the hosting activity with request code 321.
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        getActivity().startActivityForResult(intent, 321);
    }

    @Override
    public void setCount(String count) {
        countText.setText(count);
    }

    @Override
    public void onItemAdded() {
        // Notifies an insert at the last index, to match the presenter appending a placeholder row
        // at the end of the list.
        listAdapter.notifyItemInserted(presenter.getProducts().size() - 1);
    }

    @Override
    public void notifyItemRemoved() {
        // Called by the presenter right after it removes the trailing placeholder row.
        listAdapter.notifyItemRemoved(presenter.getProducts().size() - 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result with a non-null "barcode" product list is handled; any other
        // result leaves the list unchanged.
        if (Activity.RESULT_OK == resultCode) {
            if (data == null) {
                return;
            }
            ArrayList<ProductModel> scannedList = data.getParcelableArrayListExtra("barcode");
            if (null == scannedList) {
                return;
            }
            // Drops each scanned product whose product id matches one already listed, and steps j
            // back after each removal so the element that shifts into slot j is checked too.
            // Example: listed ids 5 and 7 with scanned ids 7, 9 and 5 leave only 9. Repeats within
            // the scanned list itself are not filtered.
            for (int i = 0, lenProducts = presenter.getProducts().size(); i < lenProducts; i++) {
                for (int j = 0; j < scannedList.size(); j++) {
                    if (presenter.getProducts().get(i).getProduct_id() == scannedList.get(j).getProduct_id()) {
                        scannedList.remove(j);
                        j--;
                    }
                }
            }
            // Only the remaining new products are appended, so earlier entries keep their order
            // and new scans go at the end.
            presenter.getProducts().addAll(scannedList);
            // The empty view shows only when nothing is listed even after the scan; INVISIBLE
            // keeps its layout space, unlike GONE.
            if (presenter.getProducts().size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.INVISIBLE);
            }
            listAdapter.notifyDataSetChanged();
            // This count is the local list size, not the server total that the presenter's
            // updateCount sets.
            countText.setText(String.valueOf(presenter.getProducts().size()));
            // Barcodes are recorded only for the newly added products, and the presenter's load
            // joins them into its search request.
            for (int i = 0, len = scannedList.size(); i < len; i++) {
                String barcode = scannedList.get(i).getBarcode();
                presenter.getBarcodes().add(barcode);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The toolbar's own menu is cleared and refilled from top_menu; the menu passed in is not
        // used.
        Menu topMenu = toolbar.getMenu();
        toolbar.getMenu().clear();
        inflater.inflate(R.menu.top_menu, topMenu);
        if (topMenu == null) {
            return;
        }

        // Each item lookup is null-checked, so an item missing from top_menu is skipped.
        MenuItem orderedProductsItem = topMenu.findItem(R.id.action_ordered_products);
        if (orderedProductsItem != null) {
            orderedProductsItem.setVisible(false);
        }
        MenuItem searchItem = topMenu.findItem(R.id.action_search);
        if (searchItem != null) {
            searchItem.setVisible(false);
        }
        MenuItem sortingItem = topMenu.findItem(R.id.action_sorting);
        if (sortingItem != null) {
            sortingItem.setVisible(false);
        }
        MenuItem filterItem = topMenu.findItem(R.id.action_filter);
        if (filterItem != null) {
            filterItem.setVisible(false);
        }
        MenuItem groupByProductItem = topMenu.findItem(R.id.action_group_by_product);
        if (groupByProductItem != null) {
            groupByProductItem.setVisible(false);
        }
        MenuItem scanBarcodeItem = topMenu.findItem(R.id.action_scan_barcode);
        if (scanBarcodeItem != null) {
            scanBarcodeItem.setVisible(true);
            // The item's own click listener runs before the toolbar listener and consumes the
            // click by returning true, so the toolbar's scan case does not receive it.
            scanBarcodeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    openBarcodeScanner();
                    return true;
                }
            });
        }
        // Refresh goes to the presenter; any other id returns false and the click is not consumed.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_refresh:
                        presenter.refresh();
                        return true;
                    case R.id.action_scan_barcode:
                        openBarcodeScanner();
                        return true;
                }
                return false;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close the fragment with the products searched by barcode
                FragmentManager fragmentManager = ((ParentActivity) activity).getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // If the tagged fragment exists, it is removed with a close transition, the
                // activity's skip-refresh flag is cleared and the products screen is shown (screen
                // 3 in two-pane mode). Otherwise the button opens the navigation drawer.
                Fragment fragment = fragmentManager.findFragmentByTag("productsSearchedByBarcodeFragment");
                if (fragment != null) {
                    fragmentTransaction.remove(fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit();
                    ((ParentActivity) activity).setSkipRefresh(false);
                    if (MainApp.getInstance().isTwoPane()) {
                        ((TwoPaneActivity) activity).selectScreen(3);
                    } else {
                        ((OnePaneActivity) activity).showFragment("productsFragment", null);
                    }
                } else {
                    ((ParentActivity) activity).getDrawerLayout().openDrawer(GravityCompat.START);
                }
            }
        });
    }
}
