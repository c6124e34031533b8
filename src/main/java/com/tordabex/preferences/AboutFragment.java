/*
 * Shows the about screen. On creation it logs a screen view to the analytics tracker. It then
 * inflates the layout, fills in the app version, hides one view and wires three controls to open
 * fixed web pages through an ACTION_VIEW intent. The version string comes from VersionName, which
 * falls back to an empty string.
 */
package com.tordabex.preferences;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.google.android.gms.analytics.HitBuilders;

public class AboutFragment extends Fragment {
	View rootView;
	static final String GA_MY_NAME = "About Screen";
	static final String URL_FACEBOOK = "https://www.facebook.com/ExampleVendor";
	static final String URL_TWITTER = "https://twitter.com/ExampleVendor";
	static final String URL_EMAGICONE = "https://vendor.example";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any analytics failure is swallowed so that the screen still opens.
		try {
			MainApp.getInstance().getTracker().setScreenName(GA_MY_NAME);
			MainApp.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.aboutbox, container, false);

        // The fragment is attached by the time onCreateView runs, so getActivity returns the host
        // here.
        Activity activity = getActivity();
        TextView aboutVersion = rootView.findViewById(R.id.aboutVersion);
        // The label is the localized prefix, one space, and the package's versionName. An empty
        // version leaves only the prefix and the trailing space.
        aboutVersion.setText(activity.getString(R.string.about_version) + " "
                + VersionName(activity));

        View puch_AppId = rootView.findViewById(R.id.puch_AppId);
        puch_AppId.setVisibility(View.GONE);

        rootView.findViewById(R.id.btn_facebook).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each click builds a VIEW intent for its fixed URL and lets the system
                        // pick the app that handles it.
                        Uri uri = Uri.parse(URL_FACEBOOK);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                        startActivity(intent);
                    }
                });
        rootView.findViewById(R.id.btn_twitter).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(URL_TWITTER);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                        startActivity(intent);
                    }
                });
        // The developer row opens the vendor site in the same way as the two social buttons.
        rootView.findViewById(R.id.developedBy_layout).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(URL_EMAGICONE);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                        startActivity(intent);
                    }
                });

        return rootView;
    }

	/**
	 * Looks up this app's own package info with no extra flags. If the package manager reports the
	 * name as missing, the initial empty string is returned.
	 */
	static String VersionName(Context context) {
		String result = "";
		try {
            result = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}

}
