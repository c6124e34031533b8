// Stand-in for Lollipin's PinCompatActivity (com.github.omadahealth.lollipin, served by no
// registry here): an AppCompatActivity that reports its resumes and pauses to the app lock, which
// then decides whether the PIN screen must come first.
package com.github.omadahealth.lollipin.lib;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

public class PinCompatActivity extends AppCompatActivity {

    public interface LifeCycleListener {
        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);
    }

    private static LifeCycleListener listener;

    public static synchronized void setListener(LifeCycleListener lifeCycleListener) {
        listener = lifeCycleListener;
    }

    public static synchronized boolean hasListeners() {
        return listener != null;
    }

    private static synchronized LifeCycleListener listener() {
        return listener;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifeCycleListener current = listener();
        if (current != null) {
            current.onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        LifeCycleListener current = listener();
        if (current != null) {
            current.onActivityPaused(this);
        }
        super.onPause();
    }
}
