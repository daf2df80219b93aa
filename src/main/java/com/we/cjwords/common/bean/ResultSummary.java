/*
 * Holds the counts that summarise a named result set: total, success, error, not-evaluated and
 * general numbers, plus an int tpye. The counts are kept as text, so any arithmetic on them needs
 * parsing first.
 */
package com.we.cjwords.common.bean;

import java.io.Serializable;

/**
 * 结果的summary
 */

public class ResultSummary implements Serializable{
    private String resultName;
    /**
     * Stored as a String; an unset count is null, not "0".
     */
    private String totalNum;
    private String successNum;
    private String errorNum;
    private String noEvaluNum;
    private String generalNum;
    /**
     * A primitive int, so it reads 0 until setTpye is called.
     */
    private int tpye;

    public String getResultName() {
        return resultName;
    }

    public void setResultName(String resultName) {
        this.resultName = resultName;
    }

    public String getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(String totalNum) {
        this.totalNum = totalNum;
    }

    public String getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(String successNum) {
        this.successNum = successNum;
    }

    public String getErrorNum() {
        return errorNum;
    }

    public void setErrorNum(String errorNum) {
        this.errorNum = errorNum;
    }

    public String getNoEvaluNum() {
        return noEvaluNum;
    }

    public void setNoEvaluNum(String noEvaluNum) {
        this.noEvaluNum = noEvaluNum;
    }

    public String getGeneralNum() {
        return generalNum;
    }

    public void setGeneralNum(String generalNum) {
        this.generalNum = generalNum;
    }

    public int getTpye() {
        return tpye;
    }

    public void setTpye(int tpye) {
        this.tpye = tpye;
    }
}
