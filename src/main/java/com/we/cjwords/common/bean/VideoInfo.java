package com.we.cjwords.common.bean;

import java.io.Serializable;

/**
 * The explanation video of a stage: radio is its address.
 */
public class VideoInfo implements Serializable {
    /**
     * The video's address; "" until set.
     */
    private String radio = "";

    public String getRadio() {
        return radio;
    }

    public void setRadio(String radio) {
        this.radio = radio;
    }
}
