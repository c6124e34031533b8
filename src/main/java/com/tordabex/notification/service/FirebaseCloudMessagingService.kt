/*
 * Receives Firebase Cloud Messaging callbacks. Each incoming message is logged in full and its
 * "message" data value is passed to the app's push handler. Each new registration token is saved
 * to shared preferences, and push connections are then reloaded in the background.
 */
package com.tordabex.notification.service

import android.app.Application
import io.reactivex.schedulers.Schedulers
import com.tordabex.MainApp
import com.tordabex.notification.PushNotifications
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.tordabex.utils.ErrorLogger

internal class FirebaseCloudMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage?) {
        logMessageDetails(message)

        try {
            // A null message is skipped. A missing "message" key passes null to the handler, and
            // any exception from handling is logged rather than thrown out of the service.
            message?.let { MainApp.getInstance().pushHandler.handlePushMessage(message.data["message"]) }
        } catch (exception: Exception) {
            ErrorLogger.logError(exception)
        }
    }

    private fun logMessageDetails(message: RemoteMessage?) {
        ErrorLogger.logMessage("received Firebase message with parameters:\n" +
                "from: " + message?.from + ";\n" +
                "to: " + message?.to + ";\n" +
                "messageId: " + message?.messageId + ";\n" +
                "messageType: " + message?.messageType + ";\n" +
                "priority: " + message?.priority + ";\n" +
                "sentTime: " + message?.sentTime + ";\n" +
                "data:\n" + message?.data?.entries?.joinToString(";\n\t ", "\t ") {
                    "key: " + it.key + ", value: " + it.value
                } + ";\n")
    }

    override fun onNewToken(token: String?) {
        val application: Application = MainApp.getInstance()
        // Mode 0 is Context.MODE_PRIVATE, and apply writes to disk asynchronously.
        application.applicationContext
                .getSharedPreferences("preference_fcm_token", 0)
                .edit()
                .putString("preference_fcm_token_string", token)
                .apply()

        // The subscription is not kept, so it cannot be disposed, and errors go to the logger.
        PushNotifications
                .loadConnections()
                .subscribeOn(Schedulers.io())
                .subscribe({}, { ErrorLogger.logError(it) })
    }
}
