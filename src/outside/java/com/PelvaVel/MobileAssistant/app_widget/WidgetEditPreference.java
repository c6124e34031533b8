/*
 * Activity that edits the settings of one home-screen app widget and previews its store stats.
 * onCreate applies the app language, reads the widget id from the intent extras, opens the
 * per-widget preferences file "Widget_Prefs_<id>" and registers two receivers. It then fills the
 * connection spinner from the connection database and calls bindViews, which wires the preview
 * views and calls loadStats. loadStats either starts a StatsLoadTask for a "get_store_stats"
 * request or falls back to showCachedData, which reads the JSON file cached for this widget id.
 * onDestroy starts UpdateWidgetService for the widget and unregisters both receivers.
 */
package com.PelvaVel.MobileAssistant.app_widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.MainApp;
import com.PelvaVel.MobileAssistant.R;
import com.PelvaVel.MobileAssistant.ApiConnection;
import com.PelvaVel.MobileAssistant.orders.FilterDialog;
import com.PelvaVel.MobileAssistant.widgets.WidgetConnectionItem;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetEditPreference extends Activity {

	Context appContext;
	FilterDialog ordersFilter;

	TextView configNameView, lastUpdateView, countOrdersView,
			countCustomersView, totalSalesView, selectedPeriodView;

	StatsLoadTask statsTask;

	ApiConnection networkHelper;

	ImageButton updateButton;

	BroadcastReceiver updateReceiver;
	private BroadcastReceiver prefsReceiver;

	SharedPreferences widgetPrefs;

	/**
	 * Set in onCreate with a default of "0" and used by onResume to build the filter-button label
	 * key. loadStats declares its own local of the same name, with a default of -1.
	 */
	int connConfigId = 0;

	com.google.android.gms.analytics.GoogleAnalytics analyticsTracker;
	com.google.android.gms.analytics.Tracker defaultTracker;
	Button filterOrdersButton;
	EditText titleEdit;

	com.PelvaVel.MobileAssistant.database.ConnectionDatabase databaseHelper;

	public Activity hostActivity;

	Spinner datePeriodSpinner;

	/**
	 * Stays 0 until onCreate reads it from the extras. It names the preferences file and the cache
	 * file, and it is sent to UpdateWidgetService on destroy.
	 */
	int appWidgetId = 0;

	/**
	 * The cache file is this prefix plus "_" and the widget id, so widget 7 reads
	 * "widget_last_data_7".
	 */
	final String lastDataFilePrefix = "widget_last_data";

	public WidgetEditPreference() {

		// The listeners are built here so they already exist when onCreate and bindViews attach
		// them; each one gets this activity.
		prefsReceiver = new PrefsReceiver(this);
		filterClickListener = new FilterClickListener2(this);
		detailsClickListener = new DetailsClickListener(this);
		refreshClickListener = new RefreshClickListener2(this);

	}

	/**
	 * Needs setContentView, widgetPrefs, titleEdit and networkHelper to be set first, because
	 * loadStats at the end uses them. The refresh button gets refreshClickListener, and every
	 * other preview view opens the details through detailsClickListener.
	 */
	final void bindViews() {

		configNameView = (TextView) this.findViewById(R.id.config_name);
		configNameView.setOnClickListener(detailsClickListener);

		updateButton = (ImageButton) this
				.findViewById(R.id.updateWidgetImageButton);
		updateButton.setOnClickListener(refreshClickListener);

		RelativeLayout layoutNewOrders = (RelativeLayout) this
				.findViewById(R.id.newOrdersLayout);
		layoutNewOrders.setOnClickListener(detailsClickListener);

		LinearLayout layoutSales = (LinearLayout) this
				.findViewById(R.id.salesLayout);
		layoutSales.setOnClickListener(detailsClickListener);

		LinearLayout layoutOrders = (LinearLayout) this
				.findViewById(R.id.orderLayout);
		layoutOrders.setOnClickListener(detailsClickListener);

		LinearLayout layoutCustomers = (LinearLayout) this
				.findViewById(R.id.customerLayout);
		layoutCustomers.setOnClickListener(detailsClickListener);

		LinearLayout layoutStoreName = (LinearLayout) this
				.findViewById(R.id.storeNameLayout);
		layoutStoreName.setOnClickListener(detailsClickListener);

		lastUpdateView = (TextView) this.findViewById(R.id.last_update);
		lastUpdateView.setOnClickListener(detailsClickListener);

		countOrdersView = (TextView) this.findViewById(R.id.count_orders);
		countOrdersView.setOnClickListener(detailsClickListener);

		countCustomersView = (TextView) this
				.findViewById(R.id.count_customers);
		countCustomersView.setOnClickListener(detailsClickListener);

		totalSalesView = (TextView) this.findViewById(R.id.total_sales);
		totalSalesView.setOnClickListener(detailsClickListener);

		selectedPeriodView = (TextView) this
				.findViewById(R.id.selected_period);
		selectedPeriodView.setOnClickListener(detailsClickListener);

		loadStats();

	}

	// Reads the stats last cached for this widget, or "" if there are none
	private String readCachedData() {
		String res = "";
		try {
			// When nothing has been cached yet, openFileInput throws FileNotFoundException, which
			// is caught, so the method returns "".
			InputStream inputStream = openFileInput(lastDataFilePrefix + "_"
					+ appWidgetId);

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(
						inputStream);
				BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				// readLine strips the line ends, so the lines are joined with no separator.
				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString);
				}

				inputStream.close();
				res = stringBuilder.toString();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return res;
	}

	public void loadStats() {

		// The connection id is kept as a string. The "-1" default means no connection has been
		// chosen, and then nothing below runs.
		int connConfigId = Integer.valueOf(widgetPrefs.getString(
				"widget_conn_config", "-1"));

		if (connConfigId > -1) {

			String store_url, store_title;

			// Sent to the server with the request. showCachedData overwrites it with the value
			// found in the cache.
			String last_order_id = widgetPrefs.getString("last_order_id", "0");

			try {
				com.PelvaVel.MobileAssistant.database.ConnectionDatabase connectionDatabaseHelper = new com.PelvaVel.MobileAssistant.database.ConnectionDatabase(
						appContext);

				connectionDatabaseHelper.open();

				HashMap<String, String> connection = connectionDatabaseHelper
						.getConnection(connConfigId);
				connectionDatabaseHelper.close();
				// An empty map means the id is not in the database. That case, and any exception
				// from the lookup, returns without touching the views.
				if (connection.size() != 0) {

					store_url = connection.get("store_url");
					store_title = connection.get("store_title");

					// The saved widget title wins; without one, the store title is shown in both
					// the preview and the edit box.
					String widget_title = widgetPrefs.getString("widget_title",
							store_title);
					configNameView.setText(widget_title);
					titleEdit.setText(widget_title);
				} else {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();

				return;
			}

			// Without a store address or a network only the cached stats are shown
			if (store_url.equals("") || store_url.equals("http://")
					|| !networkHelper.isNetworkAvailable()) {
				showCachedData();
				updateButton
						.setImageResource(R.drawable.refresh);

				return;
			}

			SimpleDateFormat currentDateformat = new SimpleDateFormat(
					"MM/dd/yyyy");
			currentDateformat.format(new Date());

			String requestMethod = "get_store_stats";

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

			nameValuePairs.add(new BasicNameValuePair("call_function",
					requestMethod));

			nameValuePairs.add(new BasicNameValuePair("last_order_id",
					last_order_id));

			String statuses;

			nameValuePairs.add(new BasicNameValuePair("data_for_widget", "1"));
			DatePeriod datePeriod = new DatePeriod();

			// The period is an index, which DatePeriod.getDates turns into a "date_from"/"date_to"
			// pair for the request.
			int periodId = widgetPrefs.getInt("widget_date_period", 0);

			HashMap<String, String> dates = datePeriod
					.getDates(periodId, appContext);
			String dateFrom = dates.get("date_from");
			String dateTo = dates.get("date_to");

			nameValuePairs.add(new BasicNameValuePair("stats_from", dateFrom));
			nameValuePairs.add(new BasicNameValuePair("stats_to", dateTo));

			// The status filter is saved per connection; connection 3, for example, reads
			// "orders_statuses_3". It is only sent when it is non-empty.
			statuses = widgetPrefs.getString("orders_statuses_"
					+ String.valueOf(connConfigId), "");

			if (statuses.length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("statuses", statuses));
			}

			// A new task starts only when none exists or the last one's status name is not
			// "RUNNING". Repeated refresh calls during a load therefore do not send a second
			// request.
			if (statsTask == null
					|| !statsTask.getStatus().toString().equals("RUNNING")) {

				statsTask = new StatsLoadTask(this, appContext,
						connConfigId);

				statsTask.execute(nameValuePairs);
			}

		}

	}

	public void showCachedData() {
		// new JSONObject("") throws JSONException, so an empty or unreadable cache leaves stats
		// null, and the placeholders "-" and "-.--" are shown.
		JSONObject stats = null;
		try {
			stats = new JSONObject(readCachedData());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String last_update = "";
		String date_select = "";
		String count_orders = "-";
		String count_customers = "-";
		String total_sales = "-.--";

		String tmp_json;

		if (stats != null) {
			try {
				Date currentDate = new Date();

				java.text.DateFormat df = android.text.format.DateFormat
						.getDateFormat(appContext);
				java.text.DateFormat tf = android.text.format.DateFormat
						.getTimeFormat(appContext);

				String substDate = df.format(currentDate) + " "
						+ tf.format(currentDate);

				if (stats.has("last_update")) {
					tmp_json = stats.getString("last_update");
					last_update = tmp_json;
				} else {
					// When the cache has no "last_update", the current date and time are shown in
					// the device's date and time formats.
					last_update = substDate;
				}

				lastUpdateView.setText(last_update);

				if (stats.has("count_orders")) {
					tmp_json = stats.getString("count_orders");
					// Cached values may hold HTML, so each one is rendered to plain text before
					// display.
					count_orders = String.valueOf(Html.fromHtml(tmp_json));
				}
				if (stats.has("count_customers")) {
					tmp_json = stats.getString("count_customers");
					count_customers = String.valueOf(Html.fromHtml(tmp_json));
				}
				if (stats.has("total_sales")) {
					tmp_json = stats.getString("total_sales");
					total_sales = String.valueOf(Html.fromHtml(tmp_json));
				}

				String last_order_id = "0";
				if (stats.has("last_order_id")) {

					tmp_json = stats.getString("last_order_id");
					last_order_id = String.valueOf(Html.fromHtml(tmp_json));

					// An empty id is stored as "0", which matches the default loadStats sends.
					if (last_order_id.equals("")) {
						last_order_id = "0";
					}
				}

				SharedPreferences.Editor editor = widgetPrefs.edit();

				editor.putString("last_order_id", last_order_id);

				// Saving here means the next loadStats sends the last order id taken from the
				// cache.
				editor.commit();

				// The refresh icon is reset whether or not the cache parsed, but not when reading
				// a key throws.
				updateButton
						.setImageResource(R.drawable.refresh);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			updateButton
					.setImageResource(R.drawable.refresh);
		}

		// This opens the same per-widget preferences file as widgetPrefs, by name.
		SharedPreferences prefs = appContext.getSharedPreferences(
				"Widget_Prefs_" + String.valueOf(appWidgetId),
				Context.MODE_PRIVATE);
		int periodId = prefs.getInt("widget_date_period", 0);

		String[] periodsList = this.getResources().getStringArray(
				R.array.dates_period);

		// The stored period is used directly as an index into the dates_period array, so it must
		// stay within that array's bounds.
		date_select = periodsList[periodId];

		countOrdersView.setText(count_orders);
		countCustomersView.setText(count_customers);
		totalSalesView.setText(total_sales);
		selectedPeriodView.setText(date_select);
	}

	private View.OnClickListener filterClickListener;
	public View.OnClickListener detailsClickListener, refreshClickListener;

	@Override
	public void onConfigurationChanged(Configuration arg) {
		super.onConfigurationChanged(arg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = this;
		hostActivity = this;

		analyticsTracker = com.google.android.gms.analytics.GoogleAnalytics
				.getInstance(appContext);
		defaultTracker = analyticsTracker.newTracker(MainApp.getTrackingId());

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		String appLang;
		Locale locale;

		// When the activity is launched without extras, none of this setup runs and no layout is
		// set.
		if (extras != null) {

			// Apply the language chosen in the app settings, or the system one
			SharedPreferences appPrefs = PreferenceManager
					.getDefaultSharedPreferences(appContext);
			String defaultLang = Resources.getSystem().getConfiguration().locale
					.getLanguage();

			appLang = appPrefs.getString("Lang","auto_select");
			if (appLang.equals("auto_select")) {
				appLang = defaultLang;
			}

			locale = new Locale(appLang);

			// A value such as "pt_BR" is split into language "pt" and country "BR"; a plain value
			// such as "de" keeps the language-only locale.
			if (appLang.contains("_")) {
				String[] langParts = appLang.split("_");
				if (langParts[0] != null && langParts[1] != null) {
					locale = new Locale(langParts[0], langParts[1]);
				}
			}

			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			// This must run before setContentView so the layout loads its strings in the chosen
			// language.
			appContext.getResources().updateConfiguration(
					config,
					appContext.getResources().getDisplayMetrics());

			// A missing id gives AppWidgetManager.INVALID_APPWIDGET_ID.
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			// Analytics failures are swallowed so they cannot stop the screen from opening.
			try {
				defaultTracker.setScreenName("Edit widget");
				defaultTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder()
						.build());
			} catch (Exception e) {
			}

			networkHelper = new ApiConnection(
					2, appContext);

			this.setContentView(R.layout.widget_edit_preference);

			try {
				widgetPrefs = appContext.getSharedPreferences(
						"Widget_Prefs_" + Integer.toString(appWidgetId),
						Context.MODE_PRIVATE);

				// The default here is "0", while loadStats uses "-1" for the same key.
				connConfigId = Integer.valueOf(widgetPrefs.getString(
						"widget_conn_config", "0"));

			} catch (Exception e) {
				e.printStackTrace();
			}

			// prefsReceiver listens only through LocalBroadcastManager. updateReceiver is
			// registered with the system for connectivity changes and the same action. Both are
			// unregistered in onDestroy.
			LocalBroadcastManager.getInstance(
					appContext).registerReceiver(prefsReceiver,
					new IntentFilter("update_widget_on_edit_pref"));

			IntentFilter filter = new IntentFilter();

			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction("update_widget_on_edit_pref");

			updateReceiver = new UpdateReceiver(this);
			this.registerReceiver(updateReceiver, filter);

			filterOrdersButton = (Button) findViewById(R.id.btnFilterOrdersEdit);
			titleEdit = (EditText) findViewById(R.id.etWidgetTitleEdit);

			datePeriodSpinner = (Spinner) this
					.findViewById(R.id.widget_date_period);
			// Restores the saved period index before the listener is attached.
			datePeriodSpinner.setSelection(widgetPrefs.getInt(
					"widget_date_period", 0));
			datePeriodSpinner
					.setOnItemSelectedListener(new DatePeriodSelectedListener(
							this));

			titleEdit.addTextChangedListener(new TitleTextWatcher(
					this));

			databaseHelper = new com.PelvaVel.MobileAssistant.database.ConnectionDatabase(
					appContext);
			databaseHelper.open();

			List<List<String>> connectionsList = databaseHelper
					.getConnections();
			databaseHelper.close();

			WidgetConnectionItem[] connectionItems = new WidgetConnectionItem[connectionsList
					.size()];
			Spinner spinnerConn;

			int connPosition = 0;
			int i = 0;

			for (List<String> connItem : connectionsList) {
				// Each database row gives column 1 and column 0 to the item. Column 0 is compared
				// numerically with connConfigId to preselect the saved connection, and position 0
				// is used when none matches.
				connectionItems[i] = new WidgetConnectionItem(
						connItem.get(1), connItem.get(0));
				if (connConfigId == Integer.valueOf(connItem.get(0))) {
					connPosition = i;
				}

				++i;
			}

			spinnerConn = (Spinner) findViewById(R.id.spinnerConn);

			ArrayAdapter<WidgetConnectionItem> dataAdapter = new ArrayAdapter<WidgetConnectionItem>(
					this, android.R.layout.simple_spinner_item,
					connectionItems);

			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerConn.setAdapter(dataAdapter);
			spinnerConn.setSelection(connPosition);
			spinnerConn
					.setOnItemSelectedListener(new ConnectionSelectedListener(
							this, connectionItems));

			// bindViews comes last because loadStats needs widgetPrefs, networkHelper and
			// titleEdit, which are all set above.
			bindViews();

			// This is the same view as filterOrdersButton.
			Button filterButton = (Button) findViewById(R.id.btnFilterOrdersEdit);

			filterButton.setOnClickListener(filterClickListener);

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Hands the widget id to UpdateWidgetService when the editor closes.
		Intent intent = new Intent(appContext, UpdateWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		appContext.startService(intent);

		this.unregisterReceiver(updateReceiver);
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(
				prefsReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		String statuses;

		// The label is saved per connection under "btn_orders_statuses_<id>". A missing or empty
		// value shows the "all" string. This uses the field set in onCreate.
		statuses = widgetPrefs.getString("btn_orders_statuses_" + connConfigId,
				getString(R.string.wg_all));

		if (statuses.equals("")) {
			statuses = getString(R.string.wg_all);
		}

		filterOrdersButton.setText(statuses);

	}

}
