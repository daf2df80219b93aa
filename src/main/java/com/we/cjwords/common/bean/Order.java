/*
 * Plain data of one order. Its String fields start as "", so unset values read as "" rather than
 * null. status starts at 0, which reads as unpaid.
 */
package com.we.cjwords.common.bean;

import java.io.Serializable;

/**
 * An order of a course; status is 0 unpaid, 1 paid, 2 closed; paytype is Alipay or Wxpay.
 */
public class Order implements Serializable {
    private String order_no = "";
    private String title = "";
    private String word_total = "";
    private String creattime = "";
    private String paytype = "";
    /**
     * The amount is kept as text, under this field name as it stands.
     */
    private String price_amout = "";
    /**
     * The default 0 means an order whose status was never set reads as unpaid.
     */
    private int status;
    private String image = "";

    public String getOrder_no() {
        return order_no;
    }

    public void setOrder_no(String order_no) {
        this.order_no = order_no;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getWord_total() {
        return word_total;
    }

    public void setWord_total(String word_total) {
        this.word_total = word_total;
    }

    public String getCreattime() {
        return creattime;
    }

    public void setCreattime(String creattime) {
        this.creattime = creattime;
    }

    public String getPaytype() {
        return paytype;
    }

    public void setPaytype(String paytype) {
        this.paytype = paytype;
    }

    public String getPrice_amout() {
        return price_amout;
    }

    public void setPrice_amout(String price_amout) {
        this.price_amout = price_amout;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
