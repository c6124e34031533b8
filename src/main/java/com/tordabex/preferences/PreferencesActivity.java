/*
 * Hosts the preference headers and the fragments they open. isValidFragment admits only the listed
 * classes by name. InAppProductsFragment registers itself through setInAppFragment so that
 * onActivityResult can offer each result to its billing helper first and pass unhandled ones to
 * the superclass. Headers come from an XML resource, and multi-pane mode is used only on
 * extra-large screens.
 */
package com.tordabex.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.activity.RequestPermissionPreferenceActivity;
import com.tordabex.in_app_billing.BillingProducts;
import com.tordabex.utils.Logger;
import com.tordabex.utils.SettingsHelper;
import com.google.android.gms.analytics.HitBuilders;

import timber.log.Timber;

import java.util.List;

public class PreferencesActivity extends RequestPermissionPreferenceActivity {

    /**
     * Set by the fragment's onCreate; it stays null until the products screen has been opened.
     */
    private InAppProductsFragment inAppFragment;
	
	public void setInAppFragment(InAppProductsFragment fragment) {
		this.inAppFragment = fragment;
	}

    public InAppProductsFragment getInAppFragment() {
        return inAppFragment;
    }

	@TargetApi(19)
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only fragments named here may be loaded; any other name is rejected.
		return AboutFragment.class.getName().equals(fragmentName) 
				|| AppSettings.class.getName().equals(fragmentName) 
				|| FeatureRequestFragment.class.getName().equals(fragmentName)
				|| InAppProductsFragment.class.getName().equals(fragmentName)
				|| GroupDiscussionFragment.class.getName().equals(fragmentName)
                || PinConfigActivity.class.getName().equals(fragmentName);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("onActivityResult(" + requestCode + ", " + resultCode + ", " + data);

        boolean processed = false;
    	// A result is offered to the billing helper only while the fragment and its helper both
    	// exist.
    	if(inAppFragment != null) {
            final BillingProducts inAppProducts = inAppFragment.getInAppBillingHelper();
        	if (inAppProducts != null) {
        		processed = inAppProducts.handleActivityResult(requestCode, resultCode, data);
        	}
    	}        
        
        // Results the billing helper did not consume, such as other request codes, go to the
        // default handling.
        if(!processed) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

	@Override
	public void onBuildHeaders(List<Header> header) {
		loadHeadersFromResource(R.xml.pref_head, header);
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// The language is applied before the title below is set.
		SettingsHelper.getInstance().applyLanguage();
		try {
			MainApp.getInstance().getTracker().setScreenName("Preferences Screen");
			MainApp.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
			Timber.e(e);
		}
		
		ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The title is set after the null check, outside its block.
        actionBar.setTitle(R.string.pref_app_settings);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onIsMultiPane() {
		return isLargeScreen(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up behaves like the back key, so it returns from a detail pane or from the activity
			// itself.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private static boolean isLargeScreen(Context context) {
		// Masks the size bits of screenLayout; only size classes of 4 and above, the extra-large
		// class, count as large.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= 4;
	}
}
