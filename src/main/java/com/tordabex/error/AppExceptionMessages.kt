/*
 * Maps each app-defined error code to the string resource shown to the user.
 */
package com.tordabex.error

import android.support.annotation.StringRes
import com.PelvaVel.MobileAssistant.R
import com.tordabex.error.AppException.ErrorCode.ACCOUNT_HAS_BEEN_DELETED_FROM_ANOTHER_DEVICE
import com.tordabex.error.AppException.ErrorCode.FAILED_TO_LOAD_USER_DATA
import com.tordabex.error.AppException.ErrorCode.OPERATION_IS_CANCELED

internal object AppExceptionMessages {

    /**
     * The when has no else branch, so it must cover every ErrorCode; adding an enum constant
     * without a branch here fails compilation.
     */
    @StringRes
    fun getExceptionStringRes(exception: AppException) = when (exception.errorCode) {
        OPERATION_IS_CANCELED -> R.string.error_operation_is_canceled
        FAILED_TO_LOAD_USER_DATA -> R.string.error_failed_to_load_user_data
        ACCOUNT_HAS_BEEN_DELETED_FROM_ANOTHER_DEVICE -> R.string.error_account_has_been_deleted_from_another_device
    }
}
