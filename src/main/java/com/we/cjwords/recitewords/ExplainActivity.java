/*
 * Plays an explanation clip for the stage named by the "stage" intent extra. onCreate asks the API
 * service for the clip address and gives it to the VideoView, whose prepared listener starts
 * playback as soon as it is ready. A per-stage preference flag records whether the clip was shown
 * before: for an unwatched stage the first rendered frame keeps playing and sets the flag, while
 * for a watched stage it pauses the clip so the user must tap. The lifecycle methods and the tap
 * handler share playing and savedPosition: onPause stores the position and swaps the cover image,
 * and onResume seeks back and restarts only while playing is true.
 */
package com.we.cjwords.recitewords;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.we.cjwords.ApiClient;
import com.we.cjwords.ApiClient.ApiService;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.common.bean.ApiResult;
import com.we.cjwords.common.bean.VideoInfo;
import com.we.cjwords.util.Logger;
import com.we.cjwords.util.PreferenceHelper;
import com.we.cjwords.view.CircleView;

import java.util.Timer;
import java.util.TimerTask;

public class ExplainActivity extends BaseActivity implements View.OnClickListener {
    private VideoView          videoView;//视频播放界面
    private TextView titleView;

    /**
     * Gate for onResume: a lifecycle resume after onPause finds it false and does not auto-play,
     * so the tap handler and the info listener set it before calling onResume themselves.
     */
    private boolean            playing          = false;
    /**
     * Milliseconds stored by onPause and sought to by onResume; completion resets it to 0 so the
     * next play starts from the beginning.
     */
    private int                savedPosition    = 0;
    /**
     * Limits the pause for an already watched stage to the first rendering start, so a later start
     * after a tap is not paused again.
     */
    private boolean            firstWatch       = true;
    private CircleView circleView;
    /**
     * Sent as the API argument and used as the suffix of the preference key "stageexplain"+stage,
     * so each stage keeps its own watched flag.
     */
    private String             stage            = "";
    /**
     * Set only by onFailure; the tap handler reads it to choose between the network error and the
     * still-loading message.
     */
    private boolean            loadFailed       = false;

    private ApiService         apiService;
    private ImageView coverImage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explain);
        apiService = new ApiClient().createService();
        stage = getIntent().getStringExtra("stage");
        // Listeners are attached here before loadVideo sets a URI, so the prepared and info
        // callbacks are in place when preparation finishes.
        initView();
        loadVideo();
    }

    /**
     * Fetches the clip for the current stage. A failed result or a null media address leaves the
     * view with no URI, so playback never starts; a failed request, or one answered with no body,
     * says so, and so does every later tap.
     */
    private void loadVideo(){
        apiService.explainAudio(stage).enqueue(new Callback<ApiResult<VideoInfo>>() {
            @Override public void onResponse(Call<ApiResult<VideoInfo>> call,
                Response<ApiResult<VideoInfo>> response) {
               // Each getter is reached only after the one before it is known non-null, so a
               // partial answer falls through without an exception.
               if(response.body() != null && response.body().getSuccess() && response.body().getResult() != null && response.body().getResult().getRadio() != null){
                   Logger.log("" + response.body().getResult().getRadio());
                   Uri uri = Uri.parse(response.body().getResult().getRadio());
                   videoView.setVideoURI(uri);
               } else if (response.body() == null) {
                   onFailure(call, null);
               }
            }

            @Override public void onFailure(Call<ApiResult<VideoInfo>> call, Throwable t) {
                loadFailed = true;
                showToast("网络出错，请检查网络设置");
            }
        });
    }

    private void initView(){
        titleView = (TextView) findViewById(R.id.title_name);
        findViewById(R.id.relyout_return).setOnClickListener(this);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText("说明");
        coverImage = (ImageView) findViewById(R.id.omit_image);
        videoView = (VideoView) findViewById(R.id.video_view);
        circleView = (CircleView) findViewById(R.id.view);
        circleView.setOnClickListener(this);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer mp) {
                showToast("播放完毕");
                // Clearing the position and the flag means the next tap replays from 0 instead of
                // seeking to the old end.
                savedPosition = 0;
                playing = false;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                // setVideoURI starts preparation, so playback begins without a tap; for a watched
                // stage the info listener then pauses it at the first frame.
                mp.start();
            }
        });


        // The info listener needs API 17 or later; below that the watched-stage pause and the flag
        // write never happen and the clip simply plays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    Logger.log(isStageWatched() + "isFirstWatchVideo()" + what);
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                            if (isStageWatched()) {
                                if (firstWatch) {
                                    firstWatch = false;
                                    videoView.pause();

                                }
                            } else {
                                // onResume is called as a plain method here: with playing set it
                                // seeks to savedPosition, still 0, and schedules hiding the cover.
                                playing = true;
                                onResume();
                                showToast("开始");
                                // Same key that isStageWatched reads, so the next visit to this
                                // stage takes the pause branch.
                                PreferenceHelper.setBoolean(mContext, "stageexplain"+stage, true);
                            }
                            break;
                        }

                    }
                    // Every info event, not only rendering start, is reported as handled.
                    return true;
                }
            });
        }
    }

    @Override protected void onPause() {
        super.onPause();
        playing = false;
        // Position is read before pause so a later onResume can seek back to it; the cover image
        // changes but its visibility is left as it was.
        savedPosition = videoView.getCurrentPosition();
        videoView.pause();
        coverImage.setImageDrawable(getResources().getDrawable(R.drawable.video_bg_start));
    }

    @Override protected void onResume() {
        super.onResume();
        if (videoView != null && playing) {
            videoView.seekTo(savedPosition);
            videoView.start();
            coverImage.setImageDrawable(getResources().getDrawable(R.drawable.video_bg_pause));

            // 发送一个延时的消息
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override public void run() {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            coverImage.setVisibility(View.GONE);
                        }
                    });
                }
            }, 1000);
        }
    }
    @Override public void onClick(View v) {
        switch (v.getId()){
            case R.id.relyout_return:
                finish();
                break;
            case R.id.view:
                // A tap on the view while the cover is hidden only shows the cover again. Play and
                // pause happen only while the cover is visible. A buffer percentage of 0 is taken
                // to mean the clip has not loaded yet, or could not be had when the request failed.
                if(coverImage.getVisibility() == View.VISIBLE){
                    if(videoView.getBufferPercentage() == 0){
                        showToast(loadFailed ? "网络出错，请检查网络设置" : "请稍等，正在加载!");
                    }
                    else {
                        if (playing) {
                            onPause();
                            showToast("暂停");
                        }else {
                            playing = true;
                            onResume();
                            showToast("开始");
                        }
                    }
                }
                else {
                    coverImage.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.suspend();
        }
    }


    private boolean isStageWatched() {
        // Defaults to false, so a stage never opened before counts as unwatched.
        return PreferenceHelper.getBoolean(mContext, "stageexplain"+stage, false);
    }
}
