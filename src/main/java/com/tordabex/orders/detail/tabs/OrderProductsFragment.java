/*
 * Shows order products through a PickupAdapter, built as soon as the view exists and given the
 * items list inherited from ItemsTabFragment. updateAdapter passes parsed items to that adapter.
 * onCreate registers the fragment as the products list of an enclosing details2
 * OrderDetailsFragment.
 */
package com.tordabex.orders.detail.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordabex.orders.details2.OrderDetailsFragment;
import com.tordabex.pickup.PickupAdapter;
import com.tordabex.pickup.ProductListAdapter;

public class OrderProductsFragment extends ItemsTabFragment {
	private ProductListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getParentFragment() instanceof OrderDetailsFragment) {
			((OrderDetailsFragment) getParentFragment()).productsList = this;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		adapter = new PickupAdapter(activity, items);
		itemsView.setAdapter(adapter);
		return rootView;
	}

	@Override
	protected void updateAdapter() {
		// Before the view exists, the adapter is only created here and is not attached to any
		// RecyclerView.
		if(adapter == null){
			adapter = new PickupAdapter(activity, items);
		}else{
			adapter.addItems(items);
		}
	}

	public void clearItems() {
		if(adapter != null){
			adapter.clearItems();
		}
	}

	public ProductListAdapter getAdapter() {
		return adapter;
	}

}
