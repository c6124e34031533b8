/*
 * Display operations the dashboard presenter calls to show placeholder or response values for
 * totals, order-status counts, averages and graphs, and to clear charts between loads.
 */
package com.tordabex.dashboard;

import com.tordabex.InfoItem;
import com.tordabex.ui.base.BaseView;

import java.util.List;

import org.json.JSONObject;

interface DashboardView extends BaseView {
	void setOrdersCount(String count);

	void setCustomersCount(String count);

	void showEmptyChart();

	void setProductsCount(String count);

	void setTotalSales(String total);

	void setGraphData(JSONObject json);

	void hideLoading();

	void setOrderStatuses(List<OrderStatusTotalModel> statuses);

	void setAverageStats(List<InfoItem> items);

	void clearGraphs();
}
