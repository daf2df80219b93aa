/*
 * Reply holding only a success flag and a WordSet result, which stays null until set.
 */
package com.we.cjwords.common.bean;

import java.io.Serializable;

/**
 * Reply of GetWord.getword: the evaluation words.
 */
public class WordListResponse implements Serializable {
    private boolean success;
    /**
     * Null until set, including when a reply leaves it out.
     */
    private WordSet result;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public WordSet getResult() {
        return result;
    }

    public void setResult(WordSet result) {
        this.result = result;
    }
}
