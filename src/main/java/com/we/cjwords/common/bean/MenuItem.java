package com.we.cjwords.common.bean;

import java.io.Serializable;

/**
 * One entry of a course directory list: its key and the title shown for it.
 */
public class MenuItem implements Serializable {
    /**
     * key defaults to 0, so an unset entry looks like one with key 0.
     */
    private int key;
    private String part = "";

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public String getPart() {
        return part;
    }

    public void setPart(String part) {
        this.part = part;
    }
}
