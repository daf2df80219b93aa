/*
 * Describes one story group in a word bank: the bank and group ids, an image path, the story audio
 * path and the words the group contains.
 */
package com.we.cjwords.common.bean;

import java.io.Serializable;
import java.util.List;

public class StoryGroup implements Serializable{
   private String bankid;// 单词本id
   private String groupid;// 组合id
   private String img;// 图片路径
   private String storyaudiopath;// 课文音频路径
   /**
    * Null until setWords is called; the setter keeps the given list itself and getWords returns
    * that same list, so changes through either side are shared.
    */
   private List<Word> words;

    public String getGroupid() {
        return groupid;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    public String getImg() {
        return img;
    }

    public String getStoryaudiopath() {
        return storyaudiopath;
    }

    public void setStoryaudiopath(String storyaudiopath) {
        this.storyaudiopath = storyaudiopath;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getBankid() {
        return bankid;
    }

    public void setBankid(String bankid) {
        this.bankid = bankid;
    }

    public List<Word> getWords() {
        return words;
    }

    public void setWords(List<Word> words) {
        this.words = words;
    }
}
