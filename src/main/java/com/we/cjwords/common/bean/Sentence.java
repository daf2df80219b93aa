/*
 * An example sentence and its translation, both starting as "" so unset values read as "" rather
 * than null.
 */
package com.we.cjwords.common.bean;

import java.io.Serializable;

/**
 * An example sentence of a word and its translation.
 */
public class Sentence implements Serializable {
    private String sentence = "";
    private String translate = "";

    public String getSentence() {
        return sentence;
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

    public String getTranslate() {
        return translate;
    }

    public void setTranslate(String translate) {
        this.translate = translate;
    }
}
