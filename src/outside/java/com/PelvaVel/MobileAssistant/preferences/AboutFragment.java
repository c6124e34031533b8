/*
 * Builds the About screen. onCreate records a Google Analytics screen view and reapplies the app
 * language. onCreateView then inflates the layout, fills in the app name, a version line and
 * linkified about text, and wires three social buttons to click listener objects that each receive
 * this fragment. VersionName supplies the installed version for the version line.
 */
package com.PelvaVel.MobileAssistant.preferences;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.AppInitializer;
import com.PelvaVel.MobileAssistant.MainApp;
import com.PelvaVel.MobileAssistant.R;

public class AboutFragment extends Fragment {
	
	static final String GA_MY_NAME = "About Screen";

	View rootView;
	Context context;
	
    final static String URL_TWITTER = "https://twitter.com/example_vendor";
    final static String URL_FACEBOOK = "https://www.facebook.com/example-vendor";
    final static String URL_GOOGLE_PLUS = "https://plus.google.com/+ExampleVendor";
    
	/**
	 * Looks up this app's own package through the PackageManager and returns its versionName. If
	 * the lookup throws NameNotFoundException, the initial empty result is returned, and the
	 * version line then shows only the label followed by a space.
	 */
	static String VersionName(Context context) {
		String result = "";
		try {
	        PackageManager manager = context.getPackageManager();
	        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
	        result = info.versionName;
		} catch (NameNotFoundException e) {
		}
		return result;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The context is captured here because the fragment has its activity by onCreate; it is
		// passed to AppInitializer below.
		context = getActivity();
		
		// Google Analytics
		try {
			// Any exception from the tracker is caught and ignored, so an analytics problem does
			// not stop the screen from opening.
			MainApp.getInstance().getTracker().setScreenName(GA_MY_NAME);
	        MainApp.getInstance().getTracker().send(
	        		new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
		}
		
	    // Update language
	    new AppInitializer(context).refreshLanguage();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

		rootView =  inflater.inflate(R.layout.aboutbox, container, false);
		
		Activity activity = getActivity();
		
		TextView aboutText = (TextView) rootView.findViewById(R.id.aboutText);
		TextView aboutName = (TextView) rootView.findViewById(R.id.aboutName);
		aboutName.setText(activity.getString(R.string.app_name));
		TextView aboutVersion = (TextView) rootView.findViewById(R.id.aboutVersion);
		// The label and version are joined with one space; for example, a label "Version" and a
		// versionName "2.1" give "Version 2.1".
		String strVersion = activity.getString(R.string.about_version) + " " + AboutFragment.VersionName(activity);
		aboutVersion.setText(strVersion);
		
        SpannableString ss = new SpannableString(activity.getString(R.string.about_text));
        aboutText.setText(ss);
        // Linkify works on the TextView's current text, so it has to run after setText;
        // Linkify.ALL turns web addresses, email addresses, phone numbers and similar patterns in
        // the about text into clickable links.
        Linkify.addLinks(aboutText, Linkify.ALL);
        
        // Each listener is handed this fragment rather than the clicked view.
        rootView.findViewById(R.id.btn_facebook).setOnClickListener(new FacebookClickListener(this));
        rootView.findViewById(R.id.btn_twitter).setOnClickListener(new TwitterClickListener(this));
        rootView.findViewById(R.id.btn_googleplus).setOnClickListener(new GooglePlusClickListener(this));
        
		return rootView;
	}

}
