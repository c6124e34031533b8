// Stand-in for LeakCanary (com.squareup.leakcanary, served by no registry here): there is no heap
// analyzer, so no process is the analyzer's and installing watches nothing.
package com.squareup.leakcanary;

import android.app.Application;
import android.content.Context;

public final class LeakCanary {

    public static boolean isInAnalyzerProcess(Context context) {
        return false;
    }

    public static void install(Application application) {
    }
}
