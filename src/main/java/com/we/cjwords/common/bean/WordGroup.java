/*
 * Models a group of words for playback and study: a group id, a group audio path and a list of
 * WordItem entries, each with spelling, phonetic and translation text, several audio paths and
 * timing values, and two lists of SymbolPoint records. WordItem and SymbolPoint are inner classes,
 * so each instance created in Java code is tied to an enclosing WordGroup instance.
 */
package com.we.cjwords.common.bean;

import java.io.Serializable;
import java.util.List;

public class WordGroup implements Serializable {

	/**
	 * Starts at -1, so a group whose id was never set reads -1 rather than null.
	 */
	private Integer groupid = -1;
	/**
	 * The empty-string default keeps getAudio from returning null unless null is set explicitly.
	 */
	private String audio = "";
	/**
	 * No default: null until setGroupword runs.
	 */
	private List<WordItem> groupword;

	public List<WordItem> getGroupword() {
		return groupword;
	}

	public void setGroupword(List<WordItem> groupword) {
		this.groupword = groupword;
	}

	public Integer getGroupid() {
		return groupid;
	}

	public void setGroupid(Integer groupid) {
		this.groupid = groupid;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}


	public class WordItem implements Serializable {

		/**
		 * Text fields start as "", so reads give an empty string rather than null when the source
		 * omits them.
		 */
		private String id = "";
		private String word = "";
		private String soundmark = "";
		private String translate = "";
		private String pos = "";
		private String pronunciation = "";
		private String syllable = "";
		/**
		 * Both symbol lists have no default and stay null until set, unlike the string fields.
		 */
		private List<SymbolPoint> symbol;
		private List<SymbolPoint> symbol_quick;
		private String audio = "";
        /**
         * Unlike the other audio fields this one has no "" default, so it is null until set.
         */
        private String audio_quick_time;
		private String audio_slow_time="";
		private String audio_quick="";
		private String audio_slow="";

		public String getAudio() {
			return audio;
		}

		public void setAudio(String audio) {
			this.audio = audio;
		}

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

		public String getSoundmark() {
			return soundmark;
		}

		public void setSoundmark(String soundmark) {
			this.soundmark = soundmark;
		}

		public String getTranslate() {
			return translate;
		}

		public void setTranslate(String translate) {
			this.translate = translate;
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

		public String getSyllable() {
			return syllable;
		}

		public void setSyllable(String syllable) {
			this.syllable = syllable;
		}

		public List<SymbolPoint> getSymbol() {
			return symbol;
		}

		public void setSymbol(List<SymbolPoint> symbol) {
			this.symbol = symbol;
		}

		public String getAudio_quick_time() {
			return audio_quick_time;
		}

		public void setAudio_quick_time(String audio_quick_time) {
			this.audio_quick_time = audio_quick_time;
		}

		public String getAudio_slow_time() {
			return audio_slow_time;
		}

		public void setAudio_slow_time(String audio_slow_time) {
			this.audio_slow_time = audio_slow_time;
		}

		public String getAudio_quick() {
			return audio_quick;
		}

		public void setAudio_quick(String audio_quick) {
			this.audio_quick = audio_quick;
		}

		public String getAudio_slow() {
			return audio_slow;
		}

		public void setAudio_slow(String audio_slow) {
			this.audio_slow = audio_slow;
		}

		public List<SymbolPoint> getSymbol_quick() {
			return symbol_quick;
		}

		public void setSymbol_quick(List<SymbolPoint> symbol_quick) {
			this.symbol_quick = symbol_quick;
		}
	}

	public class SymbolPoint implements Serializable {

		private String id;
		private String word_id;
		private String symbol;
		/**
		 * A Float wrapper, so an unset point is null and unboxing it would throw.
		 */
		private Float symbol_point;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getWord_id() {
			return word_id;
		}

		public void setWord_id(String word_id) {
			this.word_id = word_id;
		}

		public String getSymbol() {
			return symbol;
		}

		public void setSymbol(String symbol) {
			this.symbol = symbol;
		}

		public Float getSymbol_point() {
			return symbol_point;
		}

		public void setSymbol_point(Float symbol_point) {
			this.symbol_point = symbol_point;
		}

	}
}
