/*
 * Stand-in for the analytics SDK's crash reporter (com.tencent.stat), which is not served by any
 * registry. With Java crash handling on, it catches uncaught exceptions, hands them to the
 * registered callbacks and then to the handler that was there before; it reports nothing remote.
 * Native crash capture is not rebuilt.
 */
package com.tencent.stat;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatCrashReporter {
    private static final StatCrashReporter instance = new StatCrashReporter();
    private final List<StatCrashCallback> callbacks = new CopyOnWriteArrayList<>();
    private boolean installed;

    public static StatCrashReporter getStatCrashReporter(Context context) {
        return instance;
    }

    public void setEnableInstantReporting(boolean enable) {
    }

    public void setJniNativeCrashStatus(boolean enable) {
    }

    public synchronized void setJavaCrashHandlerStatus(boolean enable) {
        if (!enable || installed) {
            return;
        }
        installed = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                for (StatCrashCallback callback : callbacks) {
                    callback.onJavaCrash(thread, e);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

    public void addCrashCallback(StatCrashCallback callback) {
        callbacks.add(callback);
    }
}
