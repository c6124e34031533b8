package com.tordabex.products.list;

import android.content.res.Resources;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.ModuleUpdateChecker;
import com.tordabex.base.list.BasePresenter;
import com.tordabex.base.list.BaseView;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.connection.ApiResponse;
import com.tordabex.utils.ErrorHandler;
import com.tordabex.utils.StringUtils;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.products.ProductModel;
import com.tordabex.sorting.SortItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

/**
 * Owns the product list shared with the adapter. The group-by-product choice is stored per
 * connection under "group_by_products_<id>", for example "group_by_products_3".
 */
public class ProductsPresenter extends BasePresenter {
	private boolean groupByProduct = true;
	private boolean orderedMode = false;
	
	private List<ProductModel> products;
	private ProductListView view;

	ProductsPresenter(BaseView view) {
		super(view);
		this.view = (ProductListView) view;

        if (MainApp.getInstance().getCurrentConnection() != null) {
            PreferenceController controller = new PreferenceController(MainApp.getInstance());
            groupByProduct = controller.getBoolean("group_by_products_" + MainApp.getInstance().getCurrentConnection().id);
        }
	}

	/**
	 * Created on first use and never replaced afterwards, so the adapter bound to it sees every
	 * change. clear() assumes this has already run.
	 */
	public List<ProductModel> getProducts() {
		if (products == null)
			products = new ArrayList<>();
		return products;
	}

	boolean isGroupByProduct() {
		return groupByProduct;
	}

	boolean isOrdered() {
		return orderedMode;
	}

	@Override
	public void clear() {
		((ProductsFragment)baseView).setCountText("0");
		((ProductsFragment)baseView).setTypeText("");
		products.clear();
		baseView.notifyDataSetChanged();
	}

	public void setOrdered(boolean ordered) {
		orderedMode = ordered;
		view.setProgressVisible(ordered);
	}

	@Override
	public void load() {
		if (isLoading()) {
			return;
		}

        supportsPrices = MainApp.getInstance().getCurrentConnection().priceSupport == 1;
        supportsTotals = MainApp.getInstance().getCurrentConnection().totalSupport == 1;

		statusFilter = MainApp.getInstance().getCurrentConnection().orderStatuses;

		RequestParams params = new RequestParams();

		if (orderedMode) { // Ordered products
			params.put("call_function", "search_products_ordered");
			params.put("products_from", productsFrom);
			params.put("products_to", productsTo);

			if (statusFilter.equals("-1")) { // nothing selected in the status filter
				// Returning here leaves pageNumber untouched, so the next load asks for the same
				// page.
				view.showEmptyView();
                view.showNotice(MainApp.getInstance().getString(
                        R.string.choose_some_criteria_in_filter));
				return;
			}

			ModuleUpdateChecker moduleUpdateChecker = ModuleUpdateChecker
					.getInstance();
			if (moduleUpdateChecker.isMethodSupported(5011)
					|| (statusFilter == null || statusFilter.isEmpty())) {
				params.put("statuses", statusFilter);
			} else {
				params.put("statuses", statusFilter);
			}

            if (groupByProduct) {
				params.put("group_by_product_id", "1");
			}
		} else {
			params.put("call_function", "search_products");
		}

		// Page size: 25 products per request.
		params.put("show", String.valueOf(25));

		if (searchQuery != null && searchQuery.length() > 0) {
			params.put("val", searchQuery);
			params.put("params", "pr_id|pr_sku|pr_name");
		}

        if (MainApp.getInstance().getCurrentConnection().showProductThumbs != 1) {
			params.put("without_thumbnails", "1");
		}

		// loadSortPreference leaves sortItem null when there is no connection, which load already
		// rules out.
		if (sortItem == null) { // loading the sort preferences
            loadSortPreference();
        }
		params.put("sort_by", sortItem.getKey());
		if (sortItem.isAscending())
			params.put("order_by", "asc");
		else
			params.put("order_by", "desc");

		// Incremented before sending, so page 1 is the first request. Full-screen progress and the
		// empty view depend on that.
		pageNumber++;
		params.put("page", String.valueOf(pageNumber));

		loadTask = new AsyncTask<RequestParams, Void, ApiResponse>() {

			@Override
			protected ApiResponse doInBackground(RequestParams... arg0) {
				ModuleConnector connector = new ModuleConnector();
				connector.setModule(MainApp.getInstance().getCurrentConnection());
				connector.setParams(arg0[0]);
				connector.setRequestMethod("POST");
				return connector.execute();
			}

			@Override
			protected void onCancelled() {
				// skipNextCancel absorbs exactly one cancellation without reporting a failed load,
				// then resets itself.
				if (!skipNextCancel) {
					pageLoader.resetLoading();
					pageLoader.onLoadFailed();
				} else {
					skipNextCancel = false;
				}
			}

			@Override
			protected void onPreExecute() {
				baseView.onLoadStarted();
				if (pageNumber == 1) {
					baseView.showFullProgress();
				}
				baseView.showProgress();

				// On later pages a null entry is appended as the loading row. It is removed below
				// only if it is still the last item.
				if (products.size() > 0 && pageNumber > 1) {
					products.add(null);
					baseView.notifyItemInserted();
				}
			}
			@Override
			protected void onPostExecute(ApiResponse result) {
				baseView.hideProgress();

				if (result == null) {
					pageLoader.onLoadFailed();
					return;
				}

				if (result.hasError()) {
					baseView.showMessage(ErrorHandler.getInstance().getMessage(result.errorCode));
					baseView.showEmptyView();
					return;
				}

				if (result.json == null) {
					pageLoader.onLoadFailed();
					return;
				}

				// Results are dropped if the task was cancelled or the fragment is detached or
				// inactive.
				if (!isCancelled() && ((ProductsFragment)baseView).getActivity() != null &&
                        baseView.isActive()) {
					if (products.size() > 0 && pageNumber > 1 && products.get(products.size() - 1) == null) {
						products.remove(products.size() - 1);
						baseView.notifyItemRemoved();
					}

					pageLoader.onLoadFinished();
					showProductsCount(result.json);
					parseProducts(result.json);
				}
			}
		};

		loadTask.execute(params);
	}

	@Override
	public void buildSortOptions() {
		Resources resources = MainApp.getInstance().getResources();
		sortOptions.add(new SortItem(resources.getString(R.string.str_product_id), "id"));
		sortOptions.add(new SortItem(resources.getString(R.string.str_product_name), "name"));
		sortOptions.add(new SortItem(resources.getString(R.string.product_quantity), "qty"));
		// Ordered products sort by total ordered instead of price and status.
		if(orderedMode) {
			sortOptions.add(new SortItem(resources.getString(R.string.total_ordered), "total"));
		}
		else {
			sortOptions.add(new SortItem(resources.getString(R.string.product_price), "price"));
			sortOptions.add(new SortItem(resources.getString(R.string.product_status), "status"));
		}
	}

	@Override
	public void loadSortPreference()
    {
		if (MainApp.getInstance().getCurrentConnection() == null) {
			return;
		}

		// Each mode keeps its own sort. If nothing is stored, sorting by id is saved as the
		// default on first use.
		String key;
		if (orderedMode)
			key = "productsFragment_ordered";
		else
			key = "productsFragment";

		PreferenceController controller = new PreferenceController(MainApp.getInstance());
		sortItem = controller.getSortItem(key);
		if (sortItem == null) {
			sortItem = new SortItem(MainApp.getInstance().getString(R.string.str_product_id), "id");
			controller.putSortItem(key, sortItem);
		}
	}

	/**
	 * Swaps the ordered-only controls and reloads. The group-by flag is saved unchanged here.
	 */
	void onOrderedChanged(boolean ordered) {
        if (ordered) {
            ((ProductsFragment) baseView).showAddButton();
            ((ProductsFragment) baseView).showGroupByProductItem();
            ((ProductsFragment) baseView).showFilterItem();
        }
        else {
            ((ProductsFragment) baseView).hideAddButton();
            ((ProductsFragment) baseView).hideGroupByProductItem();
            ((ProductsFragment) baseView).hideFilterItem();
        }
		((ProductsFragment) baseView).applyOrderedMode(ordered);

		orderedMode = ordered;

        PreferenceController controller = new PreferenceController(MainApp.getInstance());
        if (MainApp.getInstance().getCurrentConnection() != null) {
            controller.putBoolean("group_by_products_" + MainApp.getInstance().getCurrentConnection().id, groupByProduct);
        }

        refresh();
    }

	private void parseProducts(JSONObject result) {
		if (result == null && pageNumber == 1) {
			baseView.showEmptyView();
			return;
		}
		JSONArray productsArray = result.optJSONArray("products");
		if (productsArray != null && productsArray.length() > 0) {
            Gson mapper = new Gson();

			for (int j = 0; j < productsArray.length(); j++) {
				try {
					ProductModel product = mapper.fromJson(
                            productsArray.getJSONObject(j).toString(), ProductModel.class);

					// Grouped rows represent a product across orders, so the order id is cleared.
					if (groupByProduct)
						product.setOrder_id(null);
					products.add(product);
				} catch (JSONException | JsonSyntaxException | NumberFormatException e) {
					Timber.e(e);
				}
			}
			baseView.notifyDataSetChanged();
			if (MainApp.getInstance().isTwoPane())
				baseView.clearAdapter();
		} else {
			// An empty page after the first one just means the end of the list, so no empty view
			// is shown.
			if (pageNumber == 1) {
				baseView.showEmptyView();
			}
		}
	}

	/**
	 * The preference is written before the server check, so the choice persists even when method
	 * 5004 is missing and no reload happens. Without a connection the flag lives only in memory.
	 */
	void setGroupByProduct(boolean groupByProduct) {
		this.groupByProduct = groupByProduct;

        if (MainApp.getInstance().getCurrentConnection() == null) return;

        PreferenceController controller = new PreferenceController(MainApp.getInstance());
        controller.putBoolean("group_by_products_" + MainApp.getInstance().getCurrentConnection().id, this.groupByProduct);

		ModuleUpdateChecker moduleUpdateChecker = ModuleUpdateChecker
				.getInstance();
		if (!moduleUpdateChecker.isMethodSupported(5004)) {
			moduleUpdateChecker.showUpdateMessage(((ProductsFragment)pageLoader).getActivity(),
					MainApp.getInstance(), 5004);
			return;
		}

		loadSortPreference();

		view.setEmptyVisible(this.groupByProduct);

		refresh();
	}

    /**
     *  Show products count
     */
	private void showProductsCount(JSONObject result) {
		if (result == null)
			return;

		// A missing products_count falls back to "0". This is the server's total, not the number
		// of rows loaded so far.
		productsCount = StringUtils.toInt(result.optString("products_count", "0"));
		((ProductsFragment) baseView).setCountText(String.valueOf(productsCount));

		if (orderedMode){
			((ProductsFragment) baseView).setTypeText(((ProductsFragment) baseView).getContext().getResources().getString(R.string.ordered_products));
		}
		else {
			((ProductsFragment) baseView).setTypeText(((ProductsFragment) baseView).getContext().getResources().getString(R.string.all_products));
		}
	}

	void onEmptyAction () {

    }
}
