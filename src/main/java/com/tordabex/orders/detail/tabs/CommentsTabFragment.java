/*
 * Shows an order's admin comments as a list inside an order detail tab. onCreateView stores the
 * root view and the empty-text view that setHeaderVisible toggles, so bindItem can only run after
 * the view exists. bindItem takes the order details response, reads order_info and its
 * admin_comments array, and hands a non-empty array to OrderHistoryAdapter. A missing order_info,
 * or an empty or absent array, shows the empty text instead. onCreate registers the fragment with
 * an enclosing OrderDetailsFragment.
 */
package com.tordabex.orders.detail.tabs;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.base.ObjectDetailFragment;
import com.tordabex.orders.details.OrderDetailsFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CommentsTabFragment extends ObjectDetailFragment {
	ListView commentsList;

	/**
	 * Shows the admin comments of the order
	 * @param itemObj - JSONObject of the order details response
	 */
	@Override
	protected void bindItem(Object itemObj) {

		// Order info
		JSONObject jsonObject = null;
		JSONArray historyJSON = null;

		// A response without order_info is only logged; jsonObject stays null, so the empty text
		// is shown just below.
		try {
			jsonObject = ((JSONObject)itemObj).getJSONObject("order_info");
		} catch (JSONException e) {
			Timber.e(e);
		}

		if(jsonObject == null){
			setHeaderVisible(true);
			return;
		}

		setHeaderVisible(false);

		// Admin comments
		if(jsonObject.has("admin_comments")) {
			try {
				historyJSON = jsonObject.getJSONArray("admin_comments");
			} catch (JSONException e) {
				Timber.e(e);
			}
		}

		// The layout manager and a new adapter are set on every bind, so a later response replaces
		// the whole list rather than adding to it.
		RecyclerView commentsView = (RecyclerView) view.findViewById(R.id.recycler_view);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
		commentsView.setLayoutManager(layoutManager);
		commentsView.setHasFixedSize(true);

		if (historyJSON != null && historyJSON.length() > 0) {
			setHeaderVisible(false);
			commentsView.setAdapter(new OrderHistoryAdapter(context, historyJSON));
		} else {
			setHeaderVisible(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		if(getParentFragment() instanceof OrderDetailsFragment) {
			((OrderDetailsFragment) getParentFragment()).summaryPage = this;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.items_tab_fragment, container, false);
		view = rootView;
		headerView = (TextView)view.findViewById(R.id.empty_view);

		return rootView;
	}

	public void clearList() {
		if(commentsList != null){
			commentsList.removeAllViews();
		}
	}
}
