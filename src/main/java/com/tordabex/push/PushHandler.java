/*
 * Turns an incoming push JSON string into a local notification for a matching saved store
 * connection. handlePushMessage parses the fields, trims a trailing slash from the store URL, and
 * finds a connection through ConnectionRepository, retrying without the group if needed. It checks
 * isPushAllowed, builds the title, text and target by push type, and fills a custom RemoteViews
 * layout. It then shows the notification through NotificationHelper and posts an event to the open
 * ParentActivity on the main thread. A null message, a missing type or URL, no matching
 * connection, or a disallowed type each end the method after a log line and show nothing.
 */
package com.tordabex.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainActivity;
import com.tordabex.ParentActivity;
import com.tordabex.events.ConnectionData;
import com.tordabex.database.ConnectionRepository;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.notification.NotificationHelper;
import com.tordabex.utils.Logger;
import com.tordabex.utils.StringUtils;

import java.util.Date;
import java.util.HashMap;

import timber.log.Timber;
import org.json.JSONException;
import org.json.JSONObject;

public class PushHandler {

    /**
     * Used for the repository, resources, preferences, intents and notifications.
     */
    private Context context;

    public PushHandler(Context ctxt){
        context = ctxt;
    }

    public void handlePushMessage(String message){
        // Defaults: name, email, text_2, statusCode and totalStr start empty; text_1, the id
        // strings and push_sound start null; the numeric ids start at -1.
        String title, name = "", email = "", text_1 = null, text_2 = "", statusCode = "", push_type = null, store_url = null;
        String order_id = null;
        int group_id = -1, connection_id = -1;
        String customer_id = null;
        String push_sound = null;
        String totalStr = "";
        if(message == null){
            return;
        }
        Timber.i("push msg: " + message);
        try{
            JSONObject jsonObj = new JSONObject(message);
            // A missing "push_notif_type" throws here, so push_type stays null and the method
            // returns below. A JSONException at a later key leaves the fields before it set and
            // the rest at their defaults.
            push_type = jsonObj.get("push_notif_type").toString();
            if(jsonObj.has("order_id")){
                order_id = jsonObj.get("order_id").toString();
            }
            if(jsonObj.has("customer_id")){
                customer_id = jsonObj.getString("customer_id");
            }
            if(jsonObj.has("store_url")){
                store_url = jsonObj.getString("store_url");
            }
            if(jsonObj.has("customer_name")){
                name = jsonObj.get("customer_name").toString();
            }
            if(jsonObj.has("email")){
                email = jsonObj.get("email").toString();
            }
            if(jsonObj.has("new_status")){
                text_1 = jsonObj.get("new_status").toString();
            }
            if(jsonObj.has("new_status_code")){
                statusCode = jsonObj.get("new_status_code").toString();
            }
            if(jsonObj.has("total")){
                totalStr = jsonObj.get("total").toString();
            }
            // An empty value keeps -1, which means the lookup is not narrowed by that id.
            if(jsonObj.has("group_id") && jsonObj.get("group_id").toString().length()>0){
                group_id = StringUtils.toInt(jsonObj.get("group_id").toString());
            }
            if(jsonObj.has("app_connection_id") && jsonObj.get("app_connection_id").toString().length()>0){
                connection_id = StringUtils.toInt(jsonObj.get("app_connection_id").toString());
            }
        } catch (JSONException je){
            Timber.e(je);
        }
        if(push_type == null){
            Timber.i("push type: " + push_type);
            return;
        } else {
            if (store_url == null) {
                Timber.d("push store_url: " + store_url);
                return;
            } else {
                ConnectionRepository repo = new ConnectionRepository(context);
                // Only one trailing slash is removed, so "shop/" becomes "shop" and "shop//"
                // becomes "shop/".
                if (store_url.length() > 0 && store_url.charAt(store_url.length() - 1) == '/') {
                    store_url = store_url.substring(0, store_url.length() - 1);
                }
                Timber.i("push store_url: " + store_url);
                Timber.i("push appConnectionId: " + connection_id);
                // A result of 0 or less means no match; when a group was given, the search is
                // repeated with group -1 so that a connection outside that group can still match.
                int searchConnId = repo.findConnectionId("store_url", store_url, group_id, connection_id);
                if (searchConnId <= 0 && group_id > 0) {
                    searchConnId = repo.findConnectionId("store_url", store_url, -1, connection_id);
                }
                if (searchConnId > 0) {
                    HashMap<String, String> connection = repo.loadConnection(searchConnId);
                    if (connection == null || connection.isEmpty()) {
                        Timber.i("push connection: " + connection);
                        return;
                    } else {
                        // check if need to show push message
                        boolean isAllowed = isPushAllowed(connection, push_type, statusCode);
                        if (!isAllowed) {
                            Timber.i("push type not allowed");
                            return;
                        } else {
                            String store_title = connection.get("store_title");
                            Resources res = context.getResources();
                            SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                            Intent iNotif = new Intent(context, MainActivity.class);
                            // The current time as the action makes each intent distinct, so each
                            // PendingIntent built below is separate instead of overwriting the
                            // extras of an earlier notification's intent.
                            iNotif.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            iNotif.setAction(Long.toString(System.currentTimeMillis()));
                            iNotif.putExtra("open_connection_id", searchConnId);
                            PreferenceController prefsCtrl = new PreferenceController(context);
                            // The setting defaults to true and is written once per connection,
                            // under the key prefix plus the connection id; for example, connection
                            // 7 uses "show_item_id_on_push_title7".
                            if (!prefsCtrl.contains("show_item_id_on_push_title" + searchConnId)) {
                                prefsCtrl.putBoolean("show_item_id_on_push_title" + searchConnId, true);
                            }
                            boolean showItemIdOnPush = prefsCtrl.getBoolean("show_item_id_on_push_title" + searchConnId);

                            // Each known type sets the title, the second line, the sound
                            // preference key and the list the app opens on tap.
                            if (push_type.equals("new_order")) {
                                title = res.getString(R.string.str_new_order_created);
                                if (showItemIdOnPush) {
                                    title += " (ID: " + order_id + ")";
                                }
                                name = (name != null ? name : "");
                                push_sound = sPrefs.getString("push_sound_new_order", "default_not_set");
                                iNotif.putExtra("open_list", "open_ordersFragment");
                            } else if (push_type.equals("order_changed")) {
                                title = res.getString(R.string.txt_push_orders_status_changed);
                                if (showItemIdOnPush) {
                                    title += " (ID: " + order_id + ")";
                                }
                                // For a status change the name line shows the new status label, or
                                // nothing when "new_status" was absent.
                                name = (text_1 != null ? res.getString(R.string.txt_new_status) + " " + text_1 : "");
                                push_sound = sPrefs.getString("push_sound_order_status_changed", "default_not_set");
                                iNotif.putExtra("open_list", "open_ordersFragment");
                            } else if (push_type.equals("new_customer")) {
                                title = res.getString(R.string.txt_push_new_customer);
                                if (showItemIdOnPush) {
                                    title += " (ID: " + customer_id + ")";
                                }
                                name = (name != null ? name : "");
                                push_sound = sPrefs.getString("push_sound_new_customer", "default_not_set");
                                iNotif.putExtra("open_list", "open_customersFragment");
                            } else {
                                title = "";
                                name = "";
                                push_sound = "default_not_set";
                            }
                            // For example, a total of "25.00" gives the total label followed by "
                            // 25.00"; an empty total gives an empty line.
                            String amount = (!totalStr.equals("") ? res.getString(R.string.strcln_total) + " " + totalStr : "");
                            if (store_title != null) text_2 = store_title;
                            int smallNotificationIcon = getNotificationIcon();

                            // Starts at 1; the order id replaces it, and the customer id replaces
                            // that when both are present.
                            int notificationId = 1;
                            if (order_id != null) {
                                notificationId = StringUtils.toInt(order_id);
                                iNotif.putExtra("open_order_id", order_id);
                            }
                            if (customer_id != null) {
                                notificationId = StringUtils.toInt(customer_id);
                                iNotif.putExtra("open_customer_id", customer_id);
                            }

                            // The time follows the device's 12/24-hour setting.
                            String notifTime = DateFormat.getTimeFormat(context).format(new Date());
                            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.push_notif_layout);
                            // API 21 and later use a separate notification layout.
                            if (Build.VERSION.SDK_INT >= 21)
                                contentView = new RemoteViews(context.getPackageName(), R.layout.push_notif_layout_v21);
                            contentView.setImageViewResource(R.id.push_image, R.mipmap.ic_launcher);
                            contentView.setTextViewText(R.id.push_title, title);
                            contentView.setTextViewText(R.id.push_time, notifTime);
                            contentView.setTextViewText(R.id.push_name, StringUtils.toDisplayText(name));
                            contentView.setTextViewText(R.id.push_email, " " + email);
                            contentView.setTextViewText(R.id.push_text_2, StringUtils.toDisplayText(text_2));
                            contentView.setTextViewText(R.id.push_total, StringUtils.toDisplayText(amount));
                            PendingIntent pIntent = PendingIntent.getActivity(context, 0, iNotif, PendingIntent.FLAG_UPDATE_CURRENT);
                            NotificationCompat.Builder mNotifyBuilder;
                            // Below API 26 a generic builder is used; from 26 the builder is
                            // chosen by push type. A null builder means nothing is shown.
                            if (Build.VERSION.SDK_INT < 26) {
                                mNotifyBuilder = NotificationHelper.createNotificationBuilder(context);
                            } else {
                                mNotifyBuilder = NotificationHelper.createBuilderForType(context, push_type);
                            }
                            if (mNotifyBuilder == null) {
                                return;
                            }
                            // Set Icon
                            mNotifyBuilder.setSmallIcon(smallNotificationIcon);
                            // Set Ticker Message
                            mNotifyBuilder.setTicker(title);
                            // Set Title
                            mNotifyBuilder.setContentTitle(title);
                            // Set Text
                            mNotifyBuilder.setContentText(name + "\n" + text_2 + "\n" + amount + "\n" + email);
                            mNotifyBuilder.setContent(contentView);
                            // Set PendingIntent into Notification
                            mNotifyBuilder.setContentIntent(pIntent);
                            mNotifyBuilder.setPriority(Notification.PRIORITY_HIGH);
                            boolean vibro = true;
                            boolean light = true;
                            boolean sound = true;
                            // Below API 26 the user's vibrate, light and sound preferences become
                            // notification defaults. A specific sound URI replaces DEFAULT_SOUND
                            // when sound is on; for example, vibrate on, lights off and an unset
                            // sound give DEFAULT_VIBRATE | DEFAULT_SOUND. From API 26 no defaults
                            // are set here.
                            if (Build.VERSION.SDK_INT < 26) {
                                vibro = sPrefs.getBoolean("push_vibro", true);
                                light = sPrefs.getBoolean("push_light", true);
                                sound = sPrefs.getBoolean("push_sound", true);
                                int defaults;
                                defaults = (vibro ? Notification.DEFAULT_VIBRATE : 0);
                                defaults |= (light ? Notification.DEFAULT_LIGHTS : 0);
                                if (push_sound == null || push_sound.equals("default_not_set")) {
                                    defaults |= (sound ? Notification.DEFAULT_SOUND : 0);
                                } else {
                                    if (sound) {
                                        mNotifyBuilder.setSound(Uri.parse(push_sound));
                                    }
                                }
                                mNotifyBuilder.setDefaults(defaults);
                            }
                            mNotifyBuilder.setAutoCancel(true);
                            // The shown id is the item id plus the connection id; for example,
                            // order 120 on connection 3 gives 123.
                            NotificationHelper.showNotification(context, repo, notificationId + searchConnId, connection_id, push_type, mNotifyBuilder);
                            // The open screen hears of it too: the event's kind in storeUrl, its connection in groupId.
                            if (ParentActivity.appContext instanceof ParentActivity) {
                                final ParentActivity activity = (ParentActivity) ParentActivity.appContext;
                                final ConnectionData event = new ConnectionData();
                                event.storeUrl = push_type;
                                event.groupId = searchConnId;
                                // Posting to the main looper makes the activity handle the event
                                // on the UI thread, whatever thread this method runs on.
                                new Handler(Looper.getMainLooper()).post(() -> activity.handlePushMessage(event));
                            }
                        }
                    }
                } else {
                    // No saved connection matches the URL, so nothing is shown.
                    Logger.log("push searchConnId: " + searchConnId);
                    return;
                }
            }
        }
    }

    private int getNotificationIcon() {
        // From Lollipop on the silhouette drawable is used; older versions use the launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_silhouette : R.mipmap.ic_launcher;
    }

    /**
     * "new_order" and "new_customer" need their flag set to "1". "order_changed" passes when the
     * status code is empty, when "push_statuses" is "-1", or when StringUtils.isInList accepts the
     * code against that list. Every other type returns false.
     */
    private boolean isPushAllowed(HashMap<String, String> connection, String push_type, String text_2) {
        if (push_type.equals("new_order")) {
            if (connection.containsKey("push_new_order") && connection.get("push_new_order").equals("1")) {
                return true;
            }
        } else if (push_type.equals("order_changed")) {
            // A change with no status code is always shown, whatever the connection's status
            // filter.
            if (text_2.isEmpty()) {
                return true;
            }
            if (connection.containsKey("push_statuses")) {
                if (connection.get("push_statuses").equals("-1")) {
                    return true;
                } else if (StringUtils.isInList(text_2, connection.get("push_statuses"))) {
                    return true;
                }
            }
        } else if (push_type.equals("new_customer")) {
            if (connection.containsKey("push_new_customer") && connection.get("push_new_customer").equals("1")) {
                return true;
            }
        }

        return false;
    }
}
