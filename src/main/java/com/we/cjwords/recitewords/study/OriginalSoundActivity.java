/*
 * Plays the audio of each word in a list in turn while highlighting the word being played.
 * onCreate takes the list from the intent and asks the loader to download the audio into the plan
 * directory, toggling the loading and reload layouts. The start button flips isStopped and calls
 * onResume or onPause directly to start or pause playback. startAudio plays the file at position
 * and, on completion or after a delay when the file is missing, moves position on and calls
 * itself, resetting once it passes the last word.
 */
package com.we.cjwords.recitewords.study;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.base.FileCallback;
import com.we.cjwords.common.adapter.StudyWordAdapter;
import com.we.cjwords.common.bean.WordGroup;
import com.we.cjwords.util.AppPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OriginalSoundActivity extends BaseActivity implements View.OnClickListener{
    private Context context;
    private RecyclerView recyclerView;
    private TextView titleView;
    private StudyWordAdapter wordAdapter;
    /**
     * Replaced in onCreate by the list passed in the intent.
     */
    private List<WordGroup.WordItem> wordList = new ArrayList<>();
    private StudyDataSource audioLoader;

    private MediaPlayer mediaPlayer;// 音频（单词读音）
    private Handler handler;
    private Button startButton;
    /**
     * Index of the current word; the completion listener and the delayed runnable both advance it.
     */
    private int position = 0;
    /**
     * onResume plays only when this is false, so coming back to the screen does not start a
     * stopped list.
     */
    private boolean isStopped = true; // 是否暂停
    /**
     * Relative directory; playback puts AppPaths.ROOT_PATH in front of it.
     */
    private String filePath = AppPaths.PLAN_DIR + File.separator + AppPaths.S1_DIR + File.separator;
    private RelativeLayout reloadLayout;// 重新加载layout
    private LinearLayout loadingLayout;// 加载layout

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_original_sound);
        context = this;
        // Takes the word list the caller put under "contentdata".
        wordList = (ArrayList) getIntent().getSerializableExtra("contentdata");
        audioLoader = new StudyRepository(context);
        initView();
        loadAudio();
    }

    private void loadAudio() {
        loadingLayout.setVisibility(View.VISIBLE);
        reloadLayout.setVisibility(View.GONE);
        // On success both layouts are hidden. On error only the reload layout is shown, and
        // tapping it calls loadAudio again.
        audioLoader.downloadAudio(wordList, filePath, new FileCallback() {
            @Override
            public void onSuccess(Object result) {
                hideLoading((String) result);
            }

            public void hideLoading(final String result) {
                loadingLayout.setVisibility(View.GONE);
                reloadLayout.setVisibility(View.GONE);
            }

            @Override
            public void onError(Throwable throwable) {
                reloadLayout.setVisibility(View.VISIBLE);
            }
        }, true);
    }

    private void initView() {
        reloadLayout = findViewById(R.id.relyout_reloaddata);
        loadingLayout = findViewById(R.id.ll_loading);
        reloadLayout.setOnClickListener(this);
        findViewById(R.id.relyout_return).setOnClickListener(this);
        titleView = findViewById(R.id.title_name);
        recyclerView = findViewById(R.id.recycler_view);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText("原声");
        startButton = findViewById(R.id.start_button);
        startButton.setOnClickListener(this);
        wordAdapter = new StudyWordAdapter(context, false);
        recyclerView.setAdapter(wordAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        wordAdapter.setWords(wordList);
        handler = new Handler();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.relyout_return:
                finish();
                break;
            case R.id.start_button:
                // With no words, the button does nothing.
                if (wordAdapter.getItemCount() == 0) {
                    return;
                }
                if (isStopped) {
                    isStopped = false;
                    // The lifecycle methods double as play and pause; onResume resumes the kept
                    // player or starts from position.
                    onResume();
                    startButton.setText("暂停");
                } else {
                    isStopped = true;
                    onPause();
                    startButton.setText("开始");
                }
                break;
            case R.id.relyout_reloaddata:
                loadAudio();
                break;
        }
    }

    private void startAudio() {
        // 播放完毕
        if (position < 0 || position >= wordList.size()) {
            // After the last word, the next start begins again at the first, with no kept player.
            position = 0;
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            startButton.setText("开始");
            showToast("播放完毕");
            isStopped = true;
            return;
        }
        // 刷新上一个
        if (position - 1 >= 0 && position -1 < wordList.size()) {
            wordAdapter.notifyItemChanged(position - 1);
        }
        // 选中并刷新当前的
        wordAdapter.setSelectedPosition(position);
        wordAdapter.notifyItemChanged(position);
        // 从头开始时刷新最后一个
        if (position == 0) {
            wordAdapter.notifyItemChanged(wordList.size() - 1);
        }

        String audio = wordList.get(position).getAudio_quick();
        if (!TextUtils.isEmpty(audio)) {
            // Keeps only the file name after the last "/" and drops spaces, then puts the relative
            // directory in front of it. For example, ".../good day.mp3" becomes filePath +
            // "goodday.mp3".
            audio = filePath + audio.substring(audio.lastIndexOf("/") + 1).replace(" ", "");
        } else {
            audio = "";
        }

        if(mediaPlayer != null) {
            // The previous player is stopped and released before a new one is created, so at most
            // one player is held.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // A file that cannot be prepared (create gives null) is treated as a missing one.
        if (AppPaths.exists(audio) && !TextUtils.isEmpty(audio)
                && (mediaPlayer = MediaPlayer.create(context, Uri.parse(AppPaths.ROOT_PATH + File.separator + audio))) != null) { // 音频存在
            // Each word plays from its start, and completion moves on to the next word.
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    position++;
                    startAudio();
                }
            });
        } else { // 音频不存在,延迟时长
            // Without a playable file the word still stays highlighted for a time: 1000 ms by
            // default, or the last symbol's point in seconds times 1000, so a point of 1.5 gives
            // 1500 ms.
            long delayMillis = 1000;
            if (wordList.get(position).getSymbol() != null) { // 按最后一个音标的时间点延迟
                delayMillis = (long)(wordList.get(position).getSymbol().get(wordList.get(position).getSymbol().size() - 1).getSymbol_point() * 1000);
            }
            showToast(wordList.get(position).getWord() + "音频不存在");
            // Posting through the handler lets onPause cancel the pending move to the next word.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    position++;
                    startAudio();
                }
            }, delayMillis);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isStopped) {
            if (mediaPlayer != null) {
                // A paused player is restarted from the beginning of the word rather than from
                // where it paused, and the completion listener is set again.
                mediaPlayer.seekTo(0);
                wordAdapter.notifyItemChanged(position);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        position++;
                        startAudio();
                    }
                });
            } else {
                startAudio();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        // Removes any pending delayed advance. The player itself is kept, so the next resume
        // replays the same word.
        handler.removeCallbacksAndMessages(null);
        wordAdapter.stopAnimations();
    }
}
