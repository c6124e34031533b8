package com.tordabex.utils;

import timber.log.Timber;

/**
 * Debug log of the app. Messages go to Timber, so they are written only while a tree is planted
 * (MainApp plants one when Constants.ENABLE_LOGGING is set).
 */
public class Logger {

    public static void log(String message) {
        Timber.d(message);
    }
}
