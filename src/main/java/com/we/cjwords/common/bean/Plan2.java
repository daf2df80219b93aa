/*
 * Carries one study plan's summary for a course as a getter/setter bean: identifiers, status, day
 * counts, start and end times, a completion flag and an image path. Nearly every value is kept as
 * a String, so numeric fields such as the day counts must be parsed by whoever reads them.
 */
package com.we.cjwords.common.bean;

import java.io.Serializable;

public class Plan2 implements Serializable{
    private String planid;
    private String courseid;
    private String coursename;
    private String planstatus;
    /**
     * Day counts and the pause count are stored as text; a value that was never set stays null
     * rather than zero.
     */
    private String finish_days;
    private String stay_days;
    private String countdown;
    private String pause_num;
    private String deviate_days;
    private String starttime;
    private String endtime;
    /**
     * A Boolean wrapper, so it is null until set, and unboxing it straight into a boolean would
     * throw a NullPointerException.
     */
    private Boolean finish;
    /**
     * Starts as an empty string, so getImage returns "" rather than null unless setImage is passed
     * null.
     */
    private String image="";

    /**
     * Returns the wrapper as is; callers testing it must allow for null.
     */
    public Boolean getFinish() {
        return finish;
    }

    public void setFinish(Boolean finish) {
        this.finish = finish;
    }

    public String getPlanid() {
        return planid;
    }

    public void setPlanid(String planid) {
        this.planid = planid;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCourseid() {
        return courseid;
    }

    public void setCourseid(String courseid) {
        this.courseid = courseid;
    }

    public String getCoursename() {
        return coursename;
    }

    public void setCoursename(String coursename) {
        this.coursename = coursename;
    }

    public String getPlanstatus() {
        return planstatus;
    }

    public void setPlanstatus(String planstatus) {
        this.planstatus = planstatus;
    }

    public String getFinish_days() {
        return finish_days;
    }

    public void setFinish_days(String finish_days) {
        this.finish_days = finish_days;
    }

    public String getStay_days() {
        return stay_days;
    }

    public void setStay_days(String stay_days) {
        this.stay_days = stay_days;
    }

    public String getCountdown() {
        return countdown;
    }

    public void setCountdown(String countdown) {
        this.countdown = countdown;
    }

    public String getPause_num() {
        return pause_num;
    }

    public void setPause_num(String pause_num) {
        this.pause_num = pause_num;
    }

    public String getDeviate_days() {
        return deviate_days;
    }

    public void setDeviate_days(String deviate_days) {
        this.deviate_days = deviate_days;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }
}
