/*
 * Shows the word list from the "wordlist" intent extra and, once Start is tapped, walks through it
 * one word at a time. Each step highlights the current row, plays that word's clip if its file
 * name is in the resource directory, and uses a Handler timer to move on. playFrom runs as a
 * two-phase loop keyed by playState: phase 0 highlights and plays, then posts phase 1 after
 * initialDelay; phase 1 waits pageDuration, advances index and re-enters phase 0. The loop
 * continues only while playing is true, and clearing the Handler's queue cancels it. The adapter
 * colors the stressed and reduced parts of each syllable string.
 */
package com.we.cjwords.recitewords.studytwo;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.util.AppPaths;
import com.we.cjwords.util.CommonUtils;
import com.we.cjwords.common.bean.Word;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 原声A模板
 */
public class OriginalActivityA extends BaseActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private TextView titleView;
    private TextView startButton;
    private RelativeLayout startContainer;

    private GridLayoutManager layoutManager;
    private WordAdapter adapter;
    private Context context;
    private MediaPlayer mediaPlayer = null;
    /*小循环单词集合*/
    private ArrayList<Word> wordList = new ArrayList<>();

    /**
     * Position of the word the loop is on. It is kept across Start/pause taps so playback resumes
     * there, and it is reset to 0 after the last word.
     */
    private int index = 0;
    //原声状态
    private int playState = 0;

    /**
     * Carries every pending loop step; removeCallbacksAndMessages(null) cancels the whole chain at
     * once.
     */
    private Handler handler = new Handler();
    /**
     * Flipped by each accepted Start tap. playFrom checks it at every step, so setting it false
     * stops the loop at the next scheduled callback.
     */
    private boolean playing = false;
    //原声开始延迟
    private int initialDelay = 0;
    /**
     * Wait in milliseconds for phase 1. It starts at 1000 and is replaced by a clip's duration
     * when that clip's prepared listener runs. The value then stays in use for later words until
     * another clip overwrites it.
     */
    private int pageDuration = 1000;
    /**
     * Limits directory listing to the first Start tap, so files added later are not seen while
     * this activity lives.
     */
    private boolean firstClick = true;
    private File file;
    /**
     * File names found in audioDir; a word's clip plays only when its name is in this array.
     * File.list returns null when the directory cannot be read; then no clip plays, but the timing
     * loop still runs.
     */
    private String[] audioFileNames;
    //playAudio的参数
    private String audioFileName = "";
    private String audioDir = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.original_acvititya);
        context = this;
        //获取传递过来的wordlist
        wordList = (ArrayList<Word>) getIntent().getSerializableExtra("wordlist");
        // Ends with "/" so a bare file name can be appended directly when playFrom builds the clip
        // path.
        audioDir = AppPaths.ROOT_PATH + File.separator + AppPaths.PLAN_DIR + "/" + AppPaths.RESOURCE_DIR + "/";
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        //返回
        findViewById(R.id.relyout_return).setOnClickListener(this);
        startButton = (TextView) findViewById(R.id.tv_start);
        titleView = (TextView) findViewById(R.id.title_name);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText("原声");
        startContainer = (RelativeLayout) findViewById(R.id.rely_start);
        startContainer.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // One column, so the grid behaves as a plain vertical list.
        layoutManager = new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        //禁止使用惯性滑动
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new WordAdapter();
        recyclerView.setAdapter(adapter);
        // -1 matches no position, so no row is highlighted until the loop selects one.
        adapter.setSelectedIndex(-1);
        adapter.setWords(wordList);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.relyout_return:
                finish();
                break;
            case R.id.rely_start:
                if (firstClick) {
                    //若点击了开始，首先获取音频文件列表
                    file = new File(audioDir);
                    audioFileNames = file.list();
                }
                // Taps rejected by CommonUtils.isRateLimited leave playing and the button text
                // unchanged.
                if (!CommonUtils.isRateLimited(1000)) {
                    //状态翻转
                    playing = !playing;
                    if (playing) {
                        startButton.setText("暂停");
                    } else {
                        startButton.setText("开始");
                    }
                    // If playing became true, this resumes from the saved index in whatever phase
                    // playState holds. If it became false, the call only clears the Handler queue.
                    playFrom(index);
                }
                // Set even for a rejected tap, since the listing has already been taken.
                firstClick = false;
                break;
        }
    }

    /**
     * Example with three words, initialDelay 0 and pageDuration 1000: phase 0 of word 0 plays its
     * clip and posts phase 1 at once. Phase 1 waits 1000 ms, sets index to 1 and runs phase 0
     * again. After word 2, index reaches 3, so it is reset to 0 and playing is cleared. A position
     * outside the list does nothing and ends the chain.
     */
    private void playFrom(int position) {
        if (!playing) {
            handler.removeCallbacksAndMessages(null);
        } else if (position < wordList.size() && position >= 0) {
            switch (playState) {
                case 0:
                    if (adapter != null) {
                        adapter.setSelectedIndex(position);
                        //Play 就是第position—item改变背景
                        adapter.notifyDataSetChanged();
                    }
                    //获取加载音频位置
                    String audioPath = wordList.get(position).getAudiopath();
                    // Only the last "/" segment is used: for "x/y/cat.mp3" the name is "cat.mp3",
                    // looked up in audioDir rather than at the stored path. A path with no "/" is
                    // skipped and only the timing runs.
                    if (audioPath != null && !"".equals(audioPath) && audioPath.contains("/")) {
                        //获取音频文件名
                        String[] strArray = audioPath.split("/");
                        if (strArray.length > 0) {
                            audioFileName = strArray[strArray.length - 1];
                            boolean isMatch = false;
                            if (audioFileNames != null) {
                                // Exact, case-sensitive match against the directory listing.
                                isMatch = Arrays.asList(audioFileNames).contains(audioFileName);
                            }
                            String path = audioDir + audioFileName;
                            if (isMatch) {
                                playAudio(path);
                            }
                        }
                    }
                    // The callback reads the index field rather than position, so the loop follows
                    // whatever index holds when the timer fires.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playState = 1;
                            playFrom(index);
                        }
                    }, initialDelay);
                    break;
                case 1:
                    // Gap before the next word, counted from the start of phase 1, which itself
                    // follows phase 0 after initialDelay.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playState = 0;
                            index++; //指数加1，复位到A状态；
                            if (index < wordList.size()) {
                                playFrom(index);
                            } else {
                                index = 0;
                                playing = false;
                                handler.removeCallbacksAndMessages(null);
                            }
                        }
                    }, pageDuration);
                    break;
            }
        }
    }


    /**
     * Only one player exists at a time: any previous one is stopped and released before a new one
     * is built. prepare() runs synchronously on the calling thread. An IOException is printed and
     * that word stays silent, while the timer posted by playFrom keeps the loop going.
     */
    public void playAudio(String audiopath) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.setDataSource(audiopath);
            mediaPlayer.prepare();
            // Starts playback and stores the clip length in milliseconds in pageDuration, which
            // phase 1 uses as its wait.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.setLooping(false);
                    mediaPlayer.start();
                    //获取加载音频大小时长
                    pageDuration = mediaPlayer.getDuration();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //页面暂停时停止播放，释放播放器并复位
    @Override
    protected void onPause() {
        // Clearing the flag and the queue ends the loop. index is kept, or reset to 0 if it equals
        // the list size, so a later Start resumes at the same word. The player is released, so the
        // next clip builds a fresh one.
        super.onPause();
        playing = false;
        handler.removeCallbacksAndMessages(null);
        if (index == wordList.size()) {
            index = 0;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        context = null;
    }


    /**
     * Holds the displayed words and the position to highlight. A selectedIndex change shows only
     * after the caller notifies a data change.
     */
    private class WordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private int selectedIndex = -1;
        private List<Word> words = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.smallcycles_item_a, parent, false);
            return new WordHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((WordHolder) holder).bind(position);
        }

        @Override
        public int getItemCount() {
            return words.size();
        }

        /**
         * A null or empty list is ignored, keeping the previous (initially empty) one. A non-empty
         * list is stored by reference.
         */
        public void setWords(List<Word> words) {
            if (words != null && words.size() > 0) {
                this.words = words;
                notifyDataSetChanged();
            }
        }

        private void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        private class WordHolder extends RecyclerView.ViewHolder {
            private RelativeLayout background;
            private TextView wordView;
            private TextView soundmarkView;
            private View divider;

            private WordHolder(View itemView) {
                super(itemView);
                background = (RelativeLayout) itemView.findViewById(R.id.rel_bg);
                wordView = (TextView) itemView.findViewById(R.id.word);
                soundmarkView = (TextView) itemView.findViewById(R.id.soundmark);
                divider = itemView.findViewById(R.id.v_line);
            }

            /**
             * Rebuilds the whole row from the word at position: background highlight, divider,
             * phonetic text and colored syllable text.
             */
            private void bind(int position) {
                if (words.size() > 0) {
                    if (selectedIndex == position) {
                        background.setBackgroundColor(getResources().getColor(R.color.color_f4fcff));
                    } else {
                        background.setBackgroundColor(getResources().getColor(R.color.white));
                    }
                    //每第5个加浅蓝分割线
                    if (position != 0 && (position + 1) % 5 == 0) {
                        divider.setVisibility(View.VISIBLE);
                        if (position == 24) {
                            divider.setVisibility(View.GONE);
                        }
                    } else {
                        divider.setVisibility(View.GONE);
                    }
                    soundmarkView.setText(words.get(position).getSoundmark());
                    String syllableStr = words.get(position).getSyllable();
                    SpannableString syllableSpc;
                    // "*" brackets the stressed part and "~" the reduced part. For "~a~*bout*",
                    // splitting on "*" gives ["~a~", "bout"]. Removing "*" leaves "~a~bout", which
                    // splits on "~" into ["", "a", "bout"]. The shown text is "about", with "bout"
                    // colored at 1..5 and "a" at 0..1. The syllable must be non-null and have text
                    // after the first "*", or stress[1] does not exist.
                    if (syllableStr.contains("*")) {
                        String[] stress = syllableStr.split("\\*");
                        syllableStr = syllableStr.replace("*", "");
                        String[] reduce = new String[]{};
                        if (syllableStr.contains("~")) {
                            reduce = syllableStr.split("~");
                            syllableStr = syllableStr.replace("~", "");
                        }
                        syllableSpc = new SpannableString(syllableStr);
                        //重音部分标色
                        String stressword = stress[1];
                        // indexOf finds the first occurrence, so a stressed part that also appears
                        // earlier in the word is colored at that earlier place.
                        int start = syllableStr.indexOf(stressword);
                        start = syllableStr.indexOf(stressword);
                        int end = start + stressword.length();
                        syllableSpc.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_48b6e7)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        //弱读部分标色
                        if (reduce.length > 1) {
                            String reduceword = reduce[1];
                            start = syllableStr.indexOf(reduceword);
                            start = syllableStr.indexOf(reduceword);
                            end = start + reduceword.length();
                            syllableSpc.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_48b6e7)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        // Syllables with no "*" are colored gray in full.
                        syllableSpc = new SpannableString(syllableStr);
                        syllableSpc.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_6c6c6c)), 0, syllableStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        wordView.setText(syllableSpc);
                    }
                    wordView.setText(syllableSpc);
                }
            }
        }
    }
}
