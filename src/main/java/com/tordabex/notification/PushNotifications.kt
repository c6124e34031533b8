/*
 * Keeps the device's FCM token in its own preferences file and sends per-connection push settings
 * or deletions to each store module through ModuleConnector. The token is requested once. When it
 * arrives it is saved, and only then are the settings for every stored connection sent, because
 * each request's parameters read the saved token when they are built. Requests are wrapped in Rx
 * Completable or Single, so nothing is sent until the caller subscribes.
 */
package com.tordabex.notification

import android.preference.PreferenceManager
import com.tordabex.MainApp
import com.tordabex.connection.Connection
import com.tordabex.connection.ModuleConnector
import com.tordabex.connection.RequestParams
import com.tordabex.database.ConnectionRepository
import com.tordabex.utils.SettingsHelper
import com.tordabex.utils.StringUtils
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class PushNotifications {

    companion object PushSettingsHelper {
        /**
         * Falls back to an empty string when no token has been stored, and callers treat empty as
         * "no token yet".
         */
        val fcmToken: String
            get() = MainApp.getInstance().applicationContext
                    .getSharedPreferences("preference_fcm_token", 0)
                    .getString("preference_fcm_token_string", "")
                    .orEmpty()

        fun requestFcmToken() {
            // Skips the request entirely once a token is cached, so an existing token is never
            // refreshed here.
            if (fcmToken.isEmpty()) {
                val fbId = FirebaseInstanceId.getInstance()

                fbId.instanceId.addOnCompleteListener { task ->
                    task.result?.token?.let {
                        // The token has to be written before loadConnections runs, because
                        // buildSettingsParams reads fcmToken when each request is built.
                        with(MainApp.getInstance().applicationContext.getSharedPreferences("preference_fcm_token", 0).edit()) {
                            putString("preference_fcm_token_string", it)
                            apply()
                        }

                        loadConnections()
                                .subscribeOn(Schedulers.io())
                                .doOnError { Timber.e(it) }
                                .subscribe()
                    }
                }
            }
        }

        // Removes the push configuration of the current connection
        fun syncCurrentConnection(): Completable {
            val c = MainApp.getInstance().currentConnection

            return deletePushConfig(c)
        }

        fun clearPreferences() {
            // Resets entries in the default preferences, not the separate file that holds the FCM
            // token, so fcmToken is left unchanged.
            with(PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext).edit()) {
                putString("registration_id", "")
                putInt("appVersion", 0)
                apply()
            }
        }

        // Sends the push settings of every stored connection, each request on its own
        fun loadConnections(): Completable =
                Single.fromCallable { ConnectionRepository(MainApp.getInstance().applicationContext).getConnections() }
                        .flatMapCompletable { connections ->
                            for (c in connections) {
                                // Each connection gets its own subscription on the io scheduler. A
                                // failure for one connection is only logged and does not stop the
                                // others.
                                fetchPushSettings(c)
                                        .subscribeOn(Schedulers.io())
                                        .subscribe({ }, { Timber.e(it) })
                            }

                            // Completes as soon as the requests are started, without waiting for
                            // any of them to finish.
                            Completable.complete()
                        }

        fun deletePushConfig(connection: Connection): Completable =
                Completable.fromAction {
                    ModuleConnector().run {
                        setShowErrorDialog(false)
                        setModule(connection)
                        setParams(buildDeleteParams(connection))

                        execute()
                    }
                }

        fun fetchPushSettings(connection: Connection): Single<Any> =
                Single.fromCallable {
                    ModuleConnector().run {
                        setShowErrorDialog(false)
                        setModule(connection)
                        setParams(buildSettingsParams(connection))

                        // Emits the response JSON. If execute throws, the Single fails instead.
                        execute().json
                    }
                }

        private fun buildDeleteParams(connection: Connection): RequestParams =
                RequestParams().apply {
                    put("call_function", "delete_push_config")
                    put("registration_id", fcmToken)
                    put("app_connection_id", connection.id.toString())
                }

        private fun buildSettingsParams(connection: Connection): RequestParams =
                RequestParams().apply {
                    put("call_function", "push_notification_settings")
                    put("registration_id", fcmToken)
                    put("api_key", getApiKey())
                    put("push_new_order", connection.pushNewOrder.toString())
                    // Sends the raw "|"-joined status string unchanged, including "" or "-1".
                    put("push_order_statuses", "" + connection.pushStatuses)
                    put("push_new_customer", connection.pushNewCustomer.toString())
                    // The parameter name for the shop id comes from SettingsHelper for this
                    // connection, not from a fixed key.
                    put(SettingsHelper.getShopIdKey(connection), connection.shopId.toString())
                    put("push_currency_code", connection.currencyCode)
                    put("app_connection_id", connection.id.toString())
                    put("device_unique_id", StringUtils.getDeviceUniqueId(MainApp.getInstance().applicationContext))
                    put("device_name", StringUtils.getDeviceName())
                    put("account_email", StringUtils.getAccountEmail(MainApp.getInstance().applicationContext))
                }

        /**
         * The API key is always this constant string.
         */
        private fun getApiKey(): String = "no_need_anymore"
    }
}
