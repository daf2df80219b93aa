package com.we.cjwords.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Today's step of a plan: its id and the stages still to study today, in order.
 */
public class Plan implements Serializable {
    private String plan_id = "";
    /**
     * Null until set. Each stage is kept as text, not as a StageType.
     */
    private List<String> stage;

    public String getPlan_id() {
        return plan_id;
    }

    public void setPlan_id(String plan_id) {
        this.plan_id = plan_id;
    }

    public List<String> getStage() {
        return stage;
    }

    public void setStage(List<String> stage) {
        this.stage = stage;
    }
}
