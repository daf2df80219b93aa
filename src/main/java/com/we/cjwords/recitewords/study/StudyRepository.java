package com.we.cjwords.recitewords.study;

import a.aa;
import a.ac;
import a.v;

import android.content.Context;
import android.text.TextUtils;

import c.b_2;
import c.d_2;
import c.l;

import com.a.a.f;
import com.a.a.g;
import com.a.a.t;
import com.we.cjwords.ApiClient;
import com.we.cjwords.base.FileCallback;
import com.we.cjwords.util.AppPaths;
import com.we.cjwords.util.CommonUtils;
import com.we.cjwords.common.model.ListResponse;
import com.we.cjwords.common.model.WordTypeAdapter;
import com.we.cjwords.common.model.WordGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StudyRepository implements StudyDataSource {
    private List<WordGroup> wordList = new ArrayList<>();
    private Context context;

    public StudyRepository(Context context) {
        this.context = context;
    }

    @Override
    public void loadCourseWords(String courseId, final FileCallback callback) {
        // Course id, the stage key "s1" and the common request parameter are each sent as
        // plain-text request bodies.
        ApiClient.getApi().getCourseWords(aa.a(v.aCJ, courseId)
                , aa.a(v.aCJ, "s1")
                , aa.a(v.aCJ, CommonUtils.getRequestParam()))
                .a(new d_2<String>() {
                    @Override
                    public void a(b_2<String> call, l<String> response) {
                        if (response.xH() != null) {
                            g builder = new g();
                            builder.a(ListResponse.class, new WordTypeAdapter());
                            f gson = builder.lS();
                            try {
                                ListResponse<WordGroup> result = gson.b(response.xH(),
                                        new com.a.a.c.a_2<ListResponse<WordGroup>>() {}.mK());
                                if (result.getResult() != null) {
                                    // Groups are appended to a list kept by the repository, so a
                                    // second load in the same instance returns both lists
                                    // together.
                                    wordList.addAll(result.getResult());
                                    callback.onSuccess(wordList);
                                } else {
                                    callback.onFailure(new Throwable("没有数据"));
                                }
                            } catch (t e) {
                                callback.onFailure(new Throwable("没有数据"));
                            }
                        } else {
                            callback.onFailure(new Throwable("没有数据"));
                        }
                    }

                    @Override
                    public void a(b_2<String> call, Throwable t) {
                        callback.onFailure(t);
                    }
                });
    }

    @Override
    public void downloadAudio(final List wordList, final String directory, final FileCallback callback, boolean allowCache) {
        if (allowCache) {
            // When allowCache is true, the directory is cleared first. Downloads are started in
            // parallel, one per item with an audio URL.
            AppPaths.clearDirectory(new File(directory));
        }
        final int[] index = {0};
        for (final WordGroup.WordItem item : (List<WordGroup.WordItem>) wordList) {
            String url = item.getAudio_quick();
            if (!TextUtils.isEmpty(url)) {
                // Files are named by the last URL path segment, so two URLs ending alike overwrite
                // each other.
                final String name = url.substring(url.lastIndexOf("/") + 1);
                ApiClient.getApi().downloadFile(url).a(new d_2<ac>() {
                    @Override
                    public void a(b_2<ac> call, l<ac> response) {
                        if (response.xH() != null) {
                            AppPaths.saveToFile(response.xH(), name, directory, null);
                            index[0]++;
                            // Success is reported for every saved item after the fifth in list
                            // order. The count is how many have been saved so far, in arrival
                            // order.
                            if (wordList.indexOf(item) > 4) {
                                callback.onSuccess("" + index[0]);
                            }
                        }
                    }

                    @Override
                    public void a(b_2<ac> call, Throwable t) {
                        // A failure reports the current count only when it is for the last item.
                        // indexOf returns the first equal item, so duplicates share one position.
                        if (wordList.indexOf(item) == wordList.size() - 1) {
                            callback.onSuccess("" + index[0]);
                        }
                    }
                });
            } else {
                if (wordList.indexOf(item) == wordList.size() - 1) {
                    callback.onSuccess("" + index[0]);
                }
            }
        }
    }
}
