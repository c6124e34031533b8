/*
 * Loads store statistics for the dashboard from the current connection's module and pushes them
 * into a DashboardView. setPeriod stores the period and date range that load reads, so it has to
 * be called before load for a new range. load normalises the status filter, builds a
 * get_store_stats request, cancels any running load, and starts an AsyncTask. That task's
 * UI-thread callbacks reset the view and then fill in totals, status counts, average rows and
 * graphs. Default filter values are written back into the current connection object.
 */
package com.tordabex.dashboard;

import android.content.res.Resources;
import android.os.AsyncTask;

import com.google.gson.Gson;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.InfoItem;
import com.tordabex.MainApp;
import com.tordabex.ModuleUpdateChecker;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.ui.base.BasePresenter;
import com.tordabex.ui.base.BaseView;
import com.tordabex.utils.ErrorHandler;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardPresenter extends BasePresenter {

	DashboardPresenter(BaseView view) {
		super(view);
	}

	/**
	 * The period index (see load for the server's codes) and its dates, MM/dd/yyyy.
	 */
	void setPeriod(int period, String from, String to) {
		this.period = period;
		dateFrom = from;
		dateTo = to;
	}

	@Override
	public void load() {
		// The combination of "-1" statuses and withOrdersOnly 0 is replaced with empty statuses,
		// allStatuses 1 and withOrdersOnly 1, which are written into the connection so later loads
		// skip this branch.
		if (MainApp.getInstance().getCurrentConnection().orderStatuses.equals("-1")
				&& MainApp.getInstance().getCurrentConnection().withOrdersOnly == 0) {

			MainApp.getInstance().getCurrentConnection().orderStatuses = "";
			MainApp.getInstance().getCurrentConnection().allStatuses = 1;
			MainApp.getInstance().getCurrentConnection().withOrdersOnly = 1;
			view.showMessage(MainApp.getInstance().getResources().getString(R.string.the_default_value_is_set));
		}

		custWithOrders = MainApp.getInstance().getCurrentConnection().withOrdersOnly == 1;
		allStatuses = MainApp.getInstance().getCurrentConnection().allStatuses == 1;

		// Cancelling the older task keeps its result from arriving after this one, and that task
		// runs onCancelled on the UI thread instead of onPostExecute.
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}

		RequestParams params = new RequestParams();

		params.put("call_function", "get_store_stats");

		int custom_period = -1;
		// Maps the app's period index to the server's custom_period code, e.g. period 7 sends 8
		// and period 3 sends 2; an unlisted index sends no custom_period, only the explicit dates.
		switch (period) {
			case 3:
				custom_period = 2;
				break;
			case 5:
				custom_period = 3;
				break;
			case 6:
				custom_period = 4;
				break;
			case 7:
				custom_period = 8;
				break;
			case 8:
				custom_period = 5;
				break;
			case 9:
				custom_period = 6;
				break;
			case 10:
				custom_period = 7;
				break;
		}

		if (custom_period > -1) {
			params.put("custom_period", "" + custom_period);
		}

		params.put("stats_from", dateFrom);
		params.put("stats_to", dateTo);
		params.put("graph_from", dateFrom);
		params.put("graph_to", dateTo);
		params.put("cust_with_orders", custWithOrders ? "1" : "0");

		statuses = MainApp.getInstance().getCurrentConnection().orderStatuses;
		if (!ModuleUpdateChecker.getInstance().isModuleSupported(5011)
				&& statuses != null && !statuses.isEmpty()) {
			params.put("statuses", statuses);
		} else {
			params.put("statuses", statuses);
		}

		loadTask = new AsyncTask<RequestParams, Void, ApiResponse>() {

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the request, so placeholders replace the previous
				// period's figures.
				view.showProgress();
				reset();
			}

			@Override
			protected ApiResponse doInBackground(RequestParams... params) {
				// Runs off the UI thread, with a new connector for each request that uses the
				// connection current at that moment.
				ModuleConnector connector = new ModuleConnector();
				connector.setModule(MainApp.getInstance().getCurrentConnection());
				connector.setParams(params[0]);

				return connector.execute();
			}

			@Override
			protected void onPostExecute(ApiResponse result) {

				view.hideProgress();

				// A null result only hides the progress indicator and leaves the placeholders from
				// reset.
				if (result == null) return;

				if (result.hasError()) {
					loadingState.showError(ErrorHandler.getInstance().getMessage(result.errorCode));
					return;
				}

				if (result.json == null) return;

				// A missing key logs and skips the rest of this block: without order_status_stats,
				// neither averages nor module_version are handled, but totals and graphs below are
				// still set.
				try {
					JSONArray statuses = result.json.getJSONArray("order_status_stats");
					((DashboardView) view).setOrderStatuses(parseOrderStatuses(statuses));

					ModuleUpdateChecker versionChecker = ModuleUpdateChecker.getInstance();

					JSONObject avgObj = result.json.getJSONObject("data_graphs").getJSONObject("average");
					((DashboardView) view).setAverageStats(buildAverageRows(avgObj));

					String revision = "";
					if (result.json.has("module_version")) revision = result.json.getString("module_version");

					versionChecker.saveRevision(revision);

				} catch (JSONException e) {
					Timber.e(e);
				}

				((DashboardView) view).setTotalSales(result.json.optString("total_sales"));
				((DashboardView) view).setOrdersCount(result.json.optString("count_orders"));
				((DashboardView) view).setCustomersCount(result.json.optString("count_customers"));
				((DashboardView) view).setProductsCount(result.json.optString("count_products"));

				// Kept in its own try so a response without data_graphs still shows the totals
				// above, which optString sets to an empty string when a key is missing.
				try {
					((DashboardView) view).setGraphData(result.json.getJSONObject("data_graphs"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onCancelled() {
				// Reached when a newer load cancels this task.
				loadingState.onLoadFailed();
				loadingState.reset();
			}
		};
		loadTask.execute(params);
	}

	/**
	 * A group_by of month or week selects per-month or per-week labels, and any other value,
	 * including a missing key, selects per-day labels. The customer-average and returning-customer
	 * rows follow in every case. The view must be a DashboardFragment for the resource lookup.
	 */
	private ArrayList<InfoItem> buildAverageRows(JSONObject avg) {
		ArrayList<InfoItem> items = new ArrayList<>();
		Resources res = ((DashboardFragment) view).getResources();

		try {
			String g_by = "";
			if (avg.has("group_by")) {
				g_by = avg.getString("group_by");
			}

			if (g_by.equals("month")) {
				if (avg.has("avg_sum_orders")) {
					items.add(new InfoItem(res.getString(R.string.avg_order_value_month),
							avg.getString("avg_sum_orders"), true));
				}
				if (avg.has("avg_orders")) {
					items.add(new InfoItem(res.getString(R.string.avg_orders_month), avg.getString("avg_orders")));
				}
				if (avg.has("avg_customers")) {
					items.add(new InfoItem(res.getString(R.string.avg_customers_month), avg.getString("avg_customers")));
				}
			} else if (g_by.equals("week")) {
				if (avg.has("avg_sum_orders")) {
					items.add(new InfoItem(res.getString(R.string.avg_order_value_week), 
							avg.getString("avg_sum_orders"), true));
				}
				if (avg.has("avg_orders")) {
					items.add(new InfoItem(res.getString(R.string.avg_orders_week), avg.getString("avg_orders")));
				}
				if (avg.has("avg_customers")) {
					items.add(new InfoItem(res.getString(R.string.avg_customers_week), avg.getString("avg_customers")));
				}
			} else {
				if (avg.has("avg_sum_orders")) {
					items.add(new InfoItem(res.getString(R.string.avg_order_value_day), 
							avg.getString("avg_sum_orders"), true));
				}
				if (avg.has("avg_orders")) {
					items.add(new InfoItem(res.getString(R.string.avg_orders_day), avg.getString("avg_orders")));
				}
				if (avg.has("avg_customers")) {
					items.add(new InfoItem(res.getString(R.string.avg_customers_day), avg.getString("avg_customers")));
				}
			}

			if (avg.has("avg_cust_order")) {
				items.add(new InfoItem(res.getString(R.string.avg_order_value_customer), 
						avg.getString("avg_cust_order"), true));
			}
			if (avg.has("return_customers")) {
				items.add(new InfoItem(res.getString(R.string.quantity_of_returning_customers), 
						avg.getString("return_customers"), false));
			}

		} catch (JSONException e) {
			Timber.e(e);
		}

		return items;
	}

	/**
	 * Placeholders are "-.--" for sales and "-" for each count, and charts are cleared.
	 */
	@Override
	public void reset() {
		((DashboardView) view).setTotalSales("-.--");
		((DashboardView) view).setOrdersCount("-");
		((DashboardView) view).setCustomersCount("-");
		((DashboardView) view).setProductsCount("-");
		((DashboardView) view).clearGraphs();
		((DashboardView) view).showEmptyChart();
		((DashboardView) view).hideLoading();
	}

	/**
	 * Gson maps each element's JSON text to an OrderStatusTotalModel; an element that is not an
	 * object is logged and skipped, so the list can be shorter than the array.
	 */
	private List<OrderStatusTotalModel> parseOrderStatuses(JSONArray statuses) {
		Gson mapper = new Gson();
		List<OrderStatusTotalModel> models = new ArrayList<>();

		for (int i = 0; i < statuses.length(); i++) {
			try {
				OrderStatusTotalModel model = mapper.fromJson(statuses.getJSONObject(i).toString(),
						OrderStatusTotalModel.class);
				models.add(model);

			} catch (JSONException e) {
				Timber.e(e);
			}
		}

		return models;
	}
}
