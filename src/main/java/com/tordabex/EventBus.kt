/*
 * Broadcasts two independent streams of enum-typed notifications, one for database changes and one
 * for user-account actions. Each post method logs the event name at info level and pushes it into
 * its PublishProcessor. Subscribers read it through the matching read-only Flowable property.
 * Being a publish processor, it gives a subscriber only the events posted after it subscribed.
 */
package com.tordabex

import io.reactivex.Flowable
import io.reactivex.processors.PublishProcessor
import timber.log.Timber

class EventBus {

    private val databaseEventsProcessor = PublishProcessor.create<EventBus.DatabaseEvent>()
    private val userEventsProcessor = PublishProcessor.create<EventBus.UserEvent>()

    val databaseEvents: Flowable<DatabaseEvent>
        get() = databaseEventsProcessor

    val userEvents: Flowable<UserEvent>
        get() = userEventsProcessor

    fun postDatabaseEvent(event: DatabaseEvent) {
        Timber.i("DatabaseEvent has just been published: " + event.name)
        databaseEventsProcessor.onNext(event)
    }

    fun postUserEvent(event: UserEvent) {
        Timber.i("UserEvent has just been published: " + event.name)
        userEventsProcessor.onNext(event)
    }

    enum class DatabaseEvent {
        CONNECTION,
        CONNECTION_STATE,
        SHOP_GROUP,
        SHOP,
        CURRENCY,
        ORDER_STATUS,
        CONNECTION_STATISTICS,
        ORDER_STATUS_STATISTICS,
        ORDERS,
        CUSTOMERS,
        PRODUCTS
    }

    enum class UserEvent {
        DELETE_USER,
        CHANGE_PASSWORD,
        CHANGE_USER_EMAIL,
        CANNOT_LOAD_USER_DATA
    }

}
