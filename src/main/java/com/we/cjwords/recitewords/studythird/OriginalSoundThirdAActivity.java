/*
 * Shows one group of words in a grid and plays each word's downloaded audio one after another.
 * onCreate reads the word list and the group number from the launching intent, builds the grid,
 * then has an AudioDownloader fetch the audio into filePath. The loading overlay goes away on
 * success, and a reload panel replaces it on error. The start control toggles isPlaying and calls
 * playWord, which highlights the current word and plays its local file. When the file finishes, or
 * after a delay if the file is missing, playWord advances wordIndex and calls itself again.
 * isPlaying, wordIndex and mediaPlayer are shared by the click handler, this playback chain and
 * the lifecycle callbacks, which pause, restart and release the player.
 */
package com.we.cjwords.recitewords.studythird;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.base.FileCallback;
import com.we.cjwords.common.adapter.WordGridAdapter;
import com.we.cjwords.common.bean.Word;
import com.we.cjwords.common.recyclerview.GridSpacingItemDecoration;
import com.we.cjwords.util.AppPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OriginalSoundThirdAActivity extends BaseActivity implements View.OnClickListener{

    private Context context;

    private LinearLayout loadingLayout;
    private RelativeLayout reloadLayout;

    private TextView titleView;

    /**
     * Read from the "currentparty" intent extra, which falls back to 0 when the extra is absent,
     * and passed to the adapter through setNumber.
     */
    private int currentParty = 1;//第几组

    private boolean isPlaying = false;//默认是停止状态

    private List<Word> words = new ArrayList<>();

    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private WordGridAdapter wordAdapter;

    private int spacing = 15;

    private AudioDownloader wordLoader;

    private RelativeLayout startLayout;
    private TextView startButton;
    private Handler handler = new Handler();

    private MediaPlayer mediaPlayer;

    //播放标记
    private int wordIndex = 0;
    /**
     * playWord handles only mode 0, which is also the starting value.
     */
    private int playMode = 0;

    /**
     * This path is relative: the download writes into it, and playWord puts AppPaths.ROOT_PATH in
     * front of it when it builds the player URI.
     */
    private String filePath = AppPaths.PLAN_DIR + File.separator + AppPaths.S3A_DIR + File.separator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_original_sound_third_a);
        context = this;

        // The list from the intent replaces the empty initial list, and both the adapter and
        // playWord read from it.
        words = (ArrayList<Word>) this.getIntent().getSerializableExtra("contentdata");
        currentParty = this.getIntent().getIntExtra("currentparty", 0);

        // initView has to run before loadData, because it creates the wordLoader that loadData
        // calls.
        initView();

        loadData();
    }

    private void loadData(){

        // The loading overlay is hidden on success; on error the reload layout replaces it.
        wordLoader.downloadWordAudio(words, filePath, new FileCallback<String>() {
            @Override
            public void onSuccess(String path) {
                hideLoading(path);
            }

            @Override
            public void onError(Throwable throwable) {
                loadingLayout.setVisibility(View.GONE);
                reloadLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Only hides the overlay, because playWord works out each file name itself from the word's
     * audiopath.
     */
    private void hideLoading(String path){
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rely_start://原声跟读
                // Both states call playWord. When playback is off, playWord clears pending handler
                // callbacks and returns. When it is on, playback picks up at the current wordIndex
                // instead of going back to the first word.
                isPlaying = !isPlaying;
                if(isPlaying){
                    startButton.setText("暂停");
                }else{
                    startButton.setText("开始");
                }

                playWord(wordIndex);
                break;
            case R.id.relyout_return:
                finish();
                break;
            case R.id.relyout_reloaddata:
                // Swaps the panels back and runs the download again with the same words and
                // directory.
                reloadLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                loadData();
                break;
            default:
                break;
        }
    }

    private void initView(){

        findViewById(R.id.relyout_return).setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.title_name);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.s3a_name));

        startLayout = (RelativeLayout)findViewById(R.id.rely_start);
        startLayout.setOnClickListener(this);

        loadingLayout = (LinearLayout)findViewById(R.id.ll_loading);

        reloadLayout = (RelativeLayout)findViewById(R.id.relyout_reloaddata);
        reloadLayout.setVisibility(View.GONE);
        reloadLayout.setOnClickListener(this);

        startButton = (TextView) findViewById(R.id.start_button);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // Four columns, where item 0 spans two and every other item spans one. So the first row
        // holds item 0 plus items 1 and 2, and later rows hold four items each.
        gridLayoutManager = new GridLayoutManager(context, 4);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position ==0 ? 2:1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spacing));

        wordAdapter = new WordGridAdapter(context);

        recyclerView.setAdapter(wordAdapter);

        // loadData depends on this field, which is why initView comes first in onCreate.
        wordLoader = new DefaultAudioDownloader(context);

        wordAdapter.setNumber(currentParty);
        wordAdapter.setWords(words);

    }




    /**
     * Callers pass wordIndex. The bounds check uses the parameter, while the highlight, file
     * lookup and advance steps use the field.
     */
    private void playWord(final int index){

        if(!isPlaying){//暂停状态
            // Passing null drops everything queued on this handler, including a pending 1200 ms
            // skip from the missing-file branch.
            handler.removeCallbacksAndMessages(null);
            return;
        }

        // After the last word playback stops, and the next start begins again at the first.
        if(index >= words.size() || index < 0){
            startButton.setText("开始");
            showToast("播放完毕");
            isPlaying = false;
            wordIndex = 0;
            return;
        }

        switch (playMode){
            case 0://播放原生

                if(wordAdapter != null){
                    // Marks the current word in the grid, then refreshes the whole grid.
                    wordAdapter.setPosition(wordIndex);
                    wordAdapter.notifyDataSetChanged();
                }
                playMode = 0;

                //播放录音
                String audiopath = words.get(wordIndex).getAudiopath();
                String wordFileName = "";
                // Takes the last path segment of audiopath and strips its spaces. For example,
                // "x/y/good day.mp3" becomes filePath + "goodday.mp3". An empty audiopath leaves
                // wordFileName as "".
                if(!TextUtils.isEmpty(audiopath)){
                    String mp3 = audiopath.substring(audiopath.lastIndexOf("/")+1);
                    wordFileName = filePath + mp3.replace(" ", "");
                }

                // The previous player is stopped and released before a new one is made, so that
                // only one file plays at a time.
                if(mediaPlayer != null){
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                if(AppPaths.exists(wordFileName) && !TextUtils.isEmpty(wordFileName)){
                    // MediaPlayer.create prepares the player synchronously from the absolute path,
                    // built as ROOT_PATH plus a separator plus the relative file name.
                    mediaPlayer = MediaPlayer.create(context, Uri.parse(AppPaths.ROOT_PATH + File.separator + wordFileName));
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {

                            // Each completion advances the shared index and starts the next word,
                            // which chains the playback through the list.
                            wordIndex++;

                            if(wordIndex <= words.size()){
                                playWord(wordIndex);
                            }else{
                                startButton.setText("开始");
                                showToast("播放完毕");
                                isPlaying = true;
                            }

                        }
                    });

                }else{
                    showToast(words.get(wordIndex).getWord() + "音频不存在");
                    // When the file is missing, a toast is shown and the step to the next word
                    // waits 1200 ms. onPause cancels this wait, and so does a playWord call that
                    // finds playback turned off.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wordIndex++;

                            if(wordIndex <= words.size()){
                                playWord(wordIndex);
                            }else{
                                startButton.setText("开始");
                                showToast("播放完毕");
                                isPlaying = true;
                            }

                        }
                    }, 1200);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // In the playing state, an existing player is restarted from position 0; with no player,
        // playWord plays the current word. While stopped nothing starts.
        if(isPlaying){
            if(mediaPlayer != null){
                mediaPlayer.seekTo(0);
                mediaPlayer.start();

                // This listener advances and calls playWord without its own check. playWord's
                // bounds check is what ends the run after the last word.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        wordIndex++;
                        playWord(wordIndex);
                    }
                });
            }else{
                playWord(wordIndex);
            }
        }
    }



    @Override
    public void onPause() {
        super.onPause();

        if(mediaPlayer != null){
            // Pausing keeps the player for onResume, which restarts it from position 0. Removing
            // the handler callbacks stops a queued missing-file skip from firing while the screen
            // is paused.
            mediaPlayer.pause();
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Frees the player's native resources. The field is nulled so that no later code reuses
        // the released instance.
        if(mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
