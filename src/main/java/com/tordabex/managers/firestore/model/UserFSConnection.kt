package com.tordabex.managers.firestore.model

/** A connection as stored in Firestore (`users/{uid}/connections/{uid}`); ConnectionSync reads these field names back. */
data class UserFSConnection(
        val url: String,
        val connectionName: String?,
        val userName: String?,
        val credentialsHash: String?,
        val retrieveNameAutomatically: Boolean,
        val notifyNewOrderCreation: Boolean,
        val notifyOrderStatusChanges: Boolean,
        val notifyNewCustomerRegistration: Boolean,
        val showProductsThumbnails: Boolean,
        val loopNotificationSound: Boolean,
        val notifiedOrderStatusesIds: List<Long>,
        val notNotifiedOrderStatusIds: List<Long>?
)
