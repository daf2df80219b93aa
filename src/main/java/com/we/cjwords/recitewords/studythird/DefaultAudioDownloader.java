package com.we.cjwords.recitewords.studythird;

import okhttp3.ResponseBody;

import android.content.Context;
import android.text.TextUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.we.cjwords.ApiClient;
import com.we.cjwords.ApiClient.ApiService;
import com.we.cjwords.base.FileCallback;
import com.we.cjwords.common.bean.Word;
import com.we.cjwords.util.AppPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DefaultAudioDownloader implements AudioDownloader {

    private Context context;
    private ApiService apiService;

    public DefaultAudioDownloader(Context context) {
        this.context = context;
        ApiClient apiClient = new ApiClient();
        apiService = apiClient.createService();
    }

    @Override
    public void downloadWordAudio(List words, final String dirName, final FileCallback callback) {
        File file = new File(AppPaths.ROOT_PATH + File.separator + dirName);
        List<String> files = null;
        if(file.list() != null){
            files = Arrays.asList(file.list());
        }else{
            files = new ArrayList<String>();
        }
        // Single-element arrays so the anonymous callbacks can share the counts: files saved,
        // words settled (answered, failed or needing no download) and the first failure.
        final int[] audioCount = {0};
        final int[] settled = {0};
        final Throwable[] failure = {null};
        for (final Word word : (List<Word>) words) {
            final String audiopath = word.getAudiopath();
            // Spaces are removed for the existence check and the saved name alike, as the players
            // look the file up.
            String fileName = TextUtils.isEmpty(audiopath) ? "" : audiopath.substring(audiopath.lastIndexOf("/") + 1).replace(" ", "");
            //判断文件是否存在。
            if(!files.contains(fileName)){
                if (!TextUtils.isEmpty(audiopath)) {
                    final String name = audiopath.substring(audiopath.lastIndexOf("/") + 1).replace(" ", "");
                    Call<ResponseBody> call = apiService.downloadResource(audiopath);
                    call.enqueue(new Callback<ResponseBody>() {

                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                AppPaths.downloadFile(responseBody, name, dirName, null);
                                audioCount[0]++;
                            }
                            // Completion is reported once, when every word has settled, unless a
                            // download failed.
                            if (++settled[0] == words.size() && failure[0] == null) {
                                callback.onSuccess(audioCount[0] + "");
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            settled[0]++;
                            // The first failure is reported, and no completion after it.
                            if (failure[0] == null) {
                                failure[0] = t;
                                callback.onError(t);
                            }
                        }
                    });
                } else {
                    if (++settled[0] == words.size()) {
                        callback.onSuccess(audioCount[0] + "");
                    }
                }
            }
            // A word whose file is already here needs no download.
            if (files.contains(fileName) && ++settled[0] == words.size()) {
                callback.onSuccess(audioCount[0] + "");
            }
        }
    }
}
