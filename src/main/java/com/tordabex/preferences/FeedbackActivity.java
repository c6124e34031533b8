/*
 * Opens a chooser to send a feedback email and then closes itself, so the activity shows no screen
 * of its own. It first applies the saved language so the subject is localized, and it logs a
 * screen view to analytics. If starting the chooser throws, it logs the error and shows a toast
 * instead of finishing.
 */
package com.tordabex.preferences;

import android.content.Intent;
import android.os.Bundle;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.BaseActivity;
import com.tordabex.MainApp;
import com.tordabex.utils.SettingsHelper;
import com.google.android.gms.analytics.HitBuilders;

import timber.log.Timber;

public class FeedbackActivity extends BaseActivity {
	private static final String CONTACT_EMAIL = "contact@vendor.example";
	static final String GA_MY_NAME = "Feedback Screen";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SettingsHelper.getInstance().applyLanguage();
		SettingsHelper.getInstance().applyLanguage();

		Timber.i("FeedbackActivity - onCreate");

		try {
			MainApp.getInstance().getTracker().setScreenName(GA_MY_NAME);
			MainApp.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
			Timber.e(e);
		}

		// The subject is "[" + app name + "] " + the feedback label; for example, app name "Shop"
		// and label "Feedback" give "[Shop] Feedback".
		String subject = "[" + getString(R.string.app_name) + "] " +
				getString(R.string.str_feedback);

		try {
			final Intent emailIntent = new Intent(Intent.ACTION_SEND);
			// The message/rfc822 type narrows the chooser to apps that handle email.
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{CONTACT_EMAIL});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

			startActivity(Intent.createChooser(emailIntent, getString(R.string.str_send_mail)));

			// finish runs only after the chooser has started. On failure the activity stays open
			// and shows the error toast.
			finish();
		} catch (Exception ex) {
			Timber.e(ex);
			showToast(R.string.str_send_mail_error);
		}

	}
}
