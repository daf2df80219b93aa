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
        // Single-element array so the anonymous callbacks can increase the shared count.
        final int[] audioCount = {0};
        for (final Word word : (List<Word>) words) {
            final String audiopath = word.getAudiopath();
            // Spaces are removed for the existence check, but the file is saved under the name
            // with spaces kept.
            String fileName = audiopath.substring(audiopath.lastIndexOf("/") + 1).replace(" ", "");
            //判断文件是否存在。
            if(!files.contains(fileName)){
                if (!TextUtils.isEmpty(audiopath)) {
                    final String name = audiopath.substring(audiopath.lastIndexOf("/") + 1);
                    Call<ResponseBody> call = apiService.downloadResource(audiopath);
                    call.enqueue(new Callback<ResponseBody>() {

                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                AppPaths.downloadFile(responseBody, name, dirName, null);
                                audioCount[0]++;
                                // Completion is tied to the last word in the list, so responses
                                // for earlier words that arrive later are not counted in the
                                // reported total.
                                if (words.indexOf(word) == words.size() - 1) {
                                    callback.onSuccess(audioCount[0] + "");
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            if (words.indexOf(word) == words.size() - 1) {
                                callback.onSuccess(audioCount[0] + "");
                            }
                        }
                    });
                } else {
                    if (words.indexOf(word) == words.size() - 1) {
                        callback.onSuccess(audioCount[0] + "");
                    }
                }
            }
            // This runs for the last word whatever its download state, so onComplete can fire more
            // than once and before its network callback returns.
            if (words.indexOf(word) == words.size() - 1) {
                callback.onSuccess(audioCount[0] + "");
            }
        }
    }
}
