/*
 * Shows a product's combinations as a swipeable list driven by CombinationPresenter and
 * CombinationAdapter. The product object must be passed in through setProductObject, or restored
 * from saved state, before the view is created. onViewCreated gives it to the presenter and checks
 * whether the product has combinations. A product without combinations goes straight to the
 * combination generator; otherwise the presenter loads the list and reports back through the
 * count, item-change and save-enabled callbacks. Row clicks set the default or delete through the
 * presenter, or start editing in the adapter.
 */
package com.tordabex.products.edit.combination.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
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
import com.tordabex.TwoPaneActivity;
import com.tordabex.products.edit.combination.ItemClickListener;
import com.tordabex.products.edit.combination.model.CombinationPresenterParcelableObject;
import com.tordabex.products.edit.presta.model.ProductObjectForCombinations;
import com.tordabex.products.edit.combinations.generate.GenerateCombinationsFragment;
import com.tordabex.ui.base.BaseFragment;
import android.support.v7.widget.DividerItemDecoration;
import app.common.KeyboardHelper;
import com.daimajia.swipe.util.Attributes;

/**
 * Displays the list of product combinations
 */

public class CombinationsFragment extends BaseFragment implements CombinationsView {

    private FloatingActionButton createFab;
    private CombinationAdapter combinationAdapter;
    private TextView countText;

    /**
     * The product whose combinations are shown; saved and restored under the
     * productObjectForCombinations key.
     */
    private ProductObjectForCombinations productObject;

    /**
     * Routes a row click by the clicked view's id: the default and delete areas go to the
     * presenter, and the row container starts editing in the adapter. Any other id is ignored.
     */
    private ItemClickListener itemClickListener = (view, position) -> {
        switch (view.getId()) {
            case R.id.defaultCombinationLayout:
                ((CombinationPresenter) presenter).setDefaultCombination(position);
                break;
            case R.id.deleteCombinationLayout:
                ((CombinationPresenter) presenter).deleteCombination(position);
                break;
            case R.id.itemCombinationContainer:
                combinationAdapter.editCombination(position);
                break;
        }
    };

    /**
     * Kept in a field so that setSaveEnabled can toggle it after the menu is built.
     */
    private MenuItem saveItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The product is restored only after recreation; on a fresh start, setProductObject must
        // have been called first.
        if (savedInstanceState != null) {
            productObject = savedInstanceState.getParcelable("productObjectForCombinations");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The toolbar's own menu is cleared and refilled from top_menu, and that menu, not the one
        // passed in, goes to super.
        Menu topMenu = toolbar.getMenu();
        toolbar.getMenu().clear();
        inflater.inflate(R.menu.top_menu, topMenu);
        MenuItem searchItem = topMenu.findItem(R.id.action_search);
        if (searchItem != null) {
            searchItem.setVisible(false);
        }
        MenuItem filterItem = topMenu.findItem(R.id.action_filter);
        if (searchItem != null) {
            filterItem.setVisible(false);
        }
        MenuItem sortingItem = topMenu.findItem(R.id.action_sorting);
        if (searchItem != null) {
            sortingItem.setVisible(false);
        }
        MenuItem refreshItem = topMenu.findItem(R.id.action_refresh);
        if (refreshItem != null) {
            refreshItem.setVisible(false);
        }
        saveItem = topMenu.findItem(R.id.action_save);
        if (saveItem != null) {
            saveItem.setVisible(true);
            // Saving goes to the presenter, and the item starts enabled only when the presenter's
            // hasChanges is true.
            saveItem.setOnMenuItemClickListener(item -> {
                ((CombinationPresenter) presenter).save();
                return true;
            });
            saveItem.setEnabled(((CombinationPresenter) presenter).hasChanges);
        }
        super.onCreateOptionsMenu(topMenu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The presenter is created before super.onCreateView and onViewCreated, which both use
        // presenter.
        rootView = inflater.inflate(R.layout.fragment_presta_product_combination, container, false);
        createFab = (FloatingActionButton) rootView.findViewById(R.id.floatingBtnCreateProductCombination);
        countText = (TextView) rootView.findViewById(R.id.combinationsCount);
        presenter = new CombinationPresenter(this);
        super.onCreateView(inflater, container, savedInstanceState);
        KeyboardHelper.setupTouchToHideKeyboard(rootView);
        // Returns the view inflated here; the value returned by super is not used.
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // When the fragment is shown again, its toolbar becomes the action bar and the presenter
        // loads if it has not loaded yet. With no current connection, the title setup is skipped.
        if (!hidden) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            if (!presenter.isLoaded()) {
                presenter.load();
            }
            if (MainApp.getInstance().getCurrentConnection() == null) {
                return;
            }
            // Outside two-pane mode the host is a OnePaneActivity. In two-pane mode it is a
            // TwoPaneActivity, which these casts depend on.
            if (!MainApp.getInstance().isTwoPane()) {
                ((AppCompatActivity) activity).getSupportActionBar().setTitle(activity.getApplicationContext().getResources().getString(R.string.product_combinations));
                ((OnePaneActivity) activity).drawerToggle.setDrawerIndicatorEnabled(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the product under the same key that onCreate reads.
        outState.putParcelable("productObjectForCombinations", productObject);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The progress view is hidden and the create button shown before the list is set up.
        progressView.setVisibility(View.GONE);
        createFab.setVisibility(View.VISIBLE);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setHasFixedSize(false);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));
        recyclerView.setLayoutManager(layoutManager);
        ((CombinationPresenter) presenter).setProductObject(productObject);
        combinationAdapter = new CombinationAdapter(presenter, activity, itemClickListener);
        recyclerView.setAdapter(combinationAdapter);
        // Single mode lets only one row's swipe actions be open at a time.
        combinationAdapter.setMode(Attributes.Mode.Single);
        super.onViewCreated(view, savedInstanceState);
        // In two-pane mode the title goes in the layout's own title view instead of the action bar.
        if (!MainApp.getInstance().isTwoPane()) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) activity).getSupportActionBar().setTitle(activity.getApplicationContext().getResources().getString(R.string.product_combinations));
            ((OnePaneActivity) activity).drawerToggle.setDrawerIndicatorEnabled(false);
        } else {
            TextView title = (TextView) rootView.findViewById(R.id.title_list_fragment_sw600);
            title.setText(R.string.product_combinations);
            title.setVisibility(View.VISIBLE);
        }
        createFab.setOnClickListener(v -> openGenerateCombinations());
        // A product without combinations shows an empty list with a count of 0 and opens the
        // generator at once; otherwise the combinations are loaded.
        if (!productObject.getProduct().isHasCombination()) {
            showEmptyView();
            setCount("0");
            openGenerateCombinations();
        } else {
            presenter.load();
        }
    }

    public void openGenerateCombinations() {
        // Both paths wrap the presenter in a CombinationPresenterParcelableObject for the
        // generator. Two-pane mode opens screen 888 in the activity, and one-pane mode shows a new
        // GenerateCombinationsFragment under its tag.
        if (MainApp.getInstance().isTwoPane()) {
            ((TwoPaneActivity) activity).openScreen(888, new CombinationPresenterParcelableObject((CombinationPresenter) presenter));
        } else {
            GenerateCombinationsFragment fragment = new GenerateCombinationsFragment();
            fragment.setPresenterObject(new CombinationPresenterParcelableObject((CombinationPresenter) presenter));
            ((OnePaneActivity) activity).showFragment("GenerateNewProductCombinationsFragment", fragment);
        }
    }

    @Override
    public void showRefreshDialog() {
        // Asks before refreshing without saving. Confirming clears the presenter's hasChanges
        // before the refresh, while cancelling or dismissing changes nothing.
        new AlertDialog.Builder(context)
                .setTitle(R.string.refresh_without_save)
                .setMessage(R.string.msg_refresh_without_save_for_combinations)
                .setPositiveButton(R.string.btn_refresh, (dialog, which) -> {
                    ((CombinationPresenter) presenter).hasChanges = false;
                    presenter.refresh();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .setOnCancelListener(DialogInterface::cancel)
                .create().show();
    }

    @Override
    public void reloadIfNotEmpty() {

    }

    @Override
    public void refreshList() {

    }

    @Override
    public CombinationAdapter getAdapter() {
        return combinationAdapter;
    }

    public void setProductObject(Object productObject) {
        // Casts to ProductObjectForCombinations, so an argument of any other type throws
        // ClassCastException here.
        this.productObject = (ProductObjectForCombinations) productObject;
    }

    @Override
    public void setCount(String count) {
        // The count is inserted into the combinations_count string resource as its format
        // argument.
        countText.setText(context.getString(R.string.combinations_count, count));
    }

    @Override
    public void onItemChanged(int position) {
        combinationAdapter.notifyItemChanged(position);
    }

    @Override
    public void onItemAdded() {
        // Expects the presenter to have just appended the combination at the end of its list.
        combinationAdapter.notifyItemInserted(((CombinationPresenter) presenter).getCombinations().size() - 1);
    }

    @Override
    public void notifyItemRemoved() {
        combinationAdapter.notifyItemRemoved(((CombinationPresenter) presenter).getCombinations().size() - 1);
    }

    @Override
    public void onItemRemoved(int position) {
        // Removes the row at the given position, unlike notifyItemRemoved, which works from the
        // list size.
        combinationAdapter.notifyItemRemoved(position);
    }

    @Override
    public void setSaveEnabled(boolean enabled) {
        // Toggles the save item kept from onCreateOptionsMenu.
        saveItem.setEnabled(enabled);
    }

    @Override
    public void hideRefreshing() {
        // Stops the swipe-to-refresh spinner.
        swipeRefresh.setRefreshing(false);
    }
}
