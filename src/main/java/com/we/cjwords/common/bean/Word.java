/*
 * Plain data of one word as the review and stage screens use it: its text, audio paths, phonetics,
 * syllables, translation and example sentences. Every String field starts as "", so unset values
 * read as "" rather than null. sentences has no default and stays null until set, so callers must
 * check it before iterating.
 */
package com.we.cjwords.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A word as the review and stage screens fill it; audiopath is its audio, backwardpath its reversed audio, syllable may mark parts with '*', '~' and '·'.
 */
public class Word implements Serializable {
    private String id = "";
    private String word = "";
    private String audiopath = "";
    /**
     * s2a_audio and s2b_audio are named like StageType's stage codes "s2a" and "s2b". They are
     * held apart from audiopath.
     */
    private String s2a_audio = "";
    private String s2b_audio = "";
    private String backwardpath = "";
    private String pos = "";
    private String pronunciation = "";
    private String soundmark = "";
    /**
     * Kept as sent. Readers look for the marker characters named in the class comment; nothing
     * here splits or checks them.
     */
    private String syllable = "";
    private String translate = "";
    /**
     * Duration as text, in whatever unit the server sends; nothing here parses it.
     */
    private String audio_totalTime = "";
    /**
     * Null, not empty, until set; a word with no sentences may still hold null.
     */
    private List<Sentence> sentences;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getAudiopath() {
        return audiopath;
    }

    public void setAudiopath(String audiopath) {
        this.audiopath = audiopath;
    }

    public String getS2a_audio() {
        return s2a_audio;
    }

    public void setS2a_audio(String s2a_audio) {
        this.s2a_audio = s2a_audio;
    }

    public String getS2b_audio() {
        return s2b_audio;
    }

    public void setS2b_audio(String s2b_audio) {
        this.s2b_audio = s2b_audio;
    }

    public String getBackwardpath() {
        return backwardpath;
    }

    public void setBackwardpath(String backwardpath) {
        this.backwardpath = backwardpath;
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public String getPronunciation() {
        return pronunciation;
    }

    public void setPronunciation(String pronunciation) {
        this.pronunciation = pronunciation;
    }

    public String getSoundmark() {
        return soundmark;
    }

    public void setSoundmark(String soundmark) {
        this.soundmark = soundmark;
    }

    public String getSyllable() {
        return syllable;
    }

    public void setSyllable(String syllable) {
        this.syllable = syllable;
    }

    public String getTranslate() {
        return translate;
    }

    public void setTranslate(String translate) {
        this.translate = translate;
    }

    public String getAudio_totalTime() {
        return audio_totalTime;
    }

    public void setAudio_totalTime(String audio_totalTime) {
        this.audio_totalTime = audio_totalTime;
    }

    public List<Sentence> getSentences() {
        return sentences;
    }

    public void setSentences(List<Sentence> sentences) {
        this.sentences = sentences;
    }
}
