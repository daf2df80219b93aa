/*
 * Stand-in for the Baidu speech SDK's logger (com.baidu.speech.core.LogUtil), not served by any
 * registry: writes debug lines to the Android log.
 */
package com.baidu.speech.core;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "BDSpeech";

    public static void log_d(String message) {
        Log.d(TAG, message);
    }
}
