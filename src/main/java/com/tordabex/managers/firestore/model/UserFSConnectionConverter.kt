/*
 * Converts a stored Connection into the UserFSConnection model. It builds the full host URL, turns
 * the 0/1 integer fields into booleans and parses the pushed order status ids. It then merges
 * those ids with the status codes saved for the connection.
 */
package com.tordabex.managers.firestore.model

import com.tordabex.MainApp
import com.tordabex.connection.Connection
import com.tordabex.database.StoreStatusDao

fun Connection.convertToUserFCConnection(): UserFSConnection {
    // Every protocol other than "no SSL" maps to https.
    val realHost = if(protocol != "no SSL") "https://$storeUrl" else "http://$storeUrl"
    var pushOrderStatuses = arrayListOf<Long>()
    // An empty string means status pushes are off with no ids, and "-1" means they are on with an
    // empty list. Anything else is split on "|", so "1|3" gives [1, 3] and true.
    val isPushOrderStatusesEnabled: Boolean = if(pushStatuses != "" && pushStatuses != "-1") {
        pushOrderStatuses = pushStatuses.split("|").map { it.toLong() } as ArrayList<Long>
        true
    } else pushStatuses == "-1"

    return UserFSConnection(
        realHost,
        title,
        login,
        password,
        fetchTitle == 1,
        pushNewOrder == 1,
        isPushOrderStatusesEnabled,
        pushNewCustomer == 1,
        showProductThumbs == 1,
        ringUntilReviewed == 1,
        pushOrderStatuses,
        getNotNotifiedOrderStatusChangesIds(pushOrderStatuses, this.id)
    )
}

private fun getNotNotifiedOrderStatusChangesIds(pushOrderStatuses: List<Long>, connectionId: Int) : List<Long>? {
    val orderStatusChanges = StoreStatusDao(MainApp.getInstance().applicationContext).loadStoreStatuses(connectionId)
    // No saved statuses gives null. Otherwise blank codes are dropped and the rest parsed, then
    // the push ids are appended and duplicates removed, so codes "2", "", "3" with [3, 5] give [2,
    // 3, 5].
    if(orderStatusChanges.isEmpty()) return null

    return orderStatusChanges.asSequence()
            .map { os -> os.getAsString("code") }
            .filter { code -> code.isNotBlank() }
            .map { code -> code.toLong()  }
            .toList()
            .plus(pushOrderStatuses)
            .distinct()
}
