/*
 * Plan states, each carrying the string code that getValue returns, from "1" for Studying to "4"
 * for Close.
 */
package com.we.cjwords.common;

public enum PlanStatusAction {
    Studying("1"), Completed("2"), Stop("3"), Close("4");

    PlanStatusAction(String value) {
        this.value = value;
    }

    private String value = "";

    public String getValue(){
        return this.value;
    }
}
