/*
 * Stand-in for the analytics SDK's settings (com.tencent.stat), which is not served by any
 * registry: it keeps the key-value pairs that would go with a crash report.
 */
package com.tencent.stat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatConfig {
    private static final Map<String, String> crashValues = new ConcurrentHashMap<>();

    public static void setCrashKeyValue(String key, String value) {
        crashValues.put(key, value);
    }
}
