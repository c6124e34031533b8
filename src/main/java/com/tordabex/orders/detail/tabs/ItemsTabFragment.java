/*
 * Base for order-item tabs: it turns a JSON array of products into ProductModel objects and leaves
 * the display to subclasses. bindItem parses each element with Gson and appends it to the shared
 * items list. It then calls updateAdapter, which each subclass implements to push items into its
 * own adapter. onCreateView builds the RecyclerView with a LinearLayoutManager and finds the
 * empty-text view. The order given through setOrder is saved under "item" and restored in
 * onCreate.
 */
package com.tordabex.orders.detail.tabs;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.base.ObjectDetailFragment;
import com.tordabex.orders.OrderModel;
import com.tordabex.products.ProductModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public abstract class ItemsTabFragment extends ObjectDetailFragment {
	protected ArrayList<ProductModel> items = new ArrayList<>();
	protected OrderModel order;

	/**
	 * Order products
	 */
	protected RecyclerView itemsView;
	/**
	 * Layout manager for products
	 */
	protected LinearLayoutManager layoutManager;


	public void setOrder(OrderModel order) {
		this.order = order;
	}

	@Override
	protected void bindItem(Object itemObj) {
		JSONArray jsonArray = (JSONArray) itemObj;
		int len = jsonArray.length();

		// An empty array shows the empty text and returns, leaving items and the adapter
		// untouched.
		if (len > 0) {
			setHeaderVisible(false);
		} else {
			setHeaderVisible(true);
			return;
		}

		Gson mapper = new Gson();

		// items is not cleared in this method, so each bind appends to what earlier binds added.
		// Elements that are not objects, or that fail Gson parsing, are logged and skipped.
		for (int i = 0; i < len; i++) {
			try {
				JSONObject json = jsonArray.getJSONObject(i);
				ProductModel product = null;
				try {
					product = mapper.fromJson(json.toString(), ProductModel.class);
					// The quantity to take starts at the ordered quantity.
					product.setQtyTake(product.getProduct_quantity());
				} catch (JsonSyntaxException e) {
					Timber.e(e);
				}
				if (product != null) {
					items.add(product);
				}
			} catch (JSONException e) {
				Timber.e(e);
			}
		}

		updateAdapter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			order = savedInstanceState.getParcelable("item");
		}

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.items_tab_fragment, container, false);
		view = rootView;

		itemsView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
		itemsView.setLayoutManager(layoutManager);

		headerView = (TextView)rootView.findViewById(R.id.empty_view);

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("item", order);
	}

	protected abstract void updateAdapter();
}
