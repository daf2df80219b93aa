package com.we.cjwords.recitewords.punchcard;

import android.icu.util.ChineseCalendar;
import android.icu.util.GregorianCalendar;

/**
 * Chinese lunar dates for the calendar cells. getLunarDate also records the lunar month and the
 * festival of the date it looked up last.
 */
public class LunarCalendar {
    private static final String[] DAYS = {"初一", "初二", "初三", "初四", "初五", "初六", "初七", "初八", "初九", "初十",
            "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十",
            "廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八", "廿九", "三十"};
    private static final String[] MONTHS = {"正月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "冬月", "腊月"};
    private static final String STEMS = "甲乙丙丁戊己庚辛壬癸", BRANCHES = "子丑寅卯辰巳午未申酉戌亥";

    /**
     * The lunar month (1 to 12) of the date looked up last.
     */
    public int lunarMonth;
    /**
     * Set only by getLunarDate; 0 before the first call, so getFestival then returns "".
     */
    private int lunarDay;

    /**
     * The lunar day of a Gregorian date, or the month's name on its first day. Month 0 and 13 are
     * December of the year before and January of the year after.
     */
    public String getLunarDate(int year, int month, int day, boolean isDayOfMonth) {
        // GregorianCalendar months are 0-based, and its leniency rolls month 0 and 13 into the
        // adjacent years.
        GregorianCalendar gregorian = new GregorianCalendar(year, month - 1, day);
        ChineseCalendar chinese = new ChineseCalendar(gregorian.getTime());
        // ChineseCalendar months are 0-based. A leap month has the same number as the month before
        // it.
        lunarMonth = chinese.get(ChineseCalendar.MONTH) + 1;
        lunarDay = chinese.get(ChineseCalendar.DAY_OF_MONTH);
        boolean leap = chinese.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
        // true always gives the day; false gives the month's name on day 1, e.g. 闰四月 in a leap
        // fourth month.
        return lunarDay == 1 && !isDayOfMonth ? (leap ? "闰" : "") + MONTHS[lunarMonth - 1] : DAYS[lunarDay - 1];
    }

    /**
     * The stem-branch name of a year, e.g. 甲子 for 1984.
     */
    public String getGanZhi(int year) {
        // Year 4 was 甲子, and n is the place in the 60-year cycle, kept non-negative for earlier
        // years; e.g. 1984 gives 1980 % 60 = 0.
        int n = ((year - 4) % 60 + 60) % 60;
        return "" + STEMS.charAt(n % 10) + BRANCHES.charAt(n % 12) + "年";
    }

    /**
     * The lunar festival of the date looked up last, or "".
     */
    public String getFestival(int year) {
        // Reads the month and day of the last getLunarDate call; year is not used.
        if (lunarMonth == 1 && lunarDay == 1) {
            return "春节";
        } else if (lunarMonth == 1 && lunarDay == 15) {
            return "元宵节";
        } else if (lunarMonth == 5 && lunarDay == 5) {
            return "端午节";
        } else if (lunarMonth == 8 && lunarDay == 15) {
            return "中秋节";
        }
        return "";
    }
}
