/*
 * Gives subclasses two calls on the app's state tracker: one returns the result of clearing its
 * state for a context, the other unlinks all connections.
 */
package com.tordabex.profile;

import android.content.Context;

import com.tordabex.MainApp;

public abstract class AccountAccessHelper {

    protected boolean hasAccountAccess(Context context) {
        return MainApp.getInstance().getStateTracker().clearState(context);
    }

    protected void releaseAccountAccess(Context context) {
        MainApp.getInstance().getStateTracker().unlinkAllConnections(context);
    }

}
