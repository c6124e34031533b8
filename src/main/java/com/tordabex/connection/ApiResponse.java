package com.tordabex.connection;

import android.content.Context;

import com.tordabex.MainApp;
import com.tordabex.utils.ErrorHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The outcome of one connector request: the parsed answer (an object in json or an array in
 * jArr, the text in str), an error code (0 for none) or an exception message, the HTTP status,
 * and the connection as the connector left it (session key, module version).
 */
public class ApiResponse {

    public int errorCode;
    public JSONObject json;
    public JSONArray jArr;
    public String str;
    public String errorStr;
    public Connection connection;

    private int statusCode;
    private String statusMessage;

    public boolean hasError() {
        return errorCode != 0 || errorStr != null;
    }

    public boolean hasNoConnection() {
        return errorCode == 1555550;
    }

    // Resets the error and the status only: the answer stays readable
    public void clear() {
        errorCode = 0;
        errorStr = null;
        statusCode = 0;
        statusMessage = null;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getErrorMessage() {
        return getErrorMessage(MainApp.getInstance());
    }

    // The text for the error code, else the exception message
    public String getErrorMessage(Context context) {
        if (errorCode != 0) {
            return new ErrorHandler(context, null).getMessage(errorCode);
        }
        return errorStr;
    }
}
