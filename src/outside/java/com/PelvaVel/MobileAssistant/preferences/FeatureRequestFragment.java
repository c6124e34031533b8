/*
 * Shows a web form in a WebView with JavaScript enabled. The fragment instance is retained across
 * activity recreation. onCreateView shows a loading dialog, passes it to FeatureWebViewClient, and
 * then either restores the saved page or loads the form address. onSaveInstanceState writes the
 * WebView state that a later onCreateView reads back.
 */
package com.PelvaVel.MobileAssistant.preferences;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.PelvaVel.MobileAssistant.MainApp;
import com.PelvaVel.MobileAssistant.R;

public class FeatureRequestFragment extends Fragment {
	
	static final String GA_MY_NAME = "Feature Request Screen";
	static final String FEATURE_REQUEST_URL = "https://docs.google.com/forms/d/1wlikSWvrcLRu2v__O6V9e5dOFRg8iPfLVSYpuwRrxGs";

	Context context;
	WebView myWebView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		context = getActivity();
		// Because the instance is retained, onCreate and its analytics hit are not repeated when
		// the activity is recreated, while onCreateView runs again for each new activity.
		setRetainInstance(true);
		// Google Analytics
		try {
			MainApp.getInstance().getTracker().setScreenName(GA_MY_NAME);
			MainApp.getInstance().getTracker().send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        View rootView = inflater.inflate(R.layout.feature_request_view, container, false);
        myWebView = (WebView) rootView.findViewById(R.id.webview);
        
        // Setup happens on every creation; the page is restored from saved state or loaded afresh.
        // FeatureWebViewClient receives the progress dialog that is shown here.
        context = getActivity();
        final ProgressDialog prog = new ProgressDialog(context);
        prog.setMessage(context.getResources().getString(R.string.wg_loading));
        prog.show();
		WebSettings webSettings = myWebView.getSettings();
		// JavaScript is switched on before any page is restored or loaded below.
		webSettings.setJavaScriptEnabled(true);
		myWebView.setWebViewClient(
			new FeatureWebViewClient(this, prog)
		);
        // The short-circuit keeps restoreState from running on a null bundle. restoreState returns
        // null when the bundle holds no WebView state, and the form is then loaded afresh.
        if (savedInstanceState == null || myWebView.restoreState(savedInstanceState) == null) {
	        myWebView.loadUrl(FEATURE_REQUEST_URL);
        }
        
        return rootView;
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // This writes the state that restoreState in onCreateView reads back.
	    myWebView.saveState(outState);
	}
}
