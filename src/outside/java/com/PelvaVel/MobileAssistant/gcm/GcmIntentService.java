/*
 * Turns an incoming GCM message into a custom notification for one of the locally stored store
 * connections. onHandleIntent initializes the app, checks the message type and hands the message
 * text to handlePushMessage, which parses it as JSON, finds the matching connection by store URL
 * and builds the notification. Each order or customer id shown is added to a comma-separated list
 * in preferences, under a key built from connection id and push type. Dismissing the notification
 * broadcasts to NotificationBroadcastReceiver with the same type and connection id, and that
 * receiver uses the list to cancel the notifications and then clears it.
 */
package com.PelvaVel.MobileAssistant.gcm;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.PelvaVel.MobileAssistant.AppInitializer;
import com.PelvaVel.MobileAssistant.MainActivity;
import com.PelvaVel.MobileAssistant.PreferenceController;
import com.PelvaVel.MobileAssistant.R;
import com.PelvaVel.MobileAssistant.database.ConnectionDatabase;
import com.tordabex.utils.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message
 * and shows a notification for it.
 */
public class GcmIntentService extends IntentService {
	String TAG = "GcmIntentService_TAG";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * Shows nothing unless the message parses with push_notif_type and store_url, and a connection
	 * with a positive id and non-empty details is found. Optional keys keep their defaults when
	 * absent.
	 */
	void handlePushMessage(String msg) {
		Logger.log("msg: " + msg);
		String pushType = null, orderId = null, custId = null, storeUrl = null, custName = "", custEmail = "", newOrdStatus = null, total = "";
		int groupId = -1, appConnId = -1;
		try {
			JSONObject msgJson = new JSONObject(msg);
			pushType = msgJson.get("push_notif_type").toString();
			if (msgJson.has("order_id"))
				orderId = msgJson.get("order_id").toString();
			if (msgJson.has("customer_id"))
				custId = msgJson.get("customer_id").toString();
			if (msgJson.has("store_url"))
				storeUrl = msgJson.get("store_url").toString();
			if (msgJson.has("customer_name"))
				custName = msgJson.get("customer_name").toString();
			if (msgJson.has("email"))
				custEmail = msgJson.get("email").toString();
			if (msgJson.has("new_status"))
				newOrdStatus = msgJson.get("new_status").toString();
			if (msgJson.has("total"))
				total = msgJson.get("total").toString();
			if (msgJson.has("group_id") && msgJson.get("group_id").toString().length() > 0)
				groupId = Integer.valueOf(msgJson.get("group_id").toString());
			if (msgJson.has("app_connection_id") && msgJson.get("app_connection_id").toString().length() > 0)
				appConnId = Integer.valueOf(msgJson.get("app_connection_id").toString());
		} catch (JSONException e) {
			e.printStackTrace();
			// Any JSON failure drops the app connection id filter but keeps the values already
			// read. A missing push_notif_type fails first and leaves pushType null, so nothing is
			// shown.
			appConnId = -1;
		}
		if (pushType != null && storeUrl != null) {
			ConnectionDatabase connectionDatabase = new ConnectionDatabase(this);
			// Looks up by store_url, narrowed by group id and app connection id, which are -1 when
			// the message lacked them. A result of 0 or less means no match.
			int searchConnId = connectionDatabase.findConnectionId("store_url", storeUrl, groupId, appConnId);

			// search again without the group id
			if (searchConnId <= 0 && groupId > 0)
				searchConnId = connectionDatabase.findConnectionId("store_url", storeUrl, -1, appConnId);

			if (searchConnId > 0) {
				HashMap<String, String> conDetailsMap = connectionDatabase.getConnectionDetails(searchConnId);
				if (conDetailsMap != null && !conDetailsMap.isEmpty()) {
					String storeTitle = conDetailsMap.get("store_title");
					Resources resources = getResources();
					String pushIntroText = "", line2Text = "";
					// Only the three known types get text. Any other type leaves the title and
					// second line empty but still posts a notification.
					if (pushType.equals("new_order")) {
						pushIntroText = resources.getString(R.string.str_new_order_created);
						line2Text = custName != null ? custName : "";
					} else if (pushType.equals("order_changed")) {
						pushIntroText = resources.getString(R.string.txt_push_orders_status_changed);
						line2Text = newOrdStatus != null ? resources.getString(R.string.txt_new_status) + " " + newOrdStatus : "";
					} else if (pushType.equals("new_customer")) {
						pushIntroText = resources.getString(R.string.txt_push_new_customer);
						line2Text = custName != null ? custName : "";
					}
					String totalText = null;
					if (!total.equals(""))
						totalText = resources.getString(R.string.strcln_total) + " " + total;

					Intent currentIntent = new Intent(this, MainActivity.class);
					currentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// A unique action per push makes each Intent differ under Intent equality.
					// Without it, FLAG_UPDATE_CURRENT with request code 0 would rewrite the extras
					// of an earlier notification's PendingIntent.
					currentIntent.setAction(Long.toString(System.currentTimeMillis()));
					currentIntent.putExtra("push_notif_type", pushType);
					currentIntent.putExtra("searchConnId", searchConnId);

					// The notification id is 1 by default, then the numeric order_id, then the
					// numeric customer_id, which wins when both are present. A non-numeric id is
					// skipped and the previous value kept.
					int pushReceivedId = 1;
					PreferenceController preferenceController = new PreferenceController(this);

					if (orderId != null) {
						try {
							pushReceivedId = Integer.valueOf(orderId);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						currentIntent.putExtra("order_id", orderId);
						// save order_id
						String receivedOrders = preferenceController.getValue(searchConnId + "_push_notif_receiv_" + pushType);
						if (receivedOrders != null && receivedOrders.length() > 0) {
							String[] orderIds = receivedOrders.split(",");
							boolean service = false;
							for (String ordId : orderIds) {
								if (ordId.equals(orderId)) {
									service = true;
									break;
								}
							}
							if (!service)
								receivedOrders = receivedOrders + "," + orderId;
						} else
							receivedOrders = orderId;
						preferenceController.setValue(searchConnId + "_push_notif_receiv_" + pushType, receivedOrders);
					}
					if (custId != null) {
						try {
							pushReceivedId = Integer.valueOf(custId);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						currentIntent.putExtra("customer_id", custId);
						// save customer_id
						String receivedCusts = preferenceController.getValue(searchConnId + "_push_notif_receiv_" + pushType);
						if (receivedCusts != null && receivedCusts.length() > 0) {
							String[] custsIds = receivedCusts.split(",");
							boolean service = false;
							for (String custsId : custsIds) {
								if (custsId.equals(custId)) {
									service = true;
									break;
								}
							}
							if (!service)
								receivedCusts = receivedCusts + "," + custId;
						} else
							receivedCusts = custId;

						preferenceController.setValue(searchConnId + "_push_notif_receiv_" + pushType, receivedCusts);
					}
					// The time text follows the device's 12- or 24-hour setting.
					String time = DateFormat.getTimeFormat(this).format(new Date());

					RemoteViews pushLayout = new RemoteViews(getPackageName(), R.layout.push_notif_layout);
					pushLayout.setImageViewResource(R.id.push_image, R.drawable.app_icon);
					pushLayout.setTextViewText(R.id.push_title, pushIntroText);
					pushLayout.setTextViewText(R.id.push_time, time);
					pushLayout.setTextViewText(R.id.push_name, line2Text);
					pushLayout.setTextViewText(R.id.push_email, " " + custEmail);
					pushLayout.setTextViewText(R.id.push_text_2, storeTitle);
					pushLayout.setTextViewText(R.id.push_total, totalText);
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, currentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(
							R.drawable.app_icon).setTicker(pushIntroText).setContent(pushLayout).setContentIntent(contentIntent).setDefaults(7).setPriority(1);
					Intent deleteIntent = new Intent(this, NotificationBroadcastReceiver.class);
					// The delete intent carries type and connection id so
					// NotificationBroadcastReceiver can find the saved id list for this type.
					deleteIntent.setAction("com.PelvaVel.MobileAssistant.delete_push_notif");
					deleteIntent.putExtra("type", pushType);
					deleteIntent.putExtra("searchConnId", searchConnId);
					// Using the current time as request code gives each delete PendingIntent its
					// own identity, so each notification keeps its own extras.
					mBuilder.setDeleteIntent(PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), deleteIntent, 0));
					mBuilder.setAutoCancel(true);
					// Gets an instance of the notification manager
					NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
					// Builds the notification and issues it.
					try {
						// Tag pushType plus id means a later push with the same type and id
						// replaces this notification instead of adding another. Failures when
						// posting are only logged.
						mNotificationManager.notify(pushType, pushReceivedId, mBuilder.build());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		AppInitializer initializer = new AppInitializer(this);
		initializer.initialize();
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			String messageType = gcm.getMessageType(intent);

			if ("send_error".equals(messageType)) {
				// These error texts are not JSON, so handlePushMessage fails to parse them and
				// shows no notification.
				handlePushMessage("Send error: " + extras.toString());
			} else if ("deleted_messages".equals(messageType)) {
				handlePushMessage("Deleted messages on server: " + extras.toString());
			} else if ("gcm".equals(messageType)) {
				// Post notification of received message.
				handlePushMessage(extras.getString("message"));
			}
		}
		// Runs for every intent, including ones with empty extras, to complete the wakeful intent
		// started by GcmBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
