package com.we.cjwords.util;

import android.content.Context;

import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers shared by the screens.
 */
public class CommonUtils {

    /**
     * A mainland mobile number: eleven digits starting with 13 to 19.
     */
    public static boolean isPhoneNumber(String phone) {
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }

    /**
     * The device id sent at sign-in and sign-up: the MAC address of the wlan0 interface, or
     * 02:00:00:00:00:00 when there is none to read.
     */
    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                // Only wlan0 counts. Interfaces without a readable hardware address are skipped.
                if (!"wlan0".equalsIgnoreCase(nif.getName()) || mac == null) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // %02X prints a negative byte unsigned, so -1 becomes FF.
                    sb.append(String.format("%02X:", b));
                }
                // This cuts the trailing colon. An empty address makes substring throw, which
                // lands in the catch and gives the fallback.
                return sb.substring(0, sb.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }

    private static long lastActionTime;

    /**
     * True when the previous action was less than interval ms ago: the caller skips this one.
     */
    public static synchronized boolean isRateLimited(long interval) {
        long now = android.os.SystemClock.elapsedRealtime();
        // A lastActionTime of 0 means no action yet, so the first call is never limited. All
        // callers share this one timestamp.
        if (lastActionTime != 0 && now - lastActionTime < interval) {
            return true;
        }
        lastActionTime = now;
        return false;
    }

    /**
     * Today as the server writes dates: yyyy-MM-dd.
     */
    public static String getTodayDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    /**
     * A length of time in seconds as the report shows it: 3725 gives "1小时2分5秒", 65 gives "1分5秒".
     */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600, minutes = seconds % 3600 / 60, rest = seconds % 60;
        if (hours > 0) {
            return hours + "小时" + minutes + "分" + rest + "秒";
        }
        return minutes > 0 ? minutes + "分" + rest + "秒" : rest + "秒";
    }

    /**
     * How long ago a "yyyy-MM-dd HH:mm[:ss]" time was: 刚刚, N分钟前, N小时前, N天前; the text as it
     * is when it can't be read.
     */
    public static String formatRelativeTime(String dateTime) {
        Date date = parseDateTime(dateTime);
        if (date == null) {
            return dateTime;
        }
        // A time in the future gives negative minutes and so shows as 刚刚. For example, 90 minutes
        // gives 1小时前 and 1500 minutes gives 1天前.
        long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
        if (minutes < 1) {
            return "刚刚";
        } else if (minutes < 60) {
            return minutes + "分钟前";
        } else if (minutes < 24 * 60) {
            return minutes / 60 + "小时前";
        }
        return minutes / (24 * 60) + "天前";
    }

    /**
     * A "yyyy-MM-dd HH:mm[:ss]" time written to the minute in the local zone; now when it can't be
     * read (e.g. "").
     */
    public static String formatToLocalMinute(String dateTime) {
        Date date = parseDateTime(dateTime);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date == null ? new Date() : date);
    }

    private static Date parseDateTime(String dateTime) {
        // The seconds pattern must come first. parse ignores trailing text, so the minute pattern
        // would also accept a time with seconds and drop them.
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"}) {
            try {
                // Null or unreadable text throws here, and after both patterns the method returns
                // null.
                return new SimpleDateFormat(pattern, Locale.CHINA).parse(dateTime);
            } catch (Exception e) {
                // try the next pattern
            }
        }
        return null;
    }
}
