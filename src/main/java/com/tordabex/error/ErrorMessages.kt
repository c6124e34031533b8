/*
 * Chooses a user-facing error string resource for any throwable, and hands app and Firebase
 * exceptions to their own mappers.
 */
package com.tordabex.error

import android.support.annotation.StringRes
import com.PelvaVel.MobileAssistant.R
import com.google.firebase.FirebaseException

internal object ErrorMessages {

    /**
     * Null and all other types fall to the generic unknown-error string.
     */
    @StringRes
    fun getErrorStringRes(throwable: Throwable?) = when (throwable) {
        is AppException -> AppExceptionMessages.getExceptionStringRes(throwable)
        is FirebaseException -> FirebaseErrorMessages.getFirebaseErrorStringRes(throwable)
        else -> R.string.error_unknown
    }
}
