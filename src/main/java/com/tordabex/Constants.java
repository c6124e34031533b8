package com.tordabex;

/**
 * Build switches read by MainApp.
 */
public class Constants {

    /**
     * Test builds; MainApp passes !TEST_MODE to the crash reporter's "disabled" flag.
     */
    public static final boolean TEST_MODE = false;

    /**
     * Plants Timber's debug tree, so Logger and Timber messages reach the log.
     */
    public static final boolean ENABLE_LOGGING = true;
}
