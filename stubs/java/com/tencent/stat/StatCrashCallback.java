/*
 * Stand-in for the analytics SDK's crash callback (com.tencent.stat), which is not served by any
 * registry: what the crash reporter calls when it catches a crash.
 */
package com.tencent.stat;

public interface StatCrashCallback {
    void onJniNativeCrash(String s);

    void onJavaCrash(Thread thread, Throwable e);
}
