/*
 * Works as a redirect rather than a preference screen. On creation it records a screen view,
 * starts a VIEW intent for one fixed community page and finishes the host activity, so it shows
 * nothing of its own.
 */
package com.tordabex.preferences;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.tordabex.MainApp;
import com.google.android.gms.analytics.HitBuilders;

import timber.log.Timber;

public class GroupDiscussionFragment extends PreferenceFragment {
	private static final String GA_MY_NAME = "Group Discussion Screen";

	private static final String EMAGICONE_GOOGLE_PLUS_URL = "https://plus.googleapis.com/+ExampleVendor";
	private static final String WOOCOMMERCE_COMMUNITY_URL = "https://plus.google.com/communities/100631389570518639789";
	private static final String OPENCART_COMMUNITY_URL = "https://plus.google.com/communities/110638659894808360796";
	private static final String ARASTTA_COMMUNITY_URL = "https://plus.google.com/communities/110265672498235085298";
	private static final String PRESTASHOP_COMMUNITY_URL = "https://plus.google.com/communities/113378589945589682194";
	private static final String MAGENTO_COMMUNITY_URL = "https://plus.google.com/communities/106854893426899090615";

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Analytics errors are logged and ignored so that the redirect still happens.
		try {
			MainApp.getInstance().getTracker().setScreenName(GA_MY_NAME);
			MainApp.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
			Timber.e(e);
		}

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(PRESTASHOP_COMMUNITY_URL));
        startActivity(intent);

        // The host activity is closed right after the page opens, so going back from the browser
        // leads to whatever screen was below it.
        getActivity().finish();
	}
}
