/*
 * Stand-in for PLDroidPlayer's AVOptions (com.pili.pldroid.player), the video SDK the course detail's
 * preview uses, which no package registry serves: a plain map of the options set.
 */
package com.pili.pldroid.player;

import java.util.HashMap;
import java.util.Map;

public class AVOptions {
    private final Map<String, Integer> integers = new HashMap<>();

    public void setInteger(String key, int value) {
        integers.put(key, value);
    }

    public int getInteger(String key, int fallback) {
        Integer value = integers.get(key);
        return value == null ? fallback : value;
    }
}
