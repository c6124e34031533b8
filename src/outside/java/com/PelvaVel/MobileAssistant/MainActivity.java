/*
 * Sends the launch to the one-pane or two-pane screen, picked by the tablet_pc integer resource,
 * and passes on any push-notification data. It then finishes, so the preload screen does not stay
 * in the back stack.
 */
package com.PelvaVel.MobileAssistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preload_layout);
		Class<?> clazz;
		// A resource value of 1 selects the two-pane screen; any other value selects one pane.
		boolean isTwoPane = getResources().getInteger(R.integer.tablet_pc) == 1;
		clazz = (isTwoPane) ? TwoPaneActivity.class : OnePaneActivity.class;
		Intent intent = new Intent(this, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent outerIntent = getIntent();
		// Ids are copied only for a notification launch; they arrive as strings and are converted
		// to int, so a non-numeric id throws NumberFormatException.
		if (outerIntent.getStringExtra("push_notif_type") != null) {
			if(outerIntent.hasExtra("order_id"))
				intent.putExtra("order_id", Integer.valueOf(outerIntent.getStringExtra("order_id")));
			if(outerIntent.hasExtra("customer_id"))
				intent.putExtra("customer_id", Integer.valueOf(outerIntent.getStringExtra("customer_id")));
			intent.putExtra("push_notif_type", outerIntent.getStringExtra("push_notif_type"));
			// searchConnId defaults to -1 when absent.
			intent.putExtra("searchConnId", outerIntent.getIntExtra("searchConnId", -1));
			// Removing the extras means a later read of this launch intent no longer sees the
			// notification.
			outerIntent.removeExtra("push_notif_type");
			outerIntent.removeExtra("order_id");
            outerIntent.removeExtra("customer_id");
			outerIntent.removeExtra("searchConnId");
		}
		startActivity(intent);
		finish();
	}
}
