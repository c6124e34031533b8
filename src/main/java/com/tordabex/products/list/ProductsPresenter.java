/*
 * Loads products page by page from the current store connection with POST requests, using either
 * the full product search or the ordered-products search, and fills the list the fragment's
 * adapter shows. Shared presenter state such as page, searchQuery, sortItem, dateFrom, dateTo,
 * statuses and loadingState, together with the grouping and ordered flags, shapes each request.
 * load() runs an AsyncTask: onPreExecute appends a null placeholder row for later pages, and
 * onPostExecute removes it, reports errors, and on success sets the count and appends parsed rows.
 * Mode and grouping changes store the grouping flag per connection id and call refresh().
 */
package com.tordabex.products.list;

import android.content.res.Resources;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.ModuleUpdateChecker;
import com.tordabex.ui.base.BasePresenter;
import com.tordabex.ui.base.BaseView;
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

public class ProductsPresenter extends BasePresenter {
	/**
	 * Defaults to true and is replaced in the constructor by the value saved under
	 * "group_by_products_" plus the connection id, when a connection exists.
	 */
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
	 * change. reset() assumes this has already run.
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

	/**
	 * The list is cleared in place, so the adapter's reference to it stays valid. The count and
	 * type labels are reset before the redraw.
	 */
	@Override
	public void reset() {
		((ProductsFragment)view).setCountText("0");
		((ProductsFragment)view).setTypeText("");
		products.clear();
		view.refreshList();
	}

	public void setOrdered(boolean ordered) {
		orderedMode = ordered;
		// Also moves the fragment's toolbar switch to the same mode through setProgressVisible.
		view.setProgressVisible(ordered);
	}

	@Override
	public void load() {
		// Only one load runs at a time; a call during a load is dropped. The current connection is
		// dereferenced below without a null check.
		if (isLoading()) {
			return;
		}

        supportsPrices = MainApp.getInstance().getCurrentConnection().priceSupport == 1;
        supportsTotals = MainApp.getInstance().getCurrentConnection().totalSupport == 1;

		statuses = MainApp.getInstance().getCurrentConnection().orderStatuses;

		RequestParams params = new RequestParams();

		if (orderedMode) { // Ordered products
			params.put("call_function", "search_products_ordered");
			params.put("products_from", dateFrom);
			params.put("products_to", dateTo);

			if ("-1".equals(statuses)) { // nothing selected in the status filter
				// Returning here leaves page untouched, so the next load asks for the same
				// page.
				view.showEmptyView();
                view.showMessage(MainApp.getInstance().getString(
                        R.string.choose_some_criteria_in_filter));
				return;
			}

			ModuleUpdateChecker moduleUpdateChecker = ModuleUpdateChecker
					.getInstance();
			if (moduleUpdateChecker.isModuleSupported(5011)
					|| (statuses == null || statuses.isEmpty())) {
				params.put("statuses", statuses);
			} else {
				params.put("statuses", statuses);
			}

            // The grouping flag is sent only for ordered products; the full product search ignores
            // it.
            if (groupByProduct) {
				params.put("group_by_product_id", "1");
			}
		} else {
			params.put("call_function", "search_products");
		}

		// Page size 25. A search matches the query against product id, SKU and name.
		params.put("show", String.valueOf(25));

		if (searchQuery != null && searchQuery.length() > 0) {
			params.put("val", searchQuery);
			params.put("params", "pr_id|pr_sku|pr_name");
		}

        if (MainApp.getInstance().getCurrentConnection().showProductThumbs != 1) {
			params.put("without_thumbnails", "1");
		}

		if (sortItem == null) { // loading the sort preferences
            loadSortPreference();
        }
		params.put("sort_by", sortItem.getItemId());
		// A selected sort item means ascending order, otherwise descending.
		if (sortItem.isSelected())
			params.put("order_by", "asc");
		else
			params.put("order_by", "desc");

		// The page is advanced before the request, so a load starting from page 0 asks for page 1.
		page++;
		params.put("page", String.valueOf(page));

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
				// ignoreCancel absorbs exactly one cancellation without reporting a failed load,
				// then resets itself.
				if (!ignoreCancel) {
					loadingState.reset();
					loadingState.onLoadFailed();
				} else {
					ignoreCancel = false;
				}
			}

			@Override
			protected void onPreExecute() {
				view.prepareFirstPage();
				// The full-screen progress appears only for the first page. A placeholder row is
				// added only below existing rows on later pages: 25 rows on page 2 become 26
				// entries with null at index 25.
				if (page == 1) {
					view.showFullProgress();
				}
				view.showProgress();

				if (products.size() > 0 && page > 1) {
					products.add(null);
					view.onItemAdded();
				}
			}
			@Override
			protected void onPostExecute(ApiResponse result) {
				view.hideProgress();

				// Only a trailing null is removed, so real rows are never dropped.
				if (products.size() > 0 && page > 1 && products.get(products.size() - 1) == null) {
					products.remove(products.size() - 1);
					view.notifyItemRemoved();
				}

				// A null response or missing JSON counts as a failed load, while an API error
				// shows its mapped message and the empty view.
				if (result == null) {
					loadingState.onLoadFailed();
					return;
				}

				if (result.hasError()) {
					view.showMessage(ErrorHandler.getInstance().getMessage(result.errorCode));
					view.showEmptyView();
					return;
				}

				if (result.json == null) {
					loadingState.onLoadFailed();
					return;
				}

				// Results are applied only if the task was not cancelled, the fragment still has
				// an activity and the view is active.
				if (!isCancelled() && ((ProductsFragment)view).getActivity() != null &&
                        view.isActive()) {
					loadingState.onLoadSucceeded();
					showProductsCount(result.json);
					parseProducts(result.json);
				}
			}
		};

		loadTask.execute(params);
	}

	/**
	 * Id, name and quantity are always offered. Ordered mode adds total ordered, and the full list
	 * adds price and status; each key is sent as sort_by.
	 */
	@Override
	public void initSortOptions() {
		Resources resources = MainApp.getInstance().getResources();
		sortOptions.add(new SortItem(resources.getString(R.string.str_product_id), "id"));
		sortOptions.add(new SortItem(resources.getString(R.string.str_product_name), "name"));
		sortOptions.add(new SortItem(resources.getString(R.string.product_quantity), "qty"));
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

		// Each mode keeps its own saved sort. On first use id is saved as the default, so later
		// loads find it.
		String key;
		if (orderedMode)
			key = "productsFragment_ordered";
		else
			key = "productsFragment";

		PreferenceController controller = new PreferenceController(MainApp.getInstance());
		sortItem = controller.loadSorting(key);
		if (sortItem == null) {
			sortItem = new SortItem(MainApp.getInstance().getString(R.string.str_product_id), "id");
			controller.saveSorting(key, sortItem);
		}
	}

	/**
	 * The add button, group-by item and filter show only in ordered mode. The grouping flag is
	 * saved before refresh() reloads the list in the new mode.
	 */
	void onOrderedChanged(boolean ordered) {
        if (ordered) {
            ((ProductsFragment) view).showAddButton();
            ((ProductsFragment) view).showGroupByProductItem();
            ((ProductsFragment) view).showFilterItem();
        }
        else {
            ((ProductsFragment) view).hideAddButton();
            ((ProductsFragment) view).hideGroupByProductItem();
            ((ProductsFragment) view).hideFilterItem();
        }
		((ProductsFragment) view).applyOrderedMode(ordered);

		orderedMode = ordered;

        PreferenceController controller = new PreferenceController(MainApp.getInstance());
        if (MainApp.getInstance().getCurrentConnection() != null) {
            controller.putBoolean("group_by_products_" + MainApp.getInstance().getCurrentConnection().id, groupByProduct);
        }

        refresh();
    }

	private void parseProducts(JSONObject result) {
		if (result == null && page == 1) {
			view.showEmptyView();
			return;
		}
		// Each product is mapped with Gson on its own; a malformed entry is logged and skipped, so
		// the rest of the page still loads. Grouped rows have their order id cleared. An empty
		// first page shows the empty view, while an empty later page leaves the list as it is.
		JSONArray productsArray = result.optJSONArray("products");
		if (productsArray != null && productsArray.length() > 0) {
            Gson mapper = new Gson();

			for (int j = 0; j < productsArray.length(); j++) {
				try {
					ProductModel product = mapper.fromJson(
                            productsArray.getJSONObject(j).toString(), ProductModel.class);

					if (groupByProduct)
						product.setOrder_id(null);
					products.add(product);
				} catch (JSONException | JsonSyntaxException | NumberFormatException e) {
					Timber.e(e);
				}
			}
			view.refreshList();
			if (MainApp.getInstance().isTwoPane())
				view.reloadIfNotEmpty();
		} else {
			if (page == 1) {
				view.showEmptyView();
			}
		}
	}

	/**
	 * The choice is saved before the module check with 5004, so it persists even when the upgrade
	 * dialog stops the reload. Otherwise the sort preference is reread, the menu check marks
	 * updated and the list refreshed.
	 */
	void setGroupByProduct(boolean groupByProduct) {
		this.groupByProduct = groupByProduct;

        if (MainApp.getInstance().getCurrentConnection() == null) return;

        PreferenceController controller = new PreferenceController(MainApp.getInstance());
        controller.putBoolean("group_by_products_" + MainApp.getInstance().getCurrentConnection().id, this.groupByProduct);

		ModuleUpdateChecker moduleUpdateChecker = ModuleUpdateChecker
				.getInstance();
		if (!moduleUpdateChecker.isModuleSupported(5004)) {
			moduleUpdateChecker.showUpgradeDialog(((ProductsFragment) view).getActivity(),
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

		// A missing products_count is read as "0", which the count label then shows.
		totalCount = StringUtils.toInt(result.optString("products_count", "0"));
		((ProductsFragment) view).setCountText(String.valueOf(totalCount));

		if (orderedMode){
			((ProductsFragment) view).setTypeText(((ProductsFragment) view).getContext().getResources().getString(R.string.ordered_products));
		}
		else {
			((ProductsFragment) view).setTypeText(((ProductsFragment) view).getContext().getResources().getString(R.string.all_products));
		}
	}

	void onEmptyAction () {

    }
}
