// Stand-in for Lollipin's LockManager (com.github.omadahealth.lollipin, served by no registry
// here): holds the app's AppLock.
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;

public class LockManager {

    private static LockManager instance;
    private AppLock appLock;

    public static synchronized LockManager getInstance() {
        if (instance == null) {
            instance = new LockManager();
        }
        return instance;
    }

    /** Arms the lock: the given activity asks for the PIN once one is set. */
    public void enableAppLock(Context context, Class<? extends AppLockActivity> activityClass) {
        if (appLock != null) {
            appLock.disable();
        }
        Context app = context.getApplicationContext();
        appLock = new AppLock(app != null ? app : context, activityClass);
        appLock.enable();
    }

    public AppLock getAppLock() {
        return appLock;
    }

    /** The lock is on once it is armed and a PIN is set; without a PIN there is nothing to ask. */
    public boolean isAppLockEnabled() {
        return appLock != null && appLock.isPasscodeSet() && PinCompatActivity.hasListeners();
    }
}
