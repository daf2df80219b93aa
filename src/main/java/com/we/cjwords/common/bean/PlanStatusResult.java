/*
 * Wraps a single plan status string returned on its own, with a getter and setter.
 */
package com.we.cjwords.common.bean;

import java.io.Serializable;

public class PlanStatusResult implements Serializable{
    private String  planstatus;

    public String getPlanstatus() {
        return planstatus;
    }

    public void setPlanstatus(String planstatus) {
        this.planstatus = planstatus;
    }
}
