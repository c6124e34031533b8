/*
 * Translates Firebase exceptions into string resources, first by exception type and, for
 * authentication failures, by the string error code the SDK reports.
 */
package com.tordabex.error

import android.support.annotation.StringRes
import com.PelvaVel.MobileAssistant.R
import com.google.firebase.FirebaseApiNotAvailableException
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthException

internal object FirebaseErrorMessages {

    /**
     * Branches are tested in order. A FirebaseAuthException is matched by its errorCode, and any
     * code not listed, for example "ERROR_INVALID_CREDENTIAL", gives the generic authentication
     * string. Rate-limit, network and API-unavailable exceptions get their own strings, and any
     * other FirebaseException maps to the unknown-error string. The listed codes must match the
     * SDK's values exactly, because a mismatch quietly falls through to the generic text.
     */
    @StringRes
    fun getFirebaseErrorStringRes(throwable: FirebaseException) = when (throwable) {
        is FirebaseAuthException -> when (throwable.errorCode) {
            "ERROR_INVALID_USER_TOKEN" -> R.string.error_invalid_user_token
            "ERROR_USER_TOKEN_EXPIRED" -> R.string.error_user_token_expired
            "ERROR_USER_NOT_FOUND" -> R.string.error_user_not_found
            "ERROR_OPERATION_NOT_ALLOWED" -> R.string.error_operation_not_allowed
            "ERROR_USER_DISABLED" -> R.string.error_user_disabled
            "ERROR_WRONG_PASSWORD" -> R.string.error_wrong_password
            "ERROR_REQUIRES_RECENT_LOGIN" -> R.string.error_requires_recent_login

            "ERROR_MISSING_EMAIL" -> R.string.error_missing_email
            "ERROR_EMAIL_ALREADY_IN_USE" -> R.string.error_email_already_in_use
            "ERROR_INVALID_EMAIL" -> R.string.error_invalid_email_format
            "SERVER_ERROR" -> R.string.server_error
            "ERROR_WEAK_PASSWORD" -> R.string.error_invalid_password_format

            "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL" ->
                R.string.error_account_with_email_address_already_exists

            else -> R.string.error_authentication
        }
        is FirebaseTooManyRequestsException -> R.string.error_too_many_requests
        is FirebaseNetworkException -> R.string.error_failed_to_perform_operation_due_to_network_exception
        is FirebaseApiNotAvailableException -> R.string.device_not_support_google_play_service_firebase_api_exception
        else -> R.string.error_unknown
    }
}
