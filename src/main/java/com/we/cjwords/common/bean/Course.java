/*
 * Plain data of one course. Every String field starts as "", so a getter on a field never set
 * returns "" rather than null. The two int codes start at 0, which reads as not bought and not
 * started.
 */
package com.we.cjwords.common.bean;

import java.io.Serializable;

/**
 * A course of the shop or of the user; bought is 0 not bought, 1 bought, 2 expired; study_status is 0 not started, 1 studying, 2 finished.
 */
public class Course implements Serializable {
    private String course_id = "";
    private String coursename = "";
    private String image = "";
    /**
     * Kept as text, not a number; callers parse or show it as given.
     */
    private String price = "";
    private int study_status;
    private int bought;
    /**
     * Both dates are held as text in the form they arrive; nothing here parses or compares them.
     */
    private String start_date = "";
    private String expiry_date = "";

    public String getCourse_id() {
        return course_id;
    }

    public void setCourse_id(String course_id) {
        this.course_id = course_id;
    }

    public String getCoursename() {
        return coursename;
    }

    public void setCoursename(String coursename) {
        this.coursename = coursename;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getStudy_status() {
        return study_status;
    }

    public void setStudy_status(int study_status) {
        this.study_status = study_status;
    }

    public int getBought() {
        return bought;
    }

    public void setBought(int bought) {
        this.bought = bought;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public String getExpiry_date() {
        return expiry_date;
    }

    public void setExpiry_date(String expiry_date) {
        this.expiry_date = expiry_date;
    }
}
