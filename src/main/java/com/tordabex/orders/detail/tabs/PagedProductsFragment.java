/*
 * Lists order products page by page, loading more as the user scrolls down. A scroll listener
 * decides when the list is near its end and calls loadNextPage, which requests the next page of
 * order items on a background task. The result goes through addOrderProducts to setItem, and
 * updateAdapter gives the grown items list to the ProductListAdapter. page, loadedTotal and
 * canLoadMore are shared by the listener, the task and resetPaging, which returns them to their
 * start values and clears the adapter.
 */
package com.tordabex.orders.detail.tabs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordabex.MainApp;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.orders.details.OrderDetailsFragment;
import com.tordabex.products.list.ProductListAdapter;
import com.tordabex.utils.ErrorHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PagedProductsFragment extends ItemsTabFragment{
	private ProductListAdapter productsAdapter;
	int visibleCount;
	int totalCount;
	int firstVisibleIndex;

	private int loadedTotal = 0;
	private boolean canLoadMore = true;
	/**
	 * The next page is requested once the first visible row is within this many rows of the last
	 * screenful.
	 */
	private int loadThreshold = 5;
	int page = 1;
	private LoadPageTask loadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(getParentFragment() instanceof OrderDetailsFragment) {
			((OrderDetailsFragment) getParentFragment()).productsPage = this;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		productsAdapter = new ProductListAdapter(activity, items, true);
		productsAdapter.setWholesale(true);
		itemsView.setAdapter(productsAdapter);

		itemsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, final int dx, final int dy) {
				// canLoadMore works as a latch. When the item count grows past loadedTotal, the
				// latch closes and the count is recorded; while it stays open with no growth, the
				// listener returns early. Example: with 25 items, 10 visible and the first visible
				// at index 10, 25 - 10 = 15 <= 10 + 5, so the next page is requested and the latch
				// reopens until the count grows again.
				if (dy > 0) {
					visibleCount = layoutManager.getChildCount();
					totalCount = layoutManager.getItemCount();
					firstVisibleIndex = layoutManager.findFirstVisibleItemPosition();

					if (canLoadMore && (totalCount > loadedTotal)) {
						canLoadMore = false;
						loadedTotal = totalCount;
						Timber.d("Last Item Wow !");
					}

					if (canLoadMore) {
						return;
					}

					if ((totalCount - visibleCount) <= (firstVisibleIndex + loadThreshold)) {
						Timber.d("end called");
						loadNextPage();
						canLoadMore = true;
					}
				}
			}
		});

		return rootView;
	}

	@Override
	protected void updateAdapter() {
		if(productsAdapter == null){
			productsAdapter = new ProductListAdapter(activity, items, true);
		}else{
			productsAdapter.setProducts(items);
		}
	}

	public void resetPaging() {
		page = 1;
		canLoadMore = true;
		loadedTotal = 0;
		if (productsAdapter != null) {
			productsAdapter.clearProducts();
		}
	}

	public void loadNextPage() {
		if (MainApp.getInstance().getCurrentConnection() == null) {
			new ErrorHandler(context, activity).showError(1555561);
			return;
		}

		// A new request starts only when no task exists, the last one has finished, or page is
		// still 1 or below. page is raised before sending, so the first call asks for page 2.
		if ((loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)
				|| (page <= 1)) {
			page++;
			RequestParams params = new RequestParams();
			params.put("call_function", "get_orders_info");
			params.put("order_id", order.getId_order());
			// Each page holds 25 items, the same size the presenter asks for on page 1.
			params.put("show", String.valueOf(25));
			params.put("page", String.valueOf(page));

			// Thumbnails are turned off unless the connection shows product thumbnails.
			if (MainApp.getInstance().getCurrentConnection().showProductThumbs != 1)
				params.put("without_thumbnails", "1");

			params.put("only_items", "1");

			loadTask = new LoadPageTask();
			loadTask.execute(params);
		}
	}

	private class LoadPageTask extends AsyncTask<RequestParams, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(RequestParams... params) {
			ModuleConnector connector = new ModuleConnector();
			connector.setActivity(activity);
			connector.setModule(MainApp.getInstance().getCurrentConnection());
			connector.setParams(params[0]);
			connector.setShowErrorDialog(true);

			ApiResponse apiResponse = connector.execute();
			if (apiResponse == null) {
				return null;
			}
			MainApp.getInstance().setCurrentConnection(apiResponse.connection);
			return apiResponse.json;
		}

		@Override
		protected void onPreExecute() {
			// While a later page loads, a null item is appended, giving the adapter one extra row
			// at the end. onPostExecute removes it only if the last item is still null.
			if (items.size() > 0 && page > 1) {
				items.add(null);
				productsAdapter.notifyItemInserted(items.size() - 1);
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (items.size() > 0 && page > 1) {
				if (items.get(items.size() - 1) == null) {
					items.remove(items.size() - 1);
					// Notified at the removed row's index, which after removal equals
					// items.size().
					productsAdapter.notifyItemRemoved(items.size());
				}
			}

			Timber.d("OrdersListFragment - result: " + result);

			// A failed request gives its page number back and reopens the scroll latch, so the
			// same page is asked for again on the next scroll down.
			if (result == null) {
				page--;
				loadedTotal = 0;
			}

			// Results are dropped when the fragment is no longer attached to an activity.
			if (getActivity() != null && result != null) {
				addOrderProducts(result);
				Timber.d("result: " + result);
			}
		}
	}

	public void addOrderProducts(JSONObject result) {
		if (result.has("order_products")) {
			try {
				JSONArray jsonArray = result.getJSONArray("order_products");
				// An empty or missing order_products array adds nothing.
				if (jsonArray.length() > 0) {
					setItem(jsonArray);
				}
			} catch (JSONException e) {
				Timber.e(e);
			}
		}
	}
}
