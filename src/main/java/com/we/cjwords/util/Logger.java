/*
 * Writes debug-level logcat lines; String.valueOf turns a null message into the text null.
 */
package com.we.cjwords.util;

import android.util.Log;

/**
 * Debug log.
 */
public class Logger {
    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void log(String msg) {
        Log.d("cjwords", String.valueOf(msg));
    }
}
