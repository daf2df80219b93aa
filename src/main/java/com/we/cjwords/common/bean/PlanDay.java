/*
 * Plain data of one calendar day of a plan. String fields start as "", status at 0, and start and
 * end at false. time and test_result are kept as text, and title packs several lines into one
 * string.
 */
package com.we.cjwords.common.bean;

import java.io.Serializable;

/**
 * One day of a plan's calendar; test_result is 优, 良 or another grade, time is in minutes, title holds up to five lines separated by ';'.
 */
public class PlanDay implements Serializable {
    private String date = "";
    private String day = "";
    /**
     * Callers split on ';' to get the lines. For example, "a;b;c" gives three lines; nothing here
     * limits the count.
     */
    private String title = "";
    private int status;
    /**
     * Minutes as text, for example "25"; callers parse it if they need a number.
     */
    private String time = "";
    private String test_result = "";
    /**
     * Both flags default to false, so a day never marked is neither the first nor the last.
     */
    private boolean start;
    private boolean end;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTest_result() {
        return test_result;
    }

    public void setTest_result(String test_result) {
        this.test_result = test_result;
    }

    public boolean isStart() {
        return start;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }
}
