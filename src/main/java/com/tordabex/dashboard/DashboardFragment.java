/*
 * Shows the dashboard statistics and lets the user pick the period they cover. The view holds the
 * chosen period and the custom range; applyPeriod turns them into from and to dates and hands them
 * to DashboardPresenter, and refresh then loads again. The presenter answers through the setters
 * here, which fill the count texts, the status and average rows and the bar chart. applyPeriod
 * must run before presenter.start or refresh, so that each load uses the chosen period.
 */
package com.tordabex.dashboard;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.InfoItem;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.ParentActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.ui.base.BaseFragment;
import com.tordabex.utils.SettingsHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Sales statistics of the current connection for a period: totals, orders per status, averages
 * and a bar per day, week or month of the period. Periods 0 to 10 are the named ranges of
 * SettingsHelper.getDateRangeByIndex; the last entry of the period list picks a custom range.
 * Tapping a status opens the orders list filtered by that status.
 */
public class DashboardFragment extends BaseFragment implements DashboardView {

    /**
     * Spinner position that opens the range dialog; it is stored in period only once a range is
     * chosen, and then applyPeriod formats customFrom and customTo instead of asking
     * SettingsHelper.
     */
    private static final int CUSTOM_PERIOD = 11;

    private Spinner periodSpinner;
    private TextView totalSalesText;
    private TextView ordersCountText;
    private TextView customersCountText;
    private TextView productsCountText;
    private LinearLayout statusStatsLayout;
    private LinearLayout averageStatsLayout;
    private LinearLayout chartLayout;
    private View chartEmptyView;

    /**
     * Starts at 0, the first named range, with both custom bounds 0 until a range is chosen.
     */
    private int period;
    private long customFrom;
    private long customTo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is set before the base class runs, and whatever the base class returns becomes
        // the fragment's view.
        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        periodSpinner = (Spinner) rootView.findViewById(R.id.period_spinner);
        totalSalesText = (TextView) rootView.findViewById(R.id.total_sales);
        ordersCountText = (TextView) rootView.findViewById(R.id.count_orders);
        customersCountText = (TextView) rootView.findViewById(R.id.count_customers);
        productsCountText = (TextView) rootView.findViewById(R.id.count_products);
        statusStatsLayout = (LinearLayout) rootView.findViewById(R.id.status_stats);
        averageStatsLayout = (LinearLayout) rootView.findViewById(R.id.average_stats);
        chartLayout = (LinearLayout) rootView.findViewById(R.id.chart);
        chartEmptyView = rootView.findViewById(R.id.chart_empty);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Assigned before the base class's onViewCreated runs.
        presenter = new DashboardPresenter(this);
        super.onViewCreated(view, savedInstanceState);

        ArrayAdapter<CharSequence> periods = ArrayAdapter.createFromResource(getActivity(),
                R.array.dashboard_periods, android.R.layout.simple_spinner_item);
        periods.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        periodSpinner.setAdapter(periods);
        // Without animation; the spinner shows the current period before the listener exists.
        periodSpinner.setSelection(period, false);
        // The first selection event repeats the period already applied, and is ignored.
        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                // The custom entry opens the dialog without changing period, so the old range
                // stays in use until a range comes back.
                if (position == CUSTOM_PERIOD) {
                    showDateRangeDialog();
                } else if (position != period) {
                    period = position;
                    applyPeriod();
                    presenter.refresh();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Sets the dates first so the first load from start uses them.
        applyPeriod();
        presenter.start();
    }

    /**
     * Passes the period and its dates (MM/dd/yyyy, as the server reads them) to the presenter.
     */
    private void applyPeriod() {
        String from;
        String to;
        if (period == CUSTOM_PERIOD) {
            // Locale.US gives ASCII digits and a fixed pattern whatever the device language; the
            // device time zone decides the day of each bound.
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            from = format.format(new Date(customFrom));
            to = format.format(new Date(customTo));
        } else {
            // The named range comes back as a map with keys date_from and date_to, already in the
            // same pattern.
            HashMap<String, String> range = SettingsHelper.getInstance().getDateRangeByIndex(period,
                    new SimpleDateFormat("MM/dd/yyyy", Locale.US));
            from = range.get("date_from");
            to = range.get("date_to");
        }
        ((DashboardPresenter) presenter).setPeriod(period, from, to);
    }

    /**
     * A range chosen in the dialog becomes the custom period; closing it without one returns the
     * list to the period in use.
     */
    private void showDateRangeDialog() {
        DateRangeDialog dialog = new DateRangeDialog();
        dialog.setInitialRange(customFrom, customTo);
        dialog.setListener(new DateRangeDialog.DateRangeListener() {
            @Override
            public void onRangeSelected(long start, long end) {
                // A bound of 0 or less means no range; selecting the old period fires
                // onItemSelected with position equal to period, which is ignored, so nothing
                // reloads.
                if (start <= 0 || end <= 0) {
                    periodSpinner.setSelection(period);
                    return;
                }
                customFrom = start;
                customTo = end;
                period = CUSTOM_PERIOD;
                applyPeriod();
                presenter.refresh();
            }
        });
        dialog.show(getFragmentManager(), "DateRangeDialog");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items go into the toolbar's own menu, cleared first so repeated calls do not add them
        // twice.
        Menu toolbarMenu = toolbar.getMenu();
        toolbarMenu.clear();
        inflater.inflate(R.menu.dashboard_menu, toolbarMenu);
        super.onCreateOptionsMenu(toolbarMenu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter:
                presenter.openFilter();
                return true;
            case R.id.action_refresh:
                presenter.refresh();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only on becoming visible: the drawer marks the dashboard and the presenter is told it is
        // shown again.
        if (!hidden) {
            ((ParentActivity) getActivity()).drawerMenu.setCheckedItem(R.id.item_dashboard);
            presenter.onShown();
        }
    }

    @Override
    public void setOrdersCount(String count) {
        ordersCountText.setText(count);
    }

    @Override
    public void setCustomersCount(String count) {
        customersCountText.setText(count);
    }

    @Override
    public void setProductsCount(String count) {
        productsCountText.setText(count);
    }

    @Override
    public void setTotalSales(String total) {
        totalSalesText.setText(Html.fromHtml(total));
    }

    @Override
    public void setOrderStatuses(List<OrderStatusTotalModel> statuses) {
        statusStatsLayout.removeAllViews();
        for (final OrderStatusTotalModel status : statuses) {
            // Concatenation turns the parsed total into plain text, so count 3 with total
            // "<b>$10</b>" shows "3  $10".
            View row = addRow(statusStatsLayout, new InfoItem(status.getName(),
                    status.getCount() + "  " + Html.fromHtml(status.getTotal())));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOrdersWithStatus(status.getCode());
                }
            });
        }
    }

    /**
     * The orders list reads the status from MainApp's current screen; a list already loaded is
     * loaded again with it.
     */
    private void showOrdersWithStatus(String statusCode) {
        // Set before switching screens so the orders list finds the status when it loads.
        MainApp.getInstance().setCurrentScreen(statusCode);
        Fragment orders = getFragmentManager().findFragmentByTag("ordersFragment");
        if (MainApp.getInstance().isTwoPane()) {
            ((TwoPaneActivity) getActivity()).showScreen(1);
        } else {
            ((OnePaneActivity) getActivity()).showFragment("ordersFragment", null);
        }
        // Only an orders list that already exists and has a presenter is refreshed here.
        if (orders instanceof BaseFragment && ((BaseFragment) orders).getPresenter() != null) {
            ((BaseFragment) orders).getPresenter().refresh();
        }
    }

    @Override
    public void setAverageStats(List<InfoItem> items) {
        averageStatsLayout.removeAllViews();
        for (InfoItem item : items) {
            addRow(averageStatsLayout, item);
        }
    }

    private View addRow(LinearLayout layout, InfoItem item) {
        // Inflated against the layout for its layout params but not attached, so addView adds it
        // once.
        View row = LayoutInflater.from(getActivity()).inflate(R.layout.info_card_item, layout, false);
        ((TextView) row.findViewById(R.id.title)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.value)).setText(item.getValue());
        layout.addView(row);
        return row;
    }

    /**
     * data_graphs.points: one {label, orders, sales} per day, week or month of the period; each
     * row is the label, a bar as long as its share of the best sales, and the sales.
     */
    @Override
    public void setGraphData(JSONObject json) {
        // Nothing is drawn and the empty view is left as it is; rows are appended, so earlier rows
        // stay until clearGraphs removes them.
        JSONArray points = json.optJSONArray("points");
        if (points == null || points.length() == 0) {
            return;
        }
        // The best sales sets the scale; with sales 50, 200 and 100 the shares are 0.25, 1 and
        // 0.5.
        double max = 0;
        for (int i = 0; i < points.length(); i++) {
            max = Math.max(max, points.optJSONObject(i).optDouble("sales", 0));
        }
        // Converts dp to pixels: the label column is 96 dp wide, the bar 12 dp high.
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < points.length(); i++) {
            JSONObject point = points.optJSONObject(i);
            // With max 0, every share is 0 instead of a division by zero.
            float share = max > 0 ? (float) (point.optDouble("sales", 0) / max) : 0;

            LinearLayout row = new LinearLayout(getActivity());
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView label = new TextView(getActivity());
            label.setText(point.optString("label"));
            row.addView(label, new LinearLayout.LayoutParams((int) (96 * density), ViewGroup.LayoutParams.WRAP_CONTENT));
            View bar = new View(getActivity());
            bar.setBackgroundResource(R.color.color_primary);
            // The bar's weight is its share and the spacer after it takes the rest, so the bar
            // fills that fraction of the room between label and value.
            row.addView(bar, new LinearLayout.LayoutParams(0, (int) (12 * density), share));
            row.addView(new View(getActivity()), new LinearLayout.LayoutParams(0, 1, 1 - share));
            TextView value = new TextView(getActivity());
            // Orders and sales are shown as the server sent them, without formatting.
            value.setText(point.optString("orders") + " / " + point.optString("sales"));
            row.addView(value, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            chartLayout.addView(row);
        }
        chartEmptyView.setVisibility(View.GONE);
    }

    @Override
    public void showEmptyChart() {
        chartEmptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void clearGraphs() {
        // Empties the three row layouts only; the count and total texts keep their values until
        // set again.
        chartLayout.removeAllViews();
        statusStatsLayout.removeAllViews();
        averageStatsLayout.removeAllViews();
    }

    @Override
    public void hideLoading() {
        hideRefreshing();
    }
}
