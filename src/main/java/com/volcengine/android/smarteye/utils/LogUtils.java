package com.volcengine.android.smarteye.utils;

import android.util.Log;

/**
 * Logging of the library. Nothing is written unless the host turned it on through setDebugOn.
 */
public class LogUtils {

    private static boolean isLoggable = false;

    public static void setIsLoggable(boolean loggable) {
        isLoggable = loggable;
    }

    public static void d(String tag, String msg) {
        if (isLoggable) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isLoggable) {
            Log.i(tag, msg);
        }
    }
}
