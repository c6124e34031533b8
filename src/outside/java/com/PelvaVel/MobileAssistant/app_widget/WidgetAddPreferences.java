/*
 * Configuration screen shown when a widget is added, and also the entry point to the status
 * filter. onCreate applies the app language, lists the stored connections in a spinner, and sets
 * RESULT_CANCELED up front. The filter button opens OrdersStatuses for the chosen connection, and
 * onResume relabels the button from what that screen saved. The save button writes the connection
 * key, period index and title into "Widget_Prefs_<widgetId>". It then broadcasts the widget's
 * refresh action and returns RESULT_OK with the widget id.
 */
package com.PelvaVel.MobileAssistant.app_widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.Toast;

import com.PelvaVel.MobileAssistant.R;
import com.PelvaVel.MobileAssistant.database.ConnectionDatabase;
import com.PelvaVel.MobileAssistant.orders.FilterDialog;
import com.PelvaVel.MobileAssistant.widgets.WidgetConnectionItem;

import java.util.List;
import java.util.Locale;

public class WidgetAddPreferences extends Activity {

	Context context = null;
	private ConnectionDatabase databaseHelper = null;
	int widgetId = 0;
	String connectionKey;
	EditText titleEdit;
	Button filterButton;
	Spinner datePeriodSpinner;
	String statusesSummary = "";
	FilterDialog orderStore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		databaseHelper = new ConnectionDatabase(context);
		databaseHelper.open();
		// With no stored connections, the screen closes at once with a toast and no widget
		// settings are written.
		List<List> connList = databaseHelper.getConnections();
		
		if(connList.size() <= 0){
			Toast.makeText(getBaseContext(), getString(R.string.wg_err_no_connection), Toast.LENGTH_LONG).show();
			finish();
		}else{
			//Lang select start when widget preference page show first to run launcher
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
			String app_lang = prefs.getString("Lang", "auto_select");
			if(!app_lang.equals("auto_select")){
				lang = app_lang;
			}
			Locale locale = new Locale(lang);
			if(lang.contains("_")){
				String[] expLocale = lang.split("_");
				if(expLocale[0] != null && expLocale[1] != null){
					locale = new Locale(expLocale[0], expLocale[1]);
				}
			}
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			context.getResources().updateConfiguration(config,context.getResources().getDisplayMetrics());
			//Lang select end
			
			Intent intent = getIntent();
			// Returning RESULT_CANCELED unless saving finishes tells the launcher to discard the
			// new widget when the user backs out.
			setResult(RESULT_CANCELED, intent);
	
			Bundle extras = intent.getExtras();
			if (extras != null) {
				widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			}
			if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				finish();
			}
			setContentView(R.layout.widget_preferences);

			titleEdit = (EditText) findViewById(R.id.etWidgetTitle);
			filterButton = (Button) findViewById(R.id.btnFilterOrders);
			datePeriodSpinner = (Spinner) findViewById(R.id.widget_date_period);

			// Populate dropdown
			connList = databaseHelper.getConnections();
			// Each spinner item pairs a connection's fields 1 and 0. The first connection's field
			// 1 also seeds the title box, matching spinner position 0.
			WidgetConnectionItem[] items = new WidgetConnectionItem[connList.size()];
			WidgetConnectionItem boxHolder = null;
			int count = 0;
			for (List conn : connList) {
				boxHolder = new WidgetConnectionItem((String) conn.get(1), (String) conn.get(0));
				items[count] = boxHolder;
				if(count == 0){
					titleEdit.setText((CharSequence) conn.get(1));
				}
				count++;
	        }
	
			Spinner spinner = (Spinner) findViewById(R.id.spinnerConn);
			ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(0);
			spinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, items));
			
			
			final Button statButton = (Button) findViewById(R.id.add_widget);
			statButton.setOnClickListener(saveListener);
			
			final Button filterButton = (Button) findViewById(R.id.btnFilterOrders);
	        filterButton.setOnClickListener(filterListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An empty saved name means every status is selected (see OrdersStatuses.saveStatuses), so
		// it is shown as the "all" label. The same label is used when nothing has been saved yet.
		String selectStatusesStr = context.getSharedPreferences("Widget_Prefs_"+Integer.toString(widgetId), 0).getString("btn_orders_statuses_"+connectionKey, context.getString(R.string.wg_all));
		selectStatusesStr = selectStatusesStr.equals("")?context.getString(R.string.wg_all):selectStatusesStr;
		filterButton.setText(selectStatusesStr);
	}

	@Override
	protected void onDestroy() {
		if (databaseHelper != null) {
			databaseHelper.close();
		}
		super.onDestroy();
	}

	private View.OnClickListener filterListener = new View.OnClickListener() {
		public void onClick(View v) {
			// connectionKey must already hold a numeric connection id here; Integer.valueOf throws
			// on null or non-numeric text.
			int connId = Integer.valueOf(connectionKey);
			Intent in = new Intent(context, OrdersStatuses.class);
			in.putExtra("connection_config", connId);
			in.putExtra("widgetId", widgetId);
			// No from_edit_pref extra is passed, so saving in OrdersStatuses does not broadcast a
			// widget refresh; the refresh comes from the save button below.
			startActivity(in);
		}
	};
	private View.OnClickListener saveListener = new View.OnClickListener() {
	    public void onClick(View v) {
			final Context context = WidgetAddPreferences.this;
	
			// It is the responsibility of the configuration activity to update the app widget
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			
	        RemoteViews views = new RemoteViews(WidgetAddPreferences.this.getPackageName(), R.layout.widget_layout);
	        // Pushes the bare layout so the widget has views before the first data refresh
	        // arrives.
	        appWidgetManager.updateAppWidget(widgetId, views);
	
	        String widgetTitle = new WidgetConnectionItem(titleEdit.getText().toString(), null).toString();
	        
			SharedPreferences prefs = context.getSharedPreferences("Widget_Prefs_"+widgetId, 0);
			SharedPreferences.Editor e = prefs.edit();
			e.putString("widget_conn_config", connectionKey);
			// Stores the spinner position, which UpdateWidgetService uses both for the request
			// dates and for the dates_period label.
			e.putInt("widget_date_period", datePeriodSpinner.getSelectedItemPosition());
			e.putString("widget_title", widgetTitle);
			e.commit();
			
			Intent intent = new Intent(context, MobileAssistantWidget.class);
			// Uses the same action as the widget's refresh button, so the first fetch follows the
			// normal refresh path.
			intent.setAction("MobAssistUpdateClick");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			sendBroadcast(intent);
	
			// Make sure we pass back the original appWidgetId
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_OK, resultValue);
			finish();
	    }
	};


}
