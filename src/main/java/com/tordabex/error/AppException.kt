/*
 * Defines an exception carrying an error code, whose message is a localized string resource looked
 * up through the app's error-message mapping.
 */
package com.tordabex.error

import com.tordabex.MainApp

class AppException(val errorCode: ErrorCode, exception: Throwable?) : Exception(exception) {

    /**
     * Built on every read from the code name and the localized text that ErrorMessages maps this
     * exception to.
     */
    override val message: String
        get() = "\nerrorCode: " + errorCode +
                ";\nerror message: " + MainApp.getInstance()
                .appContext.getString(ErrorMessages.getErrorStringRes(this)) +
                ";"

    enum class ErrorCode {
        OPERATION_IS_CANCELED,
        FAILED_TO_LOAD_USER_DATA,
        ACCOUNT_HAS_BEEN_DELETED_FROM_ANOTHER_DEVICE
    }
}
