/*
 * Sets up the Tencent MTA crash reporter for the given context. Java crashes are captured and
 * reported instantly, native crash capture is switched off, and a fixed key-value pair is attached
 * to crash data. The callback forwards each Java crash's Throwable to StatService.reportException
 * and logs it, while native crash notices are only logged.
 */
package com.we.cjwords.crash;

import android.content.Context;
import android.util.Log;

import com.tencent.stat.StatConfig;
import com.tencent.stat.StatCrashCallback;
import com.tencent.stat.StatCrashReporter;
import com.tencent.stat.StatService;
import com.tencent.stat.StatTrackLog;

public class CrashReporter {
    public static void initCrashReporting(Context context) {
        StatCrashReporter statCrashReporter = StatCrashReporter.getStatCrashReporter(context);
        statCrashReporter.setEnableInstantReporting(true);
        statCrashReporter.setJavaCrashHandlerStatus(true);
        statCrashReporter.setJniNativeCrashStatus(false);
        StatTrackLog.log("init module");
		/* 添加 Crash 预处理通知 */
        StatConfig.setCrashKeyValue("error", "程序异常");
        statCrashReporter.addCrashCallback(new StatCrashCallback() {
            @Override
            public void onJniNativeCrash(String s) {
                Log.d("app", "MTA StatCrashCallback onJniNativeCrash:\n" + s);
            }

            @Override
            public void onJavaCrash(Thread thread, Throwable e) {
                // The context parameter is captured by this callback and kept for as long as the
                // reporter holds the callback.
                StatService.reportException(context, e);
                Log.d("app", "MTA StatCrashCallback onJavaCrash:\n", e);
            }
        });
    }
}
