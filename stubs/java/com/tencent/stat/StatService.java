/*
 * Stand-in for the analytics SDK's StatService (com.tencent.stat), which is not served by any
 * registry. It sends nothing anywhere: page visits and reported exceptions go to the device log.
 */
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "StatService";

    public static void trackBeginPage(Context context, String page) {
        Log.d(TAG, "begin page " + page);
    }

    public static void trackEndPage(Context context, String page) {
        Log.d(TAG, "end page " + page);
    }

    public static void reportException(Context context, Throwable e) {
        Log.e(TAG, "exception", e);
    }
}
