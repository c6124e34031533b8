/*
 * Hosts the settings loaded from pref_app_settings and keeps the summaries of the "Lang" and
 * "WeekStarts" list preferences matching their chosen entries. While the screen is resumed it
 * listens for shared-preference changes. A language change reapplies the locale, shows a toast and
 * sets languageChanged. onStop then asks each placed home-screen widget to redraw. Registration in
 * onResume and removal in onStop are paired, so changes made while the screen is stopped are not
 * seen.
 */
package com.PelvaVel.MobileAssistant.preferences;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.PelvaVel.MobileAssistant.AppInitializer;
import com.PelvaVel.MobileAssistant.MainApp;
import com.PelvaVel.MobileAssistant.R;
import com.PelvaVel.MobileAssistant.app_widget.MobileAssistantWidget;
import com.PelvaVel.MobileAssistant.app_widget.UpdateWidgetService;

public class AppSettings extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	Context context;
	/**
	 * This flag is set by onSharedPreferenceChanged when "Lang" changes and read in onStop.
	 * Nothing in this class sets it back to false.
	 */
	boolean languageChanged = false;
	
	/**
	 * Only the key "Lang" does anything here. It reapplies the language, collects every widget id
	 * of MobileAssistantWidget, and starts UpdateWidgetService once per id. For example, two
	 * widgets give two service starts, each carrying one id in EXTRA_APPWIDGET_ID. With no widgets
	 * the id array is empty and only the language refresh runs.
	 */
	private void refreshLanguage(String key)
	{
		if (key.equals("Lang")) {
			new AppInitializer(context).refreshLanguage();
			// Widget
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MobileAssistantWidget.class));
			for (int widgetId : appWidgetIds)	{			
				Intent intent = new Intent(context, UpdateWidgetService.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				context.startService(intent);
			}
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		context = getActivity();

		// Google Analytics
		try {
			MainApp.getInstance().getTracker().setScreenName("App Settings Screen");
	        MainApp.getInstance().getTracker().send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
		}
		
	    // Update language
	    new AppInitializer(context).refreshLanguage();

	    // Load preferences
        addPreferencesFromResource(R.xml.pref_app_settings);
        // Show the selected entry as summary
        ListPreference listPref = (ListPreference) findPreference("Lang");
        ListPreference targetPref = (ListPreference) findPreference("Lang");
        // getEntry returns the display label for the stored value, so the summary shows the
        // readable choice rather than its raw value.
        targetPref.setSummary(listPref.getEntry());
        
        // Show the selected entry as summary
        listPref = (ListPreference) findPreference("WeekStarts");
        targetPref = (ListPreference) findPreference("WeekStarts");
        targetPref.setSummary(listPref.getEntry());
    }
	
	@Override
	public void onResume() {
	    super.onResume();
	    // The listener is registered here and removed in onStop, so the summaries and the
	    // languageChanged flag only react while the screen is active.
	    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	    // This runs on every resume, so widgets are redrawn each time the screen comes forward,
	    // not only after a language change.
	    refreshLanguage("Lang");
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
		if (key.equals("Lang")) {
			new AppInitializer(context).refreshLanguage();
			Toast.makeText(context, getResources().getString(R.string.pref_lang_summary), Toast.LENGTH_LONG).show();
			// Setting this flag makes onStop redraw the widgets once the user leaves the screen.
			languageChanged = true;

	        ListPreference listPref = (ListPreference) findPreference("Lang");
	        ListPreference targetPref = (ListPreference) findPreference("Lang");
	        // The summary is rewritten here because onCreate set it only once, and it must follow
	        // a change made while the screen stays open.
	        targetPref.setSummary(listPref.getEntry());
		}
		if (key.equals("WeekStarts")) {
	        ListPreference listPref = (ListPreference) findPreference("WeekStarts");
	        ListPreference targetPref = (ListPreference) findPreference("WeekStarts");
	        targetPref.setSummary(listPref.getEntry());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// This removal balances the registration in onResume.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// Widgets are redrawn on stop only if the language changed at some point during this
		// fragment's life.
		if (languageChanged)
		{
			refreshLanguage("Lang");
		}
	}
}
