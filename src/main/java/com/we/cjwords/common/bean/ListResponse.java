/*
 * List counterpart of ApiResult, with the same success flag and error fields and a List<T> result.
 * It adds totalPage and resource as text. result has no default, so it is null rather than empty
 * until set, and callers must check before iterating.
 */
package com.we.cjwords.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * List reply envelope read by WordTypeAdapter; totalPage and resource come with paged word groups.
 */
public class ListResponse<T> implements Serializable {
    private boolean success;
    private String error = "";
    private String errorcode = "";
    private List<T> result;
    /**
     * Text, not a number. A caller comparing page counts must parse it, and "" remains when the
     * reply omits it.
     */
    private String totalPage = "";
    private String resource = "";

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorcode() {
        return errorcode;
    }

    public void setErrorcode(String errorcode) {
        this.errorcode = errorcode;
    }

    public List<T> getResult() {
        return result;
    }

    public void setResult(List<T> result) {
        this.result = result;
    }

    public String getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(String totalPage) {
        this.totalPage = totalPage;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
}
