/*
 * Plain data of a course's detail page: its text, pictures, video, price and dates, all kept as
 * strings. Each field starts as "", so a getter on a field never set returns "" instead of null.
 * The setters store their argument as given, null included.
 */
package com.we.cjwords.common.bean;

import java.io.Serializable;

/**
 * A course as its detail page shows it (Main.courseDetail).
 */
public class CourseInfo implements Serializable {
    /**
     * id and courseid are separate fields; nothing here ties one to the other.
     */
    private String id = "";
    /**
     * content_picture, thumb and video are stored as given; nothing here checks their form.
     */
    private String content_picture = "";
    private String contents = "";
    private String courseid = "";
    private String coursename = "";
    private String createtime = "";
    /**
     * Both times are text and are never parsed here.
     */
    private String expiry_time = "";
    /**
     * Kept as text, like Course's price; callers parse it if they need a number.
     */
    private String price = "";
    private String source = "";
    private String thumb = "";
    private String video = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent_picture() {
        return content_picture;
    }

    public void setContent_picture(String content_picture) {
        this.content_picture = content_picture;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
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

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getExpiry_time() {
        return expiry_time;
    }

    public void setExpiry_time(String expiry_time) {
        this.expiry_time = expiry_time;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }
}
