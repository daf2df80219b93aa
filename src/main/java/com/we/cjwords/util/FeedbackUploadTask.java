/*
 * A feedback screen builds one task with the text and the picture paths, sets a listener and calls
 * execute, which runs the whole upload on a new thread. upload builds the multipart body, opens
 * the connection, streams the body and reads the reply as JSON, then turns the outcome into one
 * int. execute turns any thrown exception into -1 and posts that int to the main looper. The
 * listener is looked up only when that post runs.
 */
package com.we.cjwords.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.we.cjwords.user.UserInfoManager;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Sends a feedback text and its pictures as one multipart POST (parts "content", "image1"…) to the
 * given URL, with the signed-in user's user_id and salt in its query, on a worker thread. The
 * listener hears on the main thread: onSuccess for {"success":"true"}, else onError with the
 * reply's errorcode (-1 when there is none or the upload failed).
 */
public class FeedbackUploadTask {
    private final String url;
    private final String content;
    private final ArrayList<String> imagePaths;
    private UploadListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FeedbackUploadTask(Context context, String url, String content, ArrayList<String> imagePaths) {
        this.url = url;
        this.content = content;
        // The paths are copied into a new list, so later changes to the caller's list don't change
        // which pictures are sent.
        this.imagePaths = new ArrayList<>(imagePaths);
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                // Any exception from upload ends as -1, including a network failure, a reply that
                // isn't JSON or an errorcode that isn't a number.
                try {
                    code = upload();
                } catch (Exception e) {
                    Logger.log("FeedbackUploadTask", "upload failed: " + e);
                    code = -1;
                }
                // Copied to a final local because code is assigned in two branches and the
                // anonymous Runnable below can only capture effectively final values.
                final int result = code;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The field is read when the posted Runnable runs on the main thread, so a
                        // listener set after execute but before delivery still hears the result;
                        // with none set, the result is dropped.
                        if (listener == null) {
                            return;
                        } else if (result == 0) {
                            listener.onSuccess();
                        } else {
                            listener.onError(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 0 on success, else the reply's errorcode.
     */
    private int upload() throws Exception {
        // A one-element array lets the anonymous progress listener write the running byte count
        // into a variable it captures as final; only the last value is logged after writing.
        final long[] sent = new long[1];
        ProgressRequestBody body = new ProgressRequestBody(new ProgressRequestBody.ProgressListener() {
            @Override
            public void onProgress(long totalBytesRead) {
                sent[0] = totalBytesRead;
            }
        });
        body.addPart("content", new StringBody(content, ContentType.create("text/plain", "UTF-8")));
        // Pictures are numbered from 1 in list order, so two paths give the parts image1 and
        // image2.
        for (int i = 0; i < imagePaths.size(); i++) {
            body.addPart("image" + (i + 1), new FileBody(new File(imagePaths.get(i)), ContentType.create("image/jpeg")));
        }
        UserInfoManager user = UserInfoManager.getInstance();
        // Adds the parameters with & when the URL already has a query, else starts one with ?;
        // both values are URL-encoded, and each is an empty string when no user is saved.
        String address = url + (url.contains("?") ? "&" : "?")
                + "user_id=" + URLEncoder.encode(user.getUserid(), "UTF-8")
                + "&salt=" + URLEncoder.encode(user.getSalt(), "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(60000);
            // The Content-Type comes from the body, so it carries the multipart boundary that the
            // parts are written with.
            connection.setRequestProperty("Content-Type", body.getContentType().getValue());
            try (OutputStream out = connection.getOutputStream()) {
                body.writeTo(out);
            }
            Logger.log("FeedbackUploadTask", "sent " + sent[0] + " bytes");
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    reply.write(buffer, 0, n);
                }
            }
            // The reply is decoded as UTF-8 only after the whole stream is read; a reply that
            // isn't JSON throws here and becomes -1 in execute.
            JSONObject json = new JSONObject(reply.toString("UTF-8"));
            if ("true".equals(json.optString("success"))) {
                return 0;
            }
            // A missing errorcode gives -1, and surrounding spaces are trimmed before parsing,
            // e.g. " 12 " gives 12.
            return Integer.parseInt(json.optString("errorcode", "-1").trim());
        } finally {
            // Runs on every path, including the returns above and any exception.
            connection.disconnect();
        }
    }

    /**
     * Both callbacks are called on the main thread.
     */
    public interface UploadListener {
        void onSuccess();

        void onError(int errorCode);
    }
}
