/*
 * Maps a numeric connection error code to the string resource ID of the message shown for it.
 * Codes 403, 404, 500 and 503, and a set of seven-digit codes between 1555550 and 1555582, each
 * have their own message, except that 1555555 and 1555575 share the authentication error message.
 * Every other code falls through to the unknown-connection-error string, so the method always
 * returns a resource ID.
 */
package com.tordabex.utils;

import com.PelvaVel.MobileAssistant.R;

public class ConnectionErrorMapper {

    public static int getErrorStringResId(int errCode) {
        int errorMessageId;
        // For example, errCode 404 returns R.string.err_no_module, while 418 or 0 reaches the
        // default branch and returns R.string.conn_error_unknown_connection_error.
        switch (errCode) {
            case 1555551:
                errorMessageId = R.string.conn_error_empty_url;
                break;
            case 1555552:
                errorMessageId = R.string.conn_error_no_response;
                break;
            case 1555553:
                errorMessageId = R.string.conn_error_empty_response;
                break;
            case 503:
                errorMessageId = R.string.conn_error_503;
                break;
            case 404:
                errorMessageId = R.string.err_no_module;
                break;
            case 1555567:
                errorMessageId = R.string.err_module_disabled;
               break;

            case 500:
                errorMessageId = R.string.conn_error_500;
                break;
            case 1555582:
                errorMessageId = R.string.server_not_available;
                break;
            case 1555557:
                errorMessageId = R.string.conn_error_unknown_cart_type;
                break;
            case 1555571:
                errorMessageId = R.string.err_incorrect_certificate;
                break;

            case 403:
                errorMessageId = R.string.you_dont_have_permission;
                break;

            case 1555581:
                errorMessageId = R.string.response_invalid;
                break;

            case 1555578:
                errorMessageId = R.string.conn_error_action_forbidden;
                break;

            case 1555579:
                errorMessageId = R.string.conn_timedout_error;
                break;

            case 1555580:
                errorMessageId = R.string.user_disabled;
                break;

            case 1555550:
                errorMessageId = R.string.conn_error_no_internet;
                break;

            case 1555555:
            case 1555575:
                errorMessageId = R.string.conn_error_auth_error;
                break;

            default:
                errorMessageId = R.string.conn_error_unknown_connection_error;
                break;
        }

        return errorMessageId;
    }
}
