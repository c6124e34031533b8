/*
 * Hosts the abandoned-carts list screen and acts as the view its presenter drives. onViewCreated
 * builds the presenter, then an adapter over the presenter's own cart list. The presenter changes
 * that list and calls back here to notify the adapter or update the count and total labels. The
 * toolbar menu is rebuilt to show only search and sorting, and the refresh and sorting taps go to
 * the presenter. Showing the screen again restarts and refreshes the presenter.
 */
package com.tordabex.abandoned_carts.list;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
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
import com.tordabex.ParentActivity;
import com.tordabex.ui.base.BaseFragment;
import com.tordabex.utils.StringUtils;
import android.support.v7.widget.DividerItemDecoration;
import com.daimajia.swipe.util.Attributes;

public class AbandonedCartsFragment extends BaseFragment implements AbandonedCartsView {

	private AbandonedCartsAdapter adapter;
	/**
	 * Label filled with the count string from each reply.
	 */
	private TextView countView;
	/**
	 * Label filled with the total string, rendered as HTML.
	 */
	private TextView totalView;

	@Override
	public void setCount(String count) {
		countView.setText(count);
	}

	@Override
	public void onItemAdded() {
		// Called right after the presenter adds the null loading row, so the new last index is
		// that row.
		adapter.notifyItemInserted(((AbandonedCartsPresenter) presenter).getCarts().size() - 1);
	}

	@Override
	public void reloadIfNotEmpty() {
		// Does nothing when the adapter has not been created yet.
		if (adapter == null) return;

		if (adapter.getItemCount() > 0) {
			adapter.selectFirstCart();
		}
	}

	@Override
	public void notifyItemRemoved() {
		// Uses the last index of the list as it stands when this is called.
		adapter.notifyItemRemoved(((AbandonedCartsPresenter) presenter).getCarts().size() - 1);
	}

	@Override
	public void hideRefreshing() {
		swipeRefresh.setRefreshing(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The toolbar's menu is used instead of the one passed in. It is cleared first so entries
		// are not added twice on repeated calls.
		menu = toolbar.getMenu();

		menu.clear();
		inflater.inflate(R.menu.top_menu, menu);

		/*FILTER OPTIONS TOP MENU ITEM*/
		filterItem = menu.findItem(R.id.action_filter);
		// filterItem is inherited; filtering is hidden on this screen.
		if (filterItem != null) {
			filterItem.setVisible(false);
		}

		MenuItem ordProducts = menu.findItem(R.id.action_ordered_products);
		if (ordProducts != null) {
			ordProducts.setVisible(false);
		}

		MenuItem item = menu.findItem(R.id.action_sorting);
		if (item != null) {
			item.setVisible(true);
		}

		MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		if (searchMenuItem != null) {
			searchMenuItem.setVisible(true);
			final SearchView searchview = (SearchView) searchMenuItem.getActionView();

			if (searchview != null) {
				AutoCompleteTextView text = (AutoCompleteTextView) searchview.findViewById(R.id.search_src_text);
				if (text != null) {
					text.setHint(getResources().getString(R.string.hnt_abandoned_cart_search_value));
					text.setTextSize(15);
				}
			}
		}//SEARCH

		MenuItem barcode = menu.findItem(R.id.action_scan_barcode);
		if (barcode != null) {
			barcode.setVisible(false);
		}//BARCODE

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Only refresh and sorting are handled here. Other items return false so they go
				// to the next handler.
				switch (item.getItemId()) {
					case R.id.action_refresh:
						presenter.refresh();
						return true;
					case R.id.action_sorting:
						presenter.openSorting();
						return true;
				}
				return false;
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inherited rootView is set and its labels looked up before the base onCreateView
		// runs.
		rootView = inflater.inflate(R.layout.fragment_list_orders_abandoned, container, false);
		connectionName = (TextView) rootView.findViewById(R.id.connection_name);
		totalView = (TextView) rootView.findViewById(R.id.tvAbandonedCartsTotalsSum);
		countView = (TextView) rootView.findViewById(R.id.tvAbandonedCartsCount);
		super.onCreateView(inflater, container, savedInstanceState);

		return rootView;
	}

	@Override
	public void onHiddenChanged(final boolean hidden) {
		super.onHiddenChanged(hidden);

		if (!hidden) {
			// Showing the screen again re-initializes and reloads the list; two-pane mode also reopens
			// the first cart.
			presenter.start();

			((ParentActivity) getActivity()).drawerMenu.setCheckedItem(R.id.item_abandoned_cart);

			presenter.refresh();

			if (MainApp.getInstance().isTwoPane()) {
				adapter.selectFirstCart();
			}
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// The presenter must exist before getCarts is called below, since the adapter is built
		// over that same list.
		presenter = new AbandonedCartsPresenter(this);
		recyclerView.setHasFixedSize(false);
		// 1 is the vertical orientation, so a divider is drawn between rows.
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));

		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		adapter = new AbandonedCartsAdapter(getActivity(), ((AbandonedCartsPresenter) presenter).getCarts());

		recyclerView.setAdapter(adapter);

		// Single mode lets only one row's swipe layout be open at a time.
		adapter.setMode(Attributes.Mode.Single);

		// Started only after the adapter is attached to the list it fills.
		presenter.start();

		super.onViewCreated(view, savedInstanceState);

		// In two-pane mode the action bar title is left as it is.
		if (!MainApp.getInstance().isTwoPane()) {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_abandoned_carts));
		}

		((ParentActivity) getActivity()).drawerMenu.setCheckedItem(R.id.item_abandoned_cart);
		((TextView) rootView.findViewById(R.id.bottom_title)).setText(context.getResources().getString(R.string.strcln_abandoned_carts));
	}

	@Override
	public void refreshList() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void setTotal(String total) {
		// The total arrives as a string and is rendered as HTML.
		totalView.setText(StringUtils.fromHtml(total));
	}
}
