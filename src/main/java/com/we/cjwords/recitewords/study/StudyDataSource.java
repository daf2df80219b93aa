/*
 * Declares the two operations the study screen relies on: loading a course's word groups and
 * downloading word audio, both reporting through FileCallback.
 */
package com.we.cjwords.recitewords.study;

import com.we.cjwords.base.FileCallback;
import com.we.cjwords.common.bean.WordGroup;

import java.util.List;

public interface StudyDataSource<T> {
    void loadCourseWords(String courseId, FileCallback<List<WordGroup>> callback);

    void downloadAudio(List<WordGroup.WordItem> wordList, String directory, FileCallback<String> callback, boolean allowCache);
}
