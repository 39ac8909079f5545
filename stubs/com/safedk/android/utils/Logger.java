/*
 * Stand-in for the ad SDK's call logger, which the SDK's build step puts in front of calls it
 * watches; here it logs to logcat.
 */
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {

    private Logger() {}

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
