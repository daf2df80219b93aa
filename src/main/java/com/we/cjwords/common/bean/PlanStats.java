/*
 * Carries three plan tallies for a statistics view: how many plans exist, how many are finished
 * and how many are delayed.
 */
package com.we.cjwords.common.bean;

import java.io.Serializable;

/**
 * 计划统计
 */
public class PlanStats implements Serializable {
    /**
     * Integer wrappers stay null until set, so a missing tally is null, not 0.
     */
    private Integer plan_num;
    private Integer finish_num;
    private Integer delay_num;

    public Integer getPlan_num() {
        return plan_num;
    }

    public void setPlan_num(Integer plan_num) {
        this.plan_num = plan_num;
    }

    public Integer getFinish_num() {
        return finish_num;
    }

    public void setFinish_num(Integer finish_num) {
        this.finish_num = finish_num;
    }

    public Integer getDelay_num() {
        return delay_num;
    }

    public void setDelay_num(Integer delay_num) {
        this.delay_num = delay_num;
    }
}
