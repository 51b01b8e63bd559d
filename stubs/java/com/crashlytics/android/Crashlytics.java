package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics (com.crashlytics.sdk.android, a crash-reporting service that is not
 * rebuilt): the kit handed to Fabric.with; exceptions given to it are written to the log.
 */
public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
