/*
 * Opens an email chooser with a prefilled recipient and subject, then closes itself, so the
 * activity shows no screen of its own. If building or starting the chooser throws, the activity
 * stays open and shows an error toast.
 */
package com.PelvaVel.MobileAssistant.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.PelvaVel.MobileAssistant.MainApp;
import com.PelvaVel.MobileAssistant.R;

public class FeedbackActivity extends Activity {

	private static final String CONTACT_EMAIL = "contact@vendor.example";
	Context context;
	static final String GA_MY_NAME = "Feedback Screen";
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		context = this;
		// Google Analytics
		try {
			MainApp.getInstance().getTracker().setScreenName(GA_MY_NAME);
	        MainApp.getInstance().getTracker().send(
	        		new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
		}
		
	    // The subject puts the app name in brackets before the feedback string; for example,
	    // "Assistant" and "Feedback" give "[Assistant] Feedback".
	    String subject = "[" + getString(R.string.app_name) + "] " + getString(R.string.str_feedback);
	    try
	    {
			Intent intent = new Intent(Intent.ACTION_SEND);
			// The message/rfc822 type limits the chooser to apps that declare they handle email
			// messages.
			intent.setType("message/rfc822");
			
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { CONTACT_EMAIL });
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			
			String chooserTitle = getString(R.string.str_send_mail);
			Intent chooserIntent = Intent.createChooser(intent, chooserTitle);
			startActivity(chooserIntent);
			// finish is reached only if startActivity returned without throwing; on an exception,
			// control jumps to the toast and the activity is left open.
			finish();
		}
	    catch (Exception e)
	    {
	    	Toast.makeText(context, getString(R.string.str_send_mail_error), Toast.LENGTH_SHORT).show();
	    }
	}
}
