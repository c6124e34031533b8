/*
 * Shows a feature-request web form in a WebView with JavaScript turned on. On a fresh view it
 * shows a progress dialog until a page finishes loading. On recreation it restores the WebView's
 * saved history from the bundle and reloads the form only if nothing could be restored.
 * onSaveInstanceState writes the state that onCreateView reads, and onDestroyView dismisses a
 * loading dialog that is still open.
 */
package com.tordabex.preferences;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.google.android.gms.analytics.HitBuilders;

import timber.log.Timber;

public class FeatureRequestFragment extends Fragment {
	WebView myWebView;
	Context context;
	/**
	 * Kept so that onDestroyView can dismiss the dialog if the view is torn down before the page
	 * finishes.
	 */
	ProgressDialog loadingDialog;
	static final String GA_MY_NAME = "Feature Request Screen";
	static final String FEATURE_REQUEST_URL = "https://docs.google.com/forms/d/EXAMPLE_FORM_ID";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The activity is already attached before onCreate, so getActivity is non-null here.
		this.context = getActivity();

		super.onCreate(savedInstanceState);
		// With a retained instance the fragment object and its fields survive activity recreation,
		// but the view is still rebuilt.
		setRetainInstance(true);

		try {
			MainApp.getInstance().getTracker().setScreenName(GA_MY_NAME);
			MainApp.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e1) {
			Timber.e(e1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.feature_request_view,
                container, false);

		myWebView = rootView.findViewById(R.id.webview);

		// The progress dialog and page load happen only without saved state; a recreated view
		// restores the saved WebView state instead.
		if (savedInstanceState == null) {
            final ProgressDialog progressDialog;

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.wg_loading));
            progressDialog.show();
            loadingDialog = progressDialog;

            WebSettings webSettings = myWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            myWebView.setWebViewClient(new WebViewClient() {
                // Fires for each finished page, including links followed inside the form. The
                // isShowing check turns later calls into no-ops.
                public void onPageFinished(WebView view, String url) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
            myWebView.loadUrl(FEATURE_REQUEST_URL);
		} else {
            myWebView.getSettings().setJavaScriptEnabled(true);
            // A plain client keeps navigation inside this WebView instead of handing links to a
            // browser.
            myWebView.setWebViewClient(new WebViewClient());
            // restoreState returns null when the bundle holds no usable WebView state, and then
            // the form is loaded fresh.
            if (myWebView.restoreState(savedInstanceState) == null) {
                myWebView.loadUrl(FEATURE_REQUEST_URL);
            }
		}

        return rootView;
    }

	@Override
	public void onDestroyView() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The WebView history goes into the same bundle that is later passed back to onCreateView.
		myWebView.saveState(outState);
	}
}
