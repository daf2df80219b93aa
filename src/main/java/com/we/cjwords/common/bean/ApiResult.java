/*
 * Generic reply with a success flag, error text and code, and a payload of type T. The error
 * fields start as "", so a reply that omits them still reads as "". result stays null when absent.
 */
package com.we.cjwords.common.bean;

import java.io.Serializable;

/**
 * Reply envelope read by ResultDeserializer: success, error text, error code and the result.
 */
public class ApiResult<T> implements Serializable {
    /**
     * Defaults to false, so a reply that never sets it reads as failed.
     */
    private boolean success;
    private String error = "";
    private String errorcode = "";
    private T result;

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

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
