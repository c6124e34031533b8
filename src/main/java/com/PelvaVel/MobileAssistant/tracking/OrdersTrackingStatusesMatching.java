/*
 * Lets the user match each carrier's tracking statuses to the shop's order statuses for the
 * selected connection, with one tab per carrier. onCreate either builds the tabs from stored
 * carriers or fetches the carriers first, and saveCarriers stores that reply and then builds the
 * tabs. createTabView makes each tab's content: it fills the rows from the database, or it first
 * fetches the shop statuses, and saveOrderStatuses then fills the view. Each row pairs a carrier
 * status with a spinner of shop statuses. saveStatusMatching writes the chosen pairs back,
 * replacing that carrier's earlier matching. The DAOs and the carriers field are shared state
 * across these steps.
 */
package com.PelvaVel.MobileAssistant.tracking;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.tordabex.ParentActivity;
import com.PelvaVel.MobileAssistant.PreferenceController;
import com.PelvaVel.MobileAssistant.R;
import com.PelvaVel.MobileAssistant.database.CarrierStatusDao;
import com.PelvaVel.MobileAssistant.database.StatusMappingDao;
import com.PelvaVel.MobileAssistant.database.StoreStatusDao;
import com.tordabex.preferences.PreferencesActivity;
import com.tordabex.utils.ErrorHandler;
import com.tordabex.utils.SettingsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersTrackingStatusesMatching extends Activity implements
		TabHost.OnTabChangeListener {

	/**
	 * Shop statuses shown in every spinner, with a "no_change" entry at index 0. populateTab
	 * refills it, and saveStatusMatching reads it by spinner position.
	 */
	List carriers;
	/**
	 * Carrier rows (code, name), as last read from storeStatusDao.
	 */
	List storeStatuses;

	Activity activity;
	Context context;

	/**
	 * Reads the shop's order statuses of a connection, both as a list and as a code-to-name map.
	 */
	com.tordabex.database.StoreStatusDao carrierDao;
	/**
	 * Holds the carriers stored by saveCarriers; each row's code and name become one tab.
	 */
	StoreStatusDao storeStatusDao;
	CarrierStatusDao carrierStatusDao;
	StatusMappingDao statusMappingDao;

	private TabHost tabHost;

	/**
	 * Builds a tab's content for the given carrier code. If the shop statuses of the selected
	 * connection were checked today, the rows come straight from the database. Otherwise the view
	 * and code are handed to a fetch of those statuses.
	 */
	View createTabView(String statusCode) {
		
		SettingsHelper at = SettingsHelper.getInstance();

		View view = getLayoutInflater().inflate(R.layout.tracking_status_tab, null);

		if (at.isDateStoredToday("last_statuses_check_" + ParentActivity.selectedConnection)) {
			populateTab(view, statusCode);
		} else {
			loadOrderStatuses(view, statusCode);
		}

		return view;
	}

	private void fetchCarriers() {
		// A capacity of 1 is only the starting size; the list grows to hold both parameters.
		List<NameValuePair> requestParams = new ArrayList<NameValuePair>(1);
		requestParams.add(new BasicNameValuePair("call_function",
				"get_carriers"));
		requestParams.add(new BasicNameValuePair("hash",
				"YOUR_API_HASH"));

		new FetchCarriersTask(this).execute(requestParams);
	}

	private void loadOrderStatuses(View view, String statusCode) {
		List<NameValuePair> requestParams = new ArrayList<NameValuePair>(1);
		requestParams.add(new BasicNameValuePair("call_function", "get_orders_statuses"));

		new FetchOrderStatusesTask(this, view, statusCode).execute(requestParams);
	}

	/**
	 * Reads back the rows built by populateTab: child 0 is the hidden carrier status code and
	 * child 2 the spinner. The spinner position indexes the carriers field, so that field must
	 * still hold the list the spinners show. Position 0 gives "no_change", which is stored like
	 * any other code. For example, a row left at "[ no change ]" saves store_status_code
	 * "no_change".
	 */
	void saveStatusMatching(LinearLayout bodyLayout, String carrierCode) {
		List<ContentValues> statusesList = new ArrayList<ContentValues>();
		ContentValues statusValues;

		for (int i = 0; i < bodyLayout.getChildCount(); i++) {
			LinearLayout child = (LinearLayout) bodyLayout.getChildAt(i);

			String carrierStatusCode = ((TextView) child.getChildAt(0)).getText().toString();
			Spinner spinner = (Spinner) child.getChildAt(2);
			String storeStatusCode = ((ContentValues) carriers.get(spinner.getSelectedItemPosition())).get("code").toString();

			statusValues = new ContentValues();
			statusValues.put("conn_id", ParentActivity.selectedConnection);
			statusValues.put("carrier_code", carrierCode);
			statusValues.put("carrier_status_code", carrierStatusCode);
			statusValues.put("store_status_code", storeStatusCode);

			statusesList.add(statusValues);
		}

		// delete old status matching of this carrier
		statusMappingDao.deleteMatching(ParentActivity.selectedConnection, carrierCode);

		// insert statuses matching
		statusMappingDao.insertAll(statusesList);
	}

	/**
	 * For each item, its code and name are collected, and when it has "statuses" that carrier's
	 * stored statuses are replaced. An item that fails to parse is skipped with a stack trace. If
	 * the failure comes after its name, the carrier itself is still kept. Old carriers are
	 * replaced only for a non-empty array; a null or empty reply leaves them as they are.
	 */
	final void saveCarriers(JSONArray carriersList) {
		List<ContentValues> values = new ArrayList<ContentValues>();
		ContentValues cv;

		if (carriersList != null) {
			if (carriersList.length() > 0) {
				for (int i = 0; i < carriersList.length(); i++) {
					try {
						JSONObject item = carriersList.getJSONObject(i);

						cv = new ContentValues();

						String carrierCode = item.getString("code");
						cv.put("code", carrierCode);
						cv.put("name", item.getString("name"));
						values.add(cv);

						if (item.has("statuses")) {
							JSONArray statuses = item.getJSONArray("statuses");

							List<ContentValues> statusList = new ArrayList<ContentValues>();
							ContentValues statusValues;

							for (int j = 0; j < statuses.length(); j++) {
								JSONObject statusItem = statuses.getJSONObject(j);

								statusValues = new ContentValues();
								statusValues.put("carrier_code", carrierCode);
								statusValues.put("code", statusItem.getString("code"));
								statusValues.put("name", statusItem.getString("name"));

								statusList.add(statusValues);
							}

							// Deleting first makes the insert replace this carrier's statuses
							// instead of adding to them.
							carrierStatusDao.deleteByCarrier(carrierCode);
							carrierStatusDao.insertAll(statusList);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// delete old carriers
				storeStatusDao.deleteAll();
				// insert carriers
				storeStatusDao.insertAll(values);
			}

		}

		// Tabs are built from the stored carriers whether or not this reply changed them.
		setupTabs();
	}

	/**
	 * st_id and st_name become code and name under the selected connection. The connection's old
	 * rows are replaced only for a non-empty reply. carrierCode is the tab's code, passed on to
	 * populateTab, which runs in every case.
	 */
	final void saveOrderStatuses(JSONArray orderStatusesList, View view, String carrierCode) {
		List<ContentValues> values = new ArrayList<ContentValues>();
		ContentValues cv;

		if (orderStatusesList != null) {
			if (orderStatusesList.length() > 0) {
				for (int i = 0; i < orderStatusesList.length(); i++) {
					try {
						JSONObject item = orderStatusesList.getJSONObject(i);

						cv = new ContentValues();

						cv.put("conn_id", ParentActivity.selectedConnection);
						cv.put("code", item.getString("st_id"));
						cv.put("name", item.getString("st_name"));
						values.add(cv);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				com.tordabex.database.StoreStatusDao cDao = new com.tordabex.database.StoreStatusDao(context);

				// delete old order statuses
				cDao.deleteStoreStatuses(ParentActivity.selectedConnection);
				// insert order states for selected connection
				cDao.insertStoreStatuses(values);
			}
		}

		populateTab(view, carrierCode);
	}

	/**
	 * Created with this activity and shared by every tab spec made in setupTabs.
	 */
	TabHost.TabContentFactory tabFactory = new TabContentFactoryImpl(
			this);

	/**
	 * setup() must run before tabs are added to a TabHost found by id. clearAllTabs keeps a second
	 * call, such as the one after a refresh, from doubling the tabs. Each stored carrier gives one
	 * tab, tagged with its code and labelled with its name; with no carriers no tab is added.
	 */
	private void setupTabs() {
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		tabHost.clearAllTabs();

		// add tabs
		tabHost.setOnTabChangedListener(this);

		storeStatuses = storeStatusDao.getAll();
		TabHost.TabSpec tSpec;

		for (Object storeStatus : storeStatuses) {
			ContentValues storeStatusData = (ContentValues) storeStatus;

			tSpec = tabHost.newTabSpec(storeStatusData.get("code").toString());
			tSpec.setContent(tabFactory);
			tSpec.setIndicator(storeStatusData.get("name").toString(), null);

			tabHost.addTab(tSpec);
		}
	}

	/**
	 * A tab switch does nothing here; each tab's content comes from tabFactory.
	 */
	@Override
	public void onTabChanged(String tabId) {
	}

	/**
	 * The save button's listener is tied to this body and code. The title shows the carrier's name
	 * only when the code matches a stored carrier. With no shop statuses for the connection an
	 * error is shown and no rows are added; otherwise one row is added per stored status of this
	 * carrier.
	 */
	private void populateTab(View tabView, String statusCode) {
		String currentTabName = null;

		LinearLayout bodyLayout = (LinearLayout) tabView.findViewById(R.id.tab_carrier_body);
		Button btn = (Button) tabView.findViewById(R.id.btn_save);
		btn.setOnClickListener(new SaveMatchingClickListener(this, bodyLayout, statusCode));
		
		btn = (Button) tabView.findViewById(R.id.btn_close);
        btn.setOnClickListener(new CloseClickListener(this));
		
		storeStatuses = storeStatusDao.getAll();

		for (Object storeStatus : storeStatuses) {
			ContentValues storeStatusData = (ContentValues) storeStatus;

			if (storeStatusData.get("code").toString().equals(statusCode)) {
				currentTabName = storeStatusData.get("name").toString();
			}
		}

		if (currentTabName != null) {
			TextView title = (TextView) tabView.findViewById(R.id.carriers_statuses_title);
			title.setText(currentTabName + " Statuses");
		}

		// get store order states
		carriers = carrierDao.loadStoreStatuses(ParentActivity.selectedConnection);

		if (carriers != null && carriers.size() > 0) {
				// add extra choice of no change
				ContentValues cv = new ContentValues();
				// Added at index 0, so spinner position 0 always means no change and each shop
				// status sits one place later than in the DAO's list.
				cv.put("code", "no_change");
				cv.put("name", "[ no change ]");
				carriers.add(0, cv);

				// Initializing a new String Array
				String[] carriersNames = new String[carriers.size()];
				// Names are kept in the same order as carriers, so a spinner position and a
				// carriers index point at the same status.
				for (int i = 0; i < carriers.size(); i++) {
					carriersNames[i] = ((ContentValues) carriers.get(i)).get("name")
							.toString();
				}

				// get status mapping for selected carrier
				Map statusesMatching = statusMappingDao.getMatching(ParentActivity.selectedConnection, statusCode);

				// get store status names by code for selected connection
				Map carriersMap = carrierDao.getNamesByCode(ParentActivity.selectedConnection);

				// get current carrier statuses
				List carrierStatuses = carrierStatusDao.getByCarrier(statusCode);

				if (carriers != null) {
					if (carriers.size() > 0) {
						int count = 0;

						// statusesMatching maps a carrier status code to its matched shop status
						// code, and carriersMap maps a shop status code to its name.
						for (Object carrierStatus : carrierStatuses) {
							ContentValues carrierStatusData = (ContentValues) carrierStatus;

							LinearLayout row = new LinearLayout(this);
							row.setOrientation(LinearLayout.HORIZONTAL);
							row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
							// A weight sum of 2, with name and spinner at weight 1 each, splits
							// the row in halves. The code column is GONE, so its weight takes no
							// space.
							row.setWeightSum(2f);

							// set alternate row's background color
							if (count % 2 == 0) {
								// count starts at 0, so rows 0, 2, 4 and so on get this color and
								// the others keep the default.
								row.setBackgroundColor(getResources().getColor(R.color.actionbar_bg));
							}

							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);

							// hidden carrier status code column
							TextView carrierStatusCode = new TextView(this);
							carrierStatusCode.setLayoutParams(lp);
							// Kept in the row only so saveStatusMatching can read the code back as
							// child 0.
							carrierStatusCode.setVisibility(View.GONE);
							carrierStatusCode.setText(carrierStatusData.get("code").toString());
							row.addView(carrierStatusCode);

							// carrier status name column
							TextView carrierStatusName = new TextView(this);
							carrierStatusName.setLayoutParams(lp);
							carrierStatusName.setText(carrierStatusData.get("name").toString());
							carrierStatusName.setGravity(Gravity.CENTER_VERTICAL);
							row.addView(carrierStatusName);

							// store statuses spinner
							Spinner carrierSpinner = new Spinner(this);
							carrierSpinner.setLayoutParams(lp);

							// spinner adapter
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, carriersNames);
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							carrierSpinner.setAdapter(adapter);

							// get store status code matched to this carrier status
							String selectedStoreCoarrierStatusCodereerName = (String) statusesMatching.get(carrierStatusData.get("code").toString());
							// The entry is chosen by display name: matched code, then name via
							// carriersMap, then adapter position. For example, a match to code "5"
							// named "Shipped" selects the position of "Shipped" in carriersNames.
							carrierSpinner.setSelection(adapter.getPosition((String) carriersMap.get(selectedStoreCoarrierStatusCodereerName)));
							carrierSpinner.setOnItemSelectedListener(new StatusSpinnerListener(this, carrierStatusName));

							// grey out carrier statuses without a matching
							if (selectedStoreCoarrierStatusCodereerName == null || selectedStoreCoarrierStatusCodereerName.equals("no_change")) {
								// Gray marks a carrier status with no stored match or one matched
								// to "no_change".
								carrierStatusName.setTextColor(Color.GRAY);
							}

							row.addView(carrierSpinner);

							bodyLayout.addView(row);

							count++;
						}
					} else {
						new ErrorHandler(context, activity).showError(1555566);
					}
				}
		} else {
			new ErrorHandler(context, activity).showError(1555565);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set before the DAOs are built, because the DAOs and ErrorHandler take these fields.
        context = this;
        activity = this;

        SettingsHelper at = SettingsHelper.getInstance();
		at.applyLanguage();

        setContentView(R.layout.orders_tracking_statuses_matching);

        carrierDao = new com.tordabex.database.StoreStatusDao(context);
        storeStatusDao  = new StoreStatusDao(context);
        carrierStatusDao  = new CarrierStatusDao(context);
        statusMappingDao  = new StatusMappingDao(context);

        setTitle("Orders Statuses Tracking Matching");
		
		//action bar with back button
		getActionBar().setDisplayHomeAsUpEnabled(true);

        // If carriers were checked recently then setup tabs otherwise get carriers from server
        if (at.isDateStoredToday("last_carrier_statuses_check")) {
        	// Carriers were checked today, so tabs are built from the database without a server
        	// call.
        	setupTabs();
        } else {
        	fetchCarriers();
        }

    }
    
	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.clear();
        
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
    	
    	return true;
    }
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Removing the per-connection date read by createTabView makes tabs built afterwards fetch
		// the shop statuses again; the carriers are then fetched anew.
		case R.id.refresh_list:
			PreferenceController phelper = new PreferenceController(context);
			phelper.remove("last_statuses_check_" + ParentActivity.selectedConnection);
			
			fetchCarriers();
			
			return true;
			
		case R.id.app_settings:			
			// Launch Preference activity
			Intent i = new Intent();
			i.setClass(context, PreferencesActivity.class);
			startActivity(i);
			
			return true;
			
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
