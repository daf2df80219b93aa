/*
 * Carries the full detail of one study plan: the identifying, status, day-count and time fields
 * also found in Plan2, plus total_days and a per-day list of PlanDay entries. All scalar values
 * are Strings with getters and setters, and nothing here checks how the counts relate, for example
 * that finish_days does not exceed total_days.
 */
package com.we.cjwords.common.bean;

import java.io.Serializable;
import java.util.List;

public class StudyPlanDetail implements Serializable{
    private String planid;
    private String courseid;
    private String coursename;
    private String planstatus;
    /**
     * Day counts are text; a field absent from the source stays null.
     */
    private String finish_days;
    private String total_days;
    private String deviate_days;
    private String stay_days;
    /**
     * Text like the other counts, so a caller must parse it before comparing.
     */
    private String countdown;
    private String pause_num;
    /**
     * Start and end times are plain strings; their format is not checked here.
     */
    private String starttime;
    private String endtime;
    /**
     * Null until set; getInfoList hands back this very list, so edits by a caller change this
     * object's contents.
     */
    private List<PlanDay> infoList;

    public List<PlanDay> getInfoList() {
        return infoList;
    }

    public void setInfoList(List<PlanDay> infoList) {
        this.infoList = infoList;
    }

    public String getCountdown() {
        return countdown;
    }

    public void setCountdown(String countdown) {
        this.countdown = countdown;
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

    public String getDeviate_days() {
        return deviate_days;
    }

    public void setDeviate_days(String deviate_days) {
        this.deviate_days = deviate_days;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public String getFinish_days() {
        return finish_days;
    }

    public void setFinish_days(String finish_days) {
        this.finish_days = finish_days;
    }

    public String getPause_num() {
        return pause_num;
    }

    public void setPause_num(String pause_num) {
        this.pause_num = pause_num;
    }

    public String getPlanid() {
        return planid;
    }

    public void setPlanid(String planid) {
        this.planid = planid;
    }

    public String getPlanstatus() {
        return planstatus;
    }

    public void setPlanstatus(String planstatus) {
        this.planstatus = planstatus;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getStay_days() {
        return stay_days;
    }

    public void setStay_days(String stay_days) {
        this.stay_days = stay_days;
    }

    public String getTotal_days() {
        return total_days;
    }

    public void setTotal_days(String total_days) {
        this.total_days = total_days;
    }
}
