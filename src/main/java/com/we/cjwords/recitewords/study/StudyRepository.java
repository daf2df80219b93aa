/*
 * Implements StudyDataSource over ApiClient's Retrofit calls. loadCourseWords sends the course id,
 * the stage code s1 and today's date as form parts, parses the string body with Gson into a
 * ListResponse of WordGroup, and passes the groups to the callback. downloadAudio starts one
 * download per word that has a quick-audio URL and reports a single onSuccess with the saved count
 * once every word has finished; it does not call onError. Loaded groups accumulate in one list
 * held by the repository.
 */
package com.we.cjwords.recitewords.study;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MultipartBody;

import android.content.Context;
import android.text.TextUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.we.cjwords.ApiClient;
import com.we.cjwords.base.FileCallback;
import com.we.cjwords.util.AppPaths;
import com.we.cjwords.util.CommonUtils;
import com.we.cjwords.common.bean.ListResponse;
import com.we.cjwords.common.bean.WordTypeAdapter;
import com.we.cjwords.common.bean.WordGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StudyRepository implements StudyDataSource {
    /**
     * Never cleared: each successful load appends to it and hands this same list to onSuccess, so
     * a second load also returns the earlier groups.
     */
    private List<WordGroup> wordList = new ArrayList<>();
    private Context context;

    public StudyRepository(Context context) {
        this.context = context;
    }

    @Override
    public void loadCourseWords(String courseId, final FileCallback callback) {
        ApiClient.getInstance().checkInPlan(RequestBody.create(MultipartBody.FORM, courseId)
                , RequestBody.create(MultipartBody.FORM, "s1")
                , RequestBody.create(MultipartBody.FORM, CommonUtils.getTodayDate()))
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // A null body, a null result and malformed JSON all report the same fixed
                        // message; only onFailure passes the call's own throwable, whose message
                        // StudyActivity checks for 400.
                        if (response.body() != null) {
                            GsonBuilder builder = new GsonBuilder();
                            builder.registerTypeAdapter(ListResponse.class, new WordTypeAdapter());
                            Gson gson = builder.create();
                            try {
                                ListResponse<WordGroup> result = gson.fromJson(response.body(),
                                        new TypeToken<ListResponse<WordGroup>>() {}.getType());
                                if (result.getResult() != null) {
                                    wordList.addAll(result.getResult());
                                    callback.onSuccess(wordList);
                                } else {
                                    callback.onError(new Throwable("没有数据"));
                                }
                            } catch (JsonSyntaxException e) {
                                callback.onError(new Throwable("没有数据"));
                            }
                        } else {
                            callback.onError(new Throwable("没有数据"));
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        callback.onError(t);
                    }
                });
    }

    @Override
    public void downloadAudio(final List wordList, final String directory, final FileCallback callback, boolean allowCache) {
        if (allowCache) {
            // With allowCache set, the folder under AppPaths.ROOT_PATH is cleared before
            // downloading.
            AppPaths.deleteFolder(new File(AppPaths.ROOT_PATH, directory).getPath(), false);
        }
        // savedCount counts the files saved; finished counts the items done: saved, failed or without URL.
        final int[] savedCount = {0}, finished = {0};
        // The raw List must hold WordItem objects; the one-element arrays let the callbacks update
        // the counts. An empty list starts no work and never calls the callback.
        for (final WordGroup.WordItem item : (List<WordGroup.WordItem>) wordList) {
            String url = item.getAudio_quick();
            if (!TextUtils.isEmpty(url)) {
                // The file name is the text after the last slash, e.g. cat.mp3 from
                // .../audio/cat.mp3; a URL with no slash is used whole.
                final String name = url.substring(url.lastIndexOf("/") + 1);
                ApiClient.getInstance().downloadResource(url).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() != null) {
                            // A non-null body counts as saved once it is passed to
                            // AppPaths.downloadFile.
                            AppPaths.downloadFile(response.body(), name, directory, null);
                            savedCount[0]++;
                        }
                        // Success is reported once every item has finished, with the count saved.
                        if (++finished[0] == wordList.size()) {
                            callback.onSuccess("" + savedCount[0]);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A failed download still counts as finished, so the callback gets
                        // onSuccess with the saved count: three words, one without URL, one failed
                        // and one saved, report 1.
                        if (++finished[0] == wordList.size()) {
                            callback.onSuccess("" + savedCount[0]);
                        }
                    }
                });
            } else {
                // Words without a URL finish at once.
                if (++finished[0] == wordList.size()) {
                    callback.onSuccess("" + savedCount[0]);
                }
            }
        }
    }
}
