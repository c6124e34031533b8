/*
 * Screen that pages through customer details in a ViewPager, starting at the index passed in the
 * intent. onCreate stores itself in static fields, sends an analytics screen view, applies the
 * language before inflating the layout, and pushes "customersFragment" onto
 * ParentActivity.sessionState. onDestroy pops that entry and clears the static fields only if they
 * still point at this instance. The options menu handles Up, a data refresh and opening the
 * settings screen.
 */
package com.PelvaVel.MobileAssistant.customers;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.PelvaVel.MobileAssistant.AppInitializer;
import com.PelvaVel.MobileAssistant.MainApp;
import com.tordabex.ParentActivity;
import com.PelvaVel.MobileAssistant.R;
import com.PelvaVel.MobileAssistant.ads.AdBannerLoader;
import com.PelvaVel.MobileAssistant.preferences.PreferencesActivity;

public class CustomerDetailsActivity extends FragmentActivity {

	public Context context;
	public Activity activity;

	/**
	 * Set in onCreate and cleared in onDestroy, but only while it still refers to the activity
	 * being destroyed.
	 */
	public static Context appContext;

	/**
	 * Holds the most recently created screen; it is cleared in onDestroy.
	 */
	private static CustomerDetailsActivity instance;

	/**
	 * Returns null once the last screen has been destroyed, so callers must check.
	 */
	public static CustomerDetailsActivity getInstance() {
		return instance;
	}

	public ViewPager pager;
	public CustomerPagerAdapter pagerAdapter;

	@Override
	public void onConfigurationChanged(Configuration arg) {
		super.onConfigurationChanged(arg);

		// Reapplies the chosen language, because a configuration change can bring back the system
		// language.
		new AppInitializer(context).applyLanguage();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		appContext = this;
		activity = this;
		instance = this;

		try {
			MainApp.getInstance().getTracker()
					.setScreenName("Customer Details Screen - Phone");
			MainApp.getInstance()
					.getTracker()
					.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder()
							.build());
		} catch (Exception e) {
		}

		// Runs before setContentView so the layout and title use the chosen language.
		new AppInitializer(context).applyLanguage();

		setContentView(R.layout.customer_details_view);

		setTitle(getResources().getString(R.string.title_customer_details));

		// Paired with the pop in onDestroy.
		ParentActivity.sessionState.push("customersFragment");

		Intent intent = getIntent();

		int productIndex = 0;

		// The start page is only taken from the intent on a fresh start
		if (savedInstanceState == null) {

			Bundle extras = intent.getExtras();
			if (extras != null) {

				// Defaults to page 0 when the extra is missing. After a restore, the index stays 0
				// here.
				productIndex = extras.getInt("index", 0);

			}
		}

		pagerAdapter = new CustomerPagerAdapter(getSupportFragmentManager());

		pager = (ViewPager) findViewById(R.id.customer_pager);
		pager.setAdapter(pagerAdapter);

		// Passing false jumps straight to the page without scrolling through the pages before it.
		pager.setCurrentItem(productIndex, false);

		pager.setOnPageChangeListener(new PageChangeListener(this));

		// Show the Up button in the action bar.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		RelativeLayout adView = (RelativeLayout) findViewById(R.id.adView);

		AdBannerLoader adLoader = new AdBannerLoader(
				context, activity);

		adLoader.loadBanner(adView);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The check keeps a newer screen's reference when it was created before this one is
		// destroyed.
		if (instance == this) {
			instance = null;
		}
		if (appContext == this) {
			appContext = null;
		}

		try {

			ParentActivity.sessionState.pop();

			// A missing entry yields null, whose unboxing throws; the catch swallows that. The pop
			// has already run by then.
			if ((Boolean) ParentActivity.fragmentStates.get("CustomerDetails")) {
				ParentActivity.fragmentStates.remove("CustomerDetails");
			}

		} catch (Exception e) {
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		switch (item.getItemId()) {

		case android.R.id.home:
			// Up behaves like Back. Unhandled items go to super, and its result is returned.
			onBackPressed();
			break;

		case R.id.refresh_list:

			new AppInitializer(context).refreshData(false);

			break;

		case R.id.app_settings:

			Intent i = new Intent();
			i.setClass(context, PreferencesActivity.class);
			startActivity(i);

			break;

		default:
			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}

}
