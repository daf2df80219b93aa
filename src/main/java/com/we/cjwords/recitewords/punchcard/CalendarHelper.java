/*
 * Gregorian month arithmetic for the calendar grid: a leap-year test, the length of a month, and
 * the weekday of a month's first day counted from Sunday as 0. The results of the last two calls
 * are also kept in fields.
 */
package com.we.cjwords.recitewords.punchcard;

import java.util.Calendar;

public class CalendarHelper {
    
    private int daysInMonth = 0;
    private int firstDayOffset = 0;
    
    /**
     * 判断是否为闰年
     */
    public boolean isLeapYear(int year) {
        // A year divisible by 100 is a leap year only when it is also divisible by 400; other
        // years are leap years when divisible by 4.
        return ((year % 100 == 0) && (year % 400 == 0)) || (year % 100 != 0) && (year % 4 == 0);
    }
    
    /**
     * 获取某月的天数
     */
    public int getDaysInMonth(boolean isLeapYear, int month) {
        // A month outside 1..12 hits the default case and returns the value stored by the previous
        // call, or 0 on a new helper.
        switch (month) {
        case 1:
        case 3:
        case 5:
        case 7:
        case 8:
        case 10:
        case 12: {
                daysInMonth = 31;
            }
            break;

        case 4:
        case 6:
        case 9:
        case 11:
            daysInMonth = 30;
            break;

        case 2:
            if(isLeapYear) {
                daysInMonth = 29;
            }else {
                daysInMonth = 28;
            }
            break;

        default:
            break;
        }
        return daysInMonth;
    }
    
    /**
     * 获得月初空出的格数
     */
    public int getFirstDayOffset(int year,int month) {
        Calendar cal =Calendar.getInstance();
        // Calendar months start at 0, so month 1 is passed as 0.
        cal.set(year,month-1,1);
        // DAY_OF_WEEK counts Sunday as 1, so a month starting on Sunday leaves no blank cells and
        // one starting on Saturday leaves 6.
        firstDayOffset=cal.get(Calendar.DAY_OF_WEEK)-1;
        return firstDayOffset;
    }
    
}
