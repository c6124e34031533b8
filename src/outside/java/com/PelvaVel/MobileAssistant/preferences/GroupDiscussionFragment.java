/*
 * Acts as a launcher rather than a preference screen. In onCreate it records an analytics screen
 * view, opens a community web page with an ACTION_VIEW intent, and finishes the hosting activity,
 * so no preferences are shown.
 */
package com.PelvaVel.MobileAssistant.preferences;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.PelvaVel.MobileAssistant.MainApp;

public class GroupDiscussionFragment extends PreferenceFragment {
    private final static String EMAGICONE_GOOGLE_PLUS_URL = "https://plus.googleapis.com/+ExampleUser";
    private final static String PRESTASHOP_COMMUNITY_URL = "https://plus.google.com/communities/113378589945589682194";
    private final static String OPENCART_COMMUNITY_URL = "https://plus.google.com/communities/110638659894808360796";
    private final static String MAGENTO_COMMUNITY_URL = "https://plus.google.com/communities/106854893426899090615";
	private static final String GA_MY_NAME = "Group Discussion Screen";	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Google Analytics
		try {
			MainApp.getInstance().getTracker().setScreenName(GA_MY_NAME);
	        MainApp.getInstance().getTracker().send(
	        		new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
		}

		// ACTION_VIEW with a web URI lets the system choose a browser or an app registered for
		// that address.
		Intent googlePlusIntent = new Intent(Intent.ACTION_VIEW);
		
		googlePlusIntent.setData(Uri.parse(PRESTASHOP_COMMUNITY_URL));
		startActivity(googlePlusIntent);
		// The host activity is closed right after the launch, so leaving the opened page returns
		// to the screen before the settings.
		getActivity().finish();
    }
}
