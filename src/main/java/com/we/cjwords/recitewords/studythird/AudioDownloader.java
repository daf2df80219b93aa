/*
 * Declares downloading each word's audio into a named directory, reporting through a callback.
 */
package com.we.cjwords.recitewords.studythird;

import com.we.cjwords.base.FileCallback;
import com.we.cjwords.common.bean.Word;

import java.util.List;

public interface AudioDownloader<T> {
    void downloadWordAudio(List<Word> words, String downloadPath, FileCallback<String> callback);
}
