/*
 * Holds a set of words split into groups: a total word count, an audio path and a list of
 * WordGroups, each of which has exactly five Word lists named group1 to group5.
 */
package com.we.cjwords.common.bean;

import java.io.Serializable;
import java.util.List;

public class WordSet implements Serializable{

    /**
     * The total is stored apart from the lists and nothing here keeps it equal to their combined
     * size; null until set.
     */
    private Integer allwordnum;
    private List<WordGroups> words;
    private String audiopath;

    public Integer getAllwordnum() {
        return allwordnum;
    }

    public void setAllwordnum(Integer allwordnum) {
        this.allwordnum = allwordnum;
    }

    public List<WordGroups> getWords() {
        return words;
    }

    public void setWords(List<WordGroups> words) {
        this.words = words;
    }

    public String getAudiopath() {
        return audiopath;
    }

    public void setAudiopath(String audiopath) {
        this.audiopath = audiopath;
    }

    /**
     * An inner class with fixed fields, so a sixth group would need a new field and accessors, and
     * any group list that was never set stays null.
     */
    public class WordGroups implements Serializable{
        private List<Word> group1;
        private List<Word> group2;
        private List<Word> group3;
        private List<Word> group4;
        private List<Word> group5;

        public List<Word> getGroup1() {
            return group1;
        }

        public void setGroup1(List<Word> group1) {
            this.group1 = group1;
        }

        public List<Word> getGroup2() {
            return group2;
        }

        public void setGroup2(List<Word> group2) {
            this.group2 = group2;
        }

        public List<Word> getGroup3() {
            return group3;
        }

        public void setGroup3(List<Word> group3) {
            this.group3 = group3;
        }

        public List<Word> getGroup4() {
            return group4;
        }

        public void setGroup4(List<Word> group4) {
            this.group4 = group4;
        }

        public List<Word> getGroup5() {
            return group5;
        }

        public void setGroup5(List<Word> group5) {
            this.group5 = group5;
        }
    }
}
