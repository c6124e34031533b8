// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Firebase is served by no
// registry here). Whoever plays the sender (a test, the launcher) starts the service: an intent
// with action NEW_TOKEN and extra "token" reaches onNewToken, any other intent is a push whose
// extras make the RemoteMessage given to onMessageReceived. As the real service does, a token made
// for this install (at the app's first start) reaches the app's messaging service through onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else if (intent != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Hands a new token, after the app's start, to each service that the app declares for
     * MESSAGING_EVENT.
     */
    public static void deliverNewToken(Context context, String token) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(event, 0)) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    FirebaseMessagingService service = (FirebaseMessagingService) Class.forName(info.serviceInfo.name,
                            true, context.getClassLoader()).getDeclaredConstructor().newInstance();
                    service.attachBaseContext(context);
                    service.onNewToken(token);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
