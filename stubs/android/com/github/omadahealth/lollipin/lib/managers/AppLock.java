// Stand-in for Lollipin's AppLock (com.github.omadahealth.lollipin, served by no registry here):
// keeps the PIN as a salted SHA-256 hash in SharedPreferences and, while enabled, opens the lock
// activity (type UNLOCK_PIN) when an activity comes back after more than the timeout.
package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;

import java.security.MessageDigest;
import java.util.UUID;

public class AppLock implements PinCompatActivity.LifeCycleListener {

    public static final String EXTRA_TYPE = "type";
    public static final int ENABLE_PINLOCK = 0;
    public static final int DISABLE_PINLOCK = 1;
    public static final int CHANGE_PIN = 2;
    public static final int CONFIRM_PIN = 3;
    public static final int UNLOCK_PIN = 4;

    private final SharedPreferences prefs;
    private final Class<? extends AppLockActivity> activityClass;
    private int logoId;
    private boolean showForgot = true;
    /**
     * Starts at 0 in this stub, so once a PIN is set nearly every resume after a pause asks for
     * it, whereas Lollipin's AppLock defaults the timeout to ten seconds.
     */
    private long timeout;
    private long lastActive;

    AppLock(Context context, Class<? extends AppLockActivity> activityClass) {
        this.prefs = context.getSharedPreferences("app_lock", Context.MODE_PRIVATE);
        this.activityClass = activityClass;
    }

    public void enable() {
        PinCompatActivity.setListener(this);
    }

    public void disable() {
        PinCompatActivity.setListener(null);
    }

    public void disableAndRemoveConfiguration() {
        disable();
        setPasscode(null);
    }

    public void setPasscode(String passcode) {
        if (passcode == null) {
            prefs.edit().remove("passcode").remove("salt").apply();
        } else {
            String salt = UUID.randomUUID().toString();
            prefs.edit().putString("salt", salt).putString("passcode", hash(salt, passcode)).apply();
        }
    }

    public boolean checkPasscode(String passcode) {
        String stored = prefs.getString("passcode", null);
        return stored != null && passcode != null && stored.equals(hash(prefs.getString("salt", ""), passcode));
    }

    public boolean isPasscodeSet() {
        return prefs.contains("passcode");
    }

    public void setLogoId(int logoId) {
        this.logoId = logoId;
    }

    public int getLogoId() {
        return logoId;
    }

    public void setShouldShowForgot(boolean showForgot) {
        this.showForgot = showForgot;
    }

    public boolean shouldShowForgot() {
        return showForgot;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public synchronized void setLastActiveMillis() {
        lastActive = System.currentTimeMillis();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        boolean expired;
        synchronized (this) {
            expired = System.currentTimeMillis() - lastActive > timeout;
        }
        if (!(activity instanceof AppLockActivity) && isPasscodeSet() && expired) {
            Intent intent = new Intent(activity, activityClass);
            intent.putExtra(EXTRA_TYPE, UNLOCK_PIN);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        setLastActiveMillis();
    }

    private static String hash(String salt, String passcode) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest((salt + passcode).getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
