/*
 * Cancels the notifications the user dismissed. It uses the per-connection id list that
 * GcmIntentService saves, and the delete intent passes the matching "type" and "searchConnId"
 * extras here.
 */
package com.PelvaVel.MobileAssistant.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.PelvaVel.MobileAssistant.PreferenceController;
import com.tordabex.utils.Logger;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
	@Override public void onReceive(Context context, Intent intent) {
		String type = intent.getStringExtra("type");
		int searchConnId = intent.getIntExtra("searchConnId", 0);
		Logger.log("NotificationBroadcastReceiver - type: " + type + " | searchConnId: " + searchConnId);
		if (type != null) {
			PreferenceController preferenceController = new PreferenceController(context);
			// For searchConnId 3 and type "new_order" the key is "3_push_notif_receiv_new_order".
			// The list is removed right after reading, so later pushes start a fresh list.
			String receivId = preferenceController.getString(searchConnId + "_push_notif_receiv_" + type);
			preferenceController.remove(searchConnId + "_push_notif_receiv_" + type);
			NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
			if (receivId.length() > 0) {
				String[] receivedIds = receivId.split(",");
				for (String id : receivedIds) {
					// Tag and id match what GcmIntentService passes to notify, so a stored "12,15"
					// cancels this type's notifications 12 and 15.
					mNotificationManager.cancel(type, Integer.valueOf(id));
				}
			} else {
				// With no stored ids, every notification of the app is cancelled, not only those
				// of this type.
				mNotificationManager.cancelAll();
			}
		}
	}
}
