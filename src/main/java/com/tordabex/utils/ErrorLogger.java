package com.tordabex.utils;

import timber.log.Timber;

/**
 * Static logging calls of the app, passed on to Timber and so to every planted tree (the debug
 * tree and, when the user turns it on, FileLoggingTree). Errors go out at error level, info and
 * warnings at their own levels.
 */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static void logException(Throwable throwable) {
        Timber.e(throwable);
    }

    public static void logError(Throwable throwable) {
        Timber.e(throwable);
    }

    public static void error(Throwable throwable) {
        Timber.e(throwable);
    }

    public static void log(Throwable throwable) {
        Timber.e(throwable);
    }

    public static void logWarning(String message) {
        Timber.w(message);
    }

    public static void warn(String message) {
        Timber.w(message);
    }

    public static void logInfo(String message) {
        Timber.i(message);
    }

    public static void info(String message) {
        Timber.i(message);
    }

    public static void logMessage(String message) {
        Timber.i(message);
    }
}
