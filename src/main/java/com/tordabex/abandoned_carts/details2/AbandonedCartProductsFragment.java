/*
 * Shows the products of one abandoned cart in a scrolling list, and fetches more pages from the
 * current store connection as the user nears the bottom. The parent details fragment supplies the
 * cart through setCart and the first products through bindItem. After that, the scroll listener
 * calls loadNextPage, whose background task hands the JSON reply to parseProducts, which maps it
 * and appends it through setItem. The products list is shared by reference with the adapter, and a
 * null entry in it stands for the loading row while a request is out. The loading flag,
 * previousTotal and page keep the scroll listener from asking again while a page is pending.
 */
package com.tordabex.abandoned_carts.details2;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.abandoned_carts.AbandonedCartModel;
import com.tordabex.abandoned_carts.details.AbandonedCartDetailsFragment;
import com.tordabex.base.ObjectDetailFragment;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.products.ProductModel;
import com.tordabex.products.list.ProductListAdapter;
import com.tordabex.utils.ErrorHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

public class AbandonedCartProductsFragment extends ObjectDetailFragment {

	/**
	 * The cart whose products are listed. It is set by setCart or restored from the saved state
	 * under "item", and its id is sent with every page request.
	 */
	private AbandonedCartModel cart;
	/**
	 * Backing list handed to the adapter by reference, so entries added here show up in the list.
	 * It survives recreation because the instance is retained.
	 */
	ArrayList<ProductModel> products;
	int visibleCount;
	int firstVisibleItem;
	int totalCount;
	int page = 1;
	/**
	 * The last page request started. loadNextPage checks its status so it can skip a new request
	 * while one is running.
	 */
	CartDetailsTask loadTask;
	LinearLayoutManager layoutManager;
	ProductListAdapter adapter;
	/**
	 * Item count seen when the last page arrived. The scroll listener clears loading only once the
	 * count grows past it.
	 */
	private int previousTotal = 0;
	/**
	 * Starts true, so scrolling starts no request until the list holds at least one item.
	 */
	private boolean loading = true;
	/**
	 * How many rows before the end a downward scroll starts the next page.
	 */
	private int visibleThreshold = 5;

	/**
	 * Only a toast is shown when the adapter is empty; no empty view is toggled.
	 */
	private void showEmptyViewIfNeeded() {
		if (adapter.getItemCount() <= 0) {
			showToast(getString(R.string.no_products));
		}
	}

	/**
	 * Takes the whole reply object. A reply without "cart_products" leaves the list as it is and
	 * shows no message.
	 */
	public void parseProducts(JSONObject jsonArray) {
		if (!jsonArray.has("cart_products")){
			return;
		}
		try {
			JSONArray productArray = jsonArray.getJSONArray("cart_products");
			List<ProductModel> products = new ArrayList<>();

			Gson mapper = new Gson();

			if (productArray.length() > 0 && productArray != null) {
				int count = productArray.length();
				// Each entry is mapped on its own, so one bad entry is logged and skipped while
				// the rest are kept.
				for (int i = 0; i < count; i++) {
					try {
						ProductModel prod = mapper.fromJson(productArray.getJSONObject(i).toString(), ProductModel.class);
						if (prod != null) {
							products.add(prod);
						}
					} catch (JSONException | NumberFormatException | JsonSyntaxException e) {
						Timber.e(e);
					}
				}
			}

			setItem(products);
		} catch (JSONException e) {
			Timber.e(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers itself with the parent details fragment so the parent can reach this list.
		if (getParentFragment() instanceof AbandonedCartDetailsFragment) {
			((AbandonedCartDetailsFragment) getParentFragment()).productsView = this;
		}
		if (savedInstanceState != null) {
			// Restores the cart that onSaveInstanceState wrote under the same key.
			cart = savedInstanceState.getParcelable("item");
		}

		// The retained instance keeps products, page and the running task across a configuration
		// change, which is why onCreateView reuses an existing products list.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.items_tab_fragment, container, false);

		//init recycler view
		final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		layoutManager = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(false);

		// Reused when the retained instance already holds loaded products, so they survive a
		// rotation.
		if (products == null) {
			products = new ArrayList<>();
		}
		adapter = new ProductListAdapter(activity, products, true);
		recyclerView.setAdapter(adapter);

		//add scroll listener
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (dy > 0) //check for scroll down
				{
					visibleCount = layoutManager.getChildCount();
					totalCount = layoutManager.getItemCount();
					firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

					// An item count larger than previousTotal means the last page has arrived,
					// which re-arms the trigger.
					if (loading) {
						if (totalCount > previousTotal) {
							loading = false;
							previousTotal = totalCount;
						}
					}
					// Example: with 25 items, 8 rows on screen and the first visible row at
					// position 12, 25 - 8 = 17 is not above 12 + 5 = 17, so the next page is
					// requested.
					if (!loading && (totalCount - visibleCount) <= (firstVisibleItem + visibleThreshold)) {
						// End has been reached
						loadNextPage();

						// Stays true until the item count grows or the request returns null, so
						// further scrolling does not repeat the request.
						loading = true;
					}
				}
			}
		});

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putParcelable("item", cart);
	}

	/**
	 * Returns to the first-page state. The next loadNextPage then asks for page 2, because it
	 * increments page first.
	 */
	public void resetPagination() {
		page = 1;
		loading = true;
		previousTotal = 0;
		if (adapter != null) {
			adapter.clearProducts();
		}
	}

	public void loadNextPage() {
		// Without a current connection, an error is shown and nothing is requested or counted.
		if (MainApp.getInstance().getCurrentConnection() == null) {
			new ErrorHandler(context, activity).showError(1555561);
			return;
		}
		// While a task is running, a call gets through only when page is still 1, as right after a
		// reset.
		if ((loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) && page > 1) {
			return;
		}

		// Incremented before the request, so with page at 1 the call asks for page 2.
		// onPostExecute steps it back when the reply is null.
		page++;

		RequestParams params = new RequestParams();
		params.put("call_function", "get_abandoned_cart_details");

		params.put("cart_id", cart.getId_cart());
		// 25 products per page.
		params.put("show", String.valueOf(25));
		params.put("page", String.valueOf(page));

		loadTask = new CartDetailsTask();
		loadTask.execute(params);
	}

	@Override
	public void setItem(Object items) {
		// Expects an ArrayList of products, as built by parseProducts. Each one is appended to the
		// shared list and the adapter is handed the list again.
		ArrayList<ProductModel> prodItems = (ArrayList<ProductModel>) items;

		for (int i = 0; i < prodItems.size(); i++) {
			products.add(prodItems.get(i));
			adapter.setProducts(products);
		}

		showEmptyViewIfNeeded();
	}

	@Override
	public void bindItem(Object o) {
		// Unlike setItem, takes a raw JSON array and maps each entry, skipping ones that fail or
		// map to null. It shows no empty toast.
		JSONArray productItems = (JSONArray) o;
		Gson mapper = new Gson();

		int count = productItems.length();
		for (int i = 0; i < count; i++) {
			try {
				ProductModel prod = mapper.fromJson(productItems.getJSONObject(i).toString(), ProductModel.class);
				if (prod != null) {
					products.add(prod);
					adapter.setProducts(products);
				}
			} catch (JSONException | NumberFormatException | JsonSyntaxException e) {
				Timber.e(e);
			}
		}
	}

	public void setCart(AbandonedCartModel cart) {
		this.cart = cart;
	}

	private class CartDetailsTask extends AsyncTask<RequestParams, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(RequestParams... params) {
			ModuleConnector connector = new ModuleConnector();
			connector.setActivity(activity);
			// Runs on a background thread and stores the connection returned with the response as
			// the current one for later requests.
			connector.setModule(MainApp.getInstance().getCurrentConnection());
			connector.setParams(params[0]);
			connector.setShowErrorDialog(true);
			ApiResponse result = connector.execute();
			MainApp.getInstance().setCurrentConnection(result.connection);
			return result.json;
		}

		@Override
		protected void onPreExecute() {

			// page has already been incremented when this runs, so any page request made while
			// products are shown appends a null entry as the loading row.
			if (products.size() > 0 && page > 1) {
				products.add(null);
				adapter.notifyItemInserted(products.size() - 1);
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			// Removes that loading row only if the last entry is still the null placeholder.
			if (products.size() > 0 && page > 1) {
				if (products.get(products.size() - 1) == null) {
					products.remove(products.size() - 1);
					adapter.notifyItemRemoved(products.size());
				}
			}
			// A null reply undoes the page step and re-arms the scroll trigger, so scrolling down
			// again retries the same page.
			if (result == null) {
				page--;
				previousTotal = products.size();
				loading = false;
			}

			Timber.i("OrdersListFragment - result: " + result);

			// Stops before touching the list when the fragment has left its activity.
			if (getActivity() == null) return;
			if (result == null) return;

			parseProducts(result);

			Timber.i("result: " + result);
		}
	}
}
