/*
 * Shows product details as pages of a ViewPager backed by ProductPagerAdapter, starting at the
 * "index" extra on a fresh start. On creation it applies the app settings, logs a screen view, and
 * records in the shared session state which screen opened it, read from the "fragmentId" extra.
 * onDestroy pops that state and drops the "ProductDetails" fragment flag. The static instance and
 * appContext point at the most recently created activity.
 */
package com.PelvaVel.MobileAssistant.products;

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

public class ProductDetailsActivity extends FragmentActivity {

	private static ProductDetailsActivity instance;
	public ProductPagerAdapter pagerAdapter;
	public Context context;
	public static Context appContext;
	public ViewPager productPager;
	public Activity activity;

	public static ProductDetailsActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		appContext = this;
		activity = this;
		instance = this;

		// Analytics failures are swallowed, so the screen opens even when tracking fails.
		try {
			MainApp.getInstance().getTracker().setScreenName("Product Details Screen");
			MainApp.getInstance().getTracker().send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
		}

		AppInitializer at = new AppInitializer(context);
		at.applySettings();

		setContentView(R.layout.product_details_view);

		setTitle(getResources().getString(R.string.title_product_details));

		int currentItem = 0;
		Bundle extras = null;
		
		// Extras are read only on a fresh start. When restoring from saved state, extras stays
		// null, so currentItem stays 0 and no session state is added.
		if (savedInstanceState == null) {
		    extras = getIntent().getExtras();
		    if (extras != null) {
		        currentItem = extras.getInt("index", 0);
		    }
		}
		
		if (extras != null){
			// fragmentId 11 records "OrderProductDetails" and 3 records "productsFragment". Any
			// other value, including a missing one read as 0, records "ProductDetails".
			if (extras.getInt("fragmentId", 0) == 11) {
				// remember the screen these details were opened from
				ParentActivity.sessionState.addState("OrderProductDetails");
			}
			else if (extras.getInt("fragmentId", 0) == 3) {
				// remember the screen these details were opened from
				ParentActivity.sessionState.addState("productsFragment");
			}
			else {
				// remember the screen these details were opened from
				ParentActivity.sessionState.addState("ProductDetails");
			}
		}

		// Instantiate the adapter and use it to set up the ViewPager in the
		// activity
		pagerAdapter = new ProductPagerAdapter(getSupportFragmentManager());

		productPager = (ViewPager) findViewById(R.id.product_pager);
		productPager.setAdapter(pagerAdapter);
		// false jumps to the page without a scroll animation.
		productPager.setCurrentItem(currentItem, false);
		
		// When swiping between different Product Details pages
		productPager.setOnPageChangeListener(new ProductPageChangeListener(this));
		
		//action bar with back button
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
		RelativeLayout adView = (RelativeLayout) findViewById(R.id.adView);
		AdBannerLoader abl = new AdBannerLoader(context, activity);
		abl.loadAd(adView);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {		
        super.onConfigurationChanged(newConfig);
        
        // Reapplies the app settings on every configuration change delivered to this activity.
        AppInitializer at = new AppInitializer(context);
        at.applySettings();
    }

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.clear();

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The state added in onCreate is popped here. If "ProductDetails" is absent, unboxing the
		// null Boolean throws and the catch swallows it, so nothing is removed. Any other failure
		// is ignored the same way.
		try {
			ParentActivity.sessionState.removeState();
			if ((Boolean) ParentActivity.fragmentStates.get("ProductDetails")) {
				ParentActivity.fragmentStates.remove("ProductDetails");
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh_list:
			AppInitializer at = new AppInitializer(context);
			at.refresh(false);
			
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
