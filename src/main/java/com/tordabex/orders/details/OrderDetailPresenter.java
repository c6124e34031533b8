/*
 * Loads and refreshes one order's details for OrderDetailsFragment. setOrder stores the order and
 * calls refresh unless it is the same order on the same connection. refresh cancels a running
 * request and asks the connected module for the order's info and first 25 items. On success it
 * fills status, totals, products, tracking and main info in the view. load fills the header from
 * the cached OrderModel and refreshes each tab before the request returns. reloadRequested, set by
 * onOrderChanged, cuts a refresh down to the status update alone.
 */
package com.tordabex.orders.details;

import android.graphics.Color;
import android.os.AsyncTask;

import com.tordabex.MainApp;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.events.ConnectionData;
import com.tordabex.orders.OrderModel;
import com.tordabex.ui.detail.BaseDetailLoader;
import com.tordabex.ui.detail.DetailView;
import com.tordabex.utils.ErrorHandler;
import com.tordabex.utils.SettingsHelper;
import com.tordabex.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class OrderDetailPresenter extends BaseDetailLoader {

	private OrderDetailsFragment infoView;

	private JSONArray actions;
	private boolean pdfInvoice;
	/**
	 * Flag that indicates an already loaded order should only be updated (with info retrieved from server)
	 */
	private boolean reloadRequested;

	/**
	 * Current order
	 */
	private OrderModel order;

	OrderDetailPresenter(DetailView view) {
		super(view);
		infoView = (OrderDetailsFragment) view;
	}

	/**
	 * Updates the PDF invoice flag from response data and refreshes the options menu.
	 *
	 * @param data response data
	 */
	private void applyPdfInvoiceFlag(JSONObject data) {
		// optString gives an empty string for a missing key, so only the exact string "1" turns
		// the flag on.
		pdfInvoice = data.optString("pdf_invoice").equals("1");
		if (view instanceof OrderDetailsView) {
			((OrderDetailsView) view).refreshOptionsMenu();
		}
	}

	/**
	 * Load order details
	 */
	@Override
	public void load() {
		infoView.setTotalText(order.getTotal_paid());
		infoView.setDateText(order.getDate_add());
		infoView.setOrderIdText(order.getCustomer());
		infoView.setTitleText(order.getId_order());
		infoView.hideEditStatus();

		infoView.refreshProducts();
		infoView.refreshTracking();
		infoView.refreshMainInfo();
		infoView.refreshSummary();
	}

	/**
	 * Force order refresh
	 */
	@Override
	public void refresh() {
		// Only a running task is cancelled; a pending or finished one is simply replaced by the
		// new task below.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}

		if (MainApp.getInstance().getCurrentConnection() == null) {
			return;
		}

		// Remembered so setOrder can tell whether the connection changed since the last request
		// for this order.
		selectedId = MainApp.getInstance().getCurrentConnection().id;
		RequestParams params = new RequestParams();
		params.put("call_function", "get_orders_info");
		params.put("order_id", order.getId_order());
		params.put("show", String.valueOf(25));
		params.put("page", "1");

		task = new AsyncTask<RequestParams, Void, ApiResponse>() {
			@Override
			protected ApiResponse doInBackground(RequestParams... params) {
				ModuleConnector connector = new ModuleConnector();
				connector.setModule(MainApp.getInstance().getCurrentConnection());
				connector.setParams(params[0]);
				return connector.execute();
			}

			@Override
			protected void onCancelled() {
				// A cancelled task that has already been replaced by a newer one leaves the
				// progress indicator to the newer request.
				if (task != this) {
					return;
				}
				view.hideProgress();
			}

			@Override
			protected void onPreExecute() {
				// A status-only reload keeps the current screen as it is and shows no progress.
				if (!reloadRequested) {
					load();
					view.showProgress();
				}
			}

			@Override
			protected void onPostExecute(ApiResponse response) {
				view.hideProgress();
				if (response == null) {
					view.showEmptyView();
					return;
				}

				// An error response also ends a pending status-only reload, so the next refresh
				// fills the whole screen again.
				if (response.hasError()) {
					view.showToast2(ErrorHandler.getInstance().getMessage(response.errorCode));
					reloadRequested = false;
					view.showEmptyView();
					return;
				}

				JSONObject data = response.json;
				if (data == null) {
					view.showEmptyView();
					return;
				}
				JSONObject jsonObject = data.optJSONObject("order_info");
				if (jsonObject == null) {
					view.showEmptyView();
					return;
				}

				((OrderDetailsFragment) view).showEditStatus();
				order.setOrd_status(jsonObject.optString("status"));
				order.setStatus_code(jsonObject.optString("status_code"));
				// Status codes with no configured colour are shown in black.
				int color = SettingsHelper.getColor(order.getStatus_code(), Color.BLACK);
				infoView.showStatus(order.getOrd_status(), color);

				// A status-only reload stops here, after the status has been updated.
				if (reloadRequested) {
					reloadRequested = false;
					return;
				}

				String total = jsonObject.optString("total_paid");
				infoView.setTotalText(total);
				customerId = jsonObject.optInt("id_customer");
				// The badge on tab 0 shows the product count, trimmed and parsed from
				// o_products_count.
				infoView.setTabBadge(0, StringUtils.toInt(response.json.optString("o_products_count").trim()));
				JSONArray order_products = response.json.optJSONArray("order_products");
				actions = response.json.optJSONArray("actions");

				infoView.onProductsUpdated(order_products, order);
				((OrderDetailsFragment) view).setTrackingInfo(response.json);
				((OrderDetailsFragment) view).setMainInfo(response.json);
				applyPdfInvoiceFlag(response.json);
			}
		};
		task.execute(params);
	}

	public void refreshStatusColor() {
		int color = SettingsHelper.getColor(order.getStatus_code(), Color.BLACK);
		infoView.showChangeStatusDialog(order.getOrd_status(), color);
	}

	public boolean getPdfInvoice(){
		return pdfInvoice;
	}

	public void setOrder(OrderModel order) {
		OrderModel prevOrder = this.order;
		this.order = order;

		// The same order id on the same connection skips the request. A different order, the first
		// order set, or a changed connection calls refresh.
		if((prevOrder != null) && (prevOrder.getOrderId() == order.getOrderId())){
			if(selectedId != MainApp.getInstance().getCurrentConnection().id){
				refresh();
			}
		}
		else {
			refresh();
		}

	}

	public void onOrderChanged(ConnectionData event) {
		// The event's storeTitle is compared with this order's id; a match refreshes only the
		// status.
		if (event.storeTitle.equals(order.getId_order())) {
			reloadRequested = true;
			refresh();
		}
	}

	public void setOrderStatus(String orderStatus, String orderStatusCode) {
		order.setStatus_code(orderStatusCode);
		order.setOrd_status(orderStatus);
	}
}
