package com.tordabex.managers.firestore.model

/** The user's document in Firestore (`users/{uid}`): stamps of the last password and e-mail change. */
data class FSUser(
        val changePasswordStamp: String?,
        val changeEmailStamp: String?
)
