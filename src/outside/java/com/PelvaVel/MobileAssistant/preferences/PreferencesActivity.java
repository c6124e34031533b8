/*
 * Hosts the settings headers from pref_head and the fragments they open, and owns the checkout
 * object that InAppProductsFragment gets through getCheckout. The checkout is built in the
 * constructor from this activity and the application's billing processor. Then checkout.e() is
 * called in onCreate and checkout.a() in onDestroy, and activity results are offered to the
 * checkout first. isValidFragment limits which fragment classes may be loaded.
 */
package com.PelvaVel.MobileAssistant.preferences;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.PelvaVel.MobileAssistant.MainApp;
import com.PelvaVel.MobileAssistant.R;

import java.util.List;

import org.a.a.a.ag;

public class PreferencesActivity extends PreferenceActivity {
    public final String screenName = "Preferences Screen";
    /**
     * This is built in the constructor, so it exists before any fragment attaches and calls
     * getCheckout.
     */
    protected final org.a.a.a.a checkout;

    public PreferencesActivity() {
        super();
        // This needs MainApp.getInstance() to be ready when the activity object is constructed,
        // which is before onCreate.
        checkout = ag.a(
        		this,
                MainApp
            		.getInstance()
            		.getBillingProcessor()
        );
    }

    public org.a.a.a.a getCheckout() {
        return checkout;
    }

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
    protected boolean isValidFragment(String fragmentName) {
	    return AboutFragment.class.getName().equals(fragmentName)
	            || AppSettings.class.getName().equals(fragmentName)
	            || FeatureRequestFragment.class.getName().equals(fragmentName)
	            || InAppProductsFragment.class.getName().equals(fragmentName)
	            || GroupDiscussionFragment.class.getName().equals(fragmentName);

	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is passed to the superclass only when checkout.a returns false for it.
        if (!checkout.a(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.pref_head, target);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Google Analytics
		try {
			MainApp.getInstance().getTracker().setScreenName(screenName);
	        MainApp.getInstance().getTracker().send(
	                new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build()
            );
		} catch (Exception e) {
		}
        checkout.e();
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // checkout.a() is called before super.onDestroy, matching checkout.e() after
        // super.onCreate.
        checkout.a();
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            // Up is treated as Back, so it returns to whatever screen opened this one.
            onBackPressed();
            return true;
    	}
        return super.onOptionsItemSelected(item);
    }
}
