/*
 * Stand-in for the analytics SDK's track log (com.tencent.stat), which is not served by any
 * registry: lines go to the device log.
 */
package com.tencent.stat;

import android.util.Log;

public class StatTrackLog {
    public static void log(String line) {
        Log.d("StatTrackLog", line);
    }
}
