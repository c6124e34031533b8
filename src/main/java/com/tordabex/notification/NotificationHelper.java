/*
 * Creates the app's three notification channels, then builds and posts notifications on them. On
 * API 26 and later, createNotificationChannels registers channel IDs that match the strings
 * createBuilderForType maps event types to. Once the channels exist, every builder from that
 * method targets a real channel. showNotification builds the notification, applies the
 * connection's vibrate setting read from ConnectionRepository, and posts it under a group tag and
 * an ID.
 */
package com.tordabex.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.database.ConnectionRepository;
import timber.log.Timber;

public class NotificationHelper {

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createNotificationChannels(Context context) {
        Timber.i("Push MSG -> Creating channels because build sdk > version code O");
        // Every channel has high importance, and its display name comes from string resources; the
        // ID string is what createBuilderForType must match exactly.
        NotificationChannel newOrderNotificationChannel = new NotificationChannel("push_notif_new_order",
                context.getString(R.string.push_notification_new_order), NotificationManager.IMPORTANCE_HIGH);

        NotificationChannel newCustomerNotificationChannel = new NotificationChannel("push_notification_new_customer",
                context.getString(R.string.push_notification_customer), NotificationManager.IMPORTANCE_HIGH);

        // Registering an ID that already exists updates that channel instead of adding a second
        // one.
        getNotificationManager(context).createNotificationChannel(newOrderNotificationChannel);
        getNotificationManager(context).createNotificationChannel(newCustomerNotificationChannel);

        NotificationChannel changeOrderStatusNotificationChannel = new NotificationChannel("push_notif_change_order_status",
                context.getString(R.string.push_notification_change_order_status), NotificationManager.IMPORTANCE_HIGH);

        getNotificationManager(context).createNotificationChannel(changeOrderStatusNotificationChannel);
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationCompat.Builder createNotificationBuilder(Context context) {
        // Builds without a channel ID; createBuilderForType is the variant that sets one.
        return new NotificationCompat.Builder(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationCompat.Builder createBuilderForType(Context context, @NonNull String eventType) {
        // An event type outside the three cases leaves this empty, and the method then returns
        // null, so callers must check; for example, "order_deleted" gives null.
        String channelId = "";
        switch (eventType) {
            case "new_order":
                channelId = "push_notif_new_order";
                break;
            case "new_customer":
                channelId = "push_notification_new_customer";
                break;
            case "order_changed":
                channelId = "push_notif_change_order_status";
                break;
        }

        if (!channelId.isEmpty()) {
            return new NotificationCompat.Builder(context, channelId);
        }

        return null;
    }

    public static Notification showNotification(Context context,
                                                ConnectionRepository connectionRepository,
                                                int notificationId,
                                                int connectionId,
                                                String group,
                                                NotificationCompat.Builder notificationBuilder) {
        // A null build result means there is nothing to post, and the method returns null.
        Notification notification = notificationBuilder.build();

        if (notification == null) {
            return null;
        }

        // Read for this connection ID; any value other than 1 leaves the flags exactly as built.
        final int vibrate = connectionRepository.getVibrateSetting(connectionId);

        // A vibrate setting of 1 makes the notification insistent. The flag is added to any
        // flags the builder set.
        if (vibrate == 1) {
            notification.flags |= Notification.FLAG_INSISTENT;
        }

        try{
            // The group tag and notificationId together identify the notification, so posting the
            // same pair again replaces it. Any exception from posting is logged and turned into a
            // null return.
            getNotificationManager(context).notify(group, notificationId, notification);
            return notification;
        }catch (Exception e){
            Timber.e(e);
            return null;
        }
    }
}
