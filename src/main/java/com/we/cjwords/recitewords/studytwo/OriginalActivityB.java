/*
 * Runs the same word-by-word loop as OriginalActivityA, with the clip directory chosen by the
 * "action" extra, and adds a story track toggled by a separate play image. Both share one
 * MediaPlayer field, so starting either one replaces the other. A story tap clears playing so the
 * word loop stops at its next step. Starting the loop pauses the story and saves its offset in
 * storyPosition, which the next story prepare seeks back to. The wait after each word clip is its
 * duration plus one second, and completion of the last word's clip also ends the loop. Rows show
 * phonetics, part of speech with translation, and colored syllables.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.util.AppPaths;
import com.we.cjwords.util.CommonUtils;
import com.we.cjwords.util.ImageLoader;
import com.we.cjwords.common.bean.Word;
import com.we.cjwords.view.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 原声B模板
 */
public class OriginalActivityB extends BaseActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private TextView titleView;
    private TextView startButton;
    private RelativeLayout startContainer;

    /**
     * Round course picture, loaded from the "imgpath" extra when that extra is non-empty.
     */
    private CircleImageView courseImage;
    private ImageView backgroundImage;
    /**
     * Story toggle; its icon shows pause while the story is in its playing state and play
     * otherwise.
     */
    private ImageView playButton;

    private GridLayoutManager layoutManager;
    private WordAdapter adapter;
    private Context context;
    private File file;
    private String[] audioFileNames;
    private MediaPlayer mediaPlayer = null;

    /*小循环单词集合*/
    private List<Word> wordList = new ArrayList<>();
    /**
     * Story audio source from the "storyPath" extra. It is prepared asynchronously and resumed
     * from storyPosition.
     */
    private String storyPath = "";
    private String imagePath = "";
    /**
     * Whether the story toggle is in its playing state. It flips once per story tap and is cleared
     * when the story completes or the word loop starts.
     */
    private boolean storyPlaying = false;
    private boolean playing = false;
    /**
     * Story offset in milliseconds, saved on pause and passed to seekTo when the story is prepared
     * again; it returns to 0 after the story completes.
     */
    private int storyPosition = 0;
    private Handler handler = new Handler();
    /**
     * Current word position, kept across pauses and reset to 0 when the loop passes or finishes
     * the last word.
     */
    private int index = 0;
    /**
     * 0 means highlight and play the current word; 1 means wait before advancing. The Handler
     * callbacks in playFrom flip it.
     */
    private int playState = 0;
    //原声开始延迟
    private int initialDelay = 0;
    /**
     * Base wait in milliseconds before advancing. Each word clip's duration replaces it, and
     * playFrom adds one second where it is used.
     */
    private int pageDuration = 1000;
    private String audioFileName = "";
    private String audioDir = "";
    private boolean firstClick = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.original_acvitityb);
        context = this;
        // The "wordlist" extra must be present, because onPause and playFrom call size() on this
        // list.
        wordList = (ArrayList<Word>) getIntent().getSerializableExtra("wordlist");
        storyPath = getIntent().getStringExtra("storyPath");
        imagePath = getIntent().getStringExtra("imgpath");
        // The "action" extra must be non-null. "s2b" selects the S2B directory; any other value
        // selects the S3B one.
        if (getIntent().getStringExtra("action").equals("s2b")) {
            audioDir = AppPaths.ROOT_PATH + File.separator + AppPaths.PLAN_DIR + "/" + AppPaths.S2B_DIR + "/";
        } else {
            audioDir = AppPaths.ROOT_PATH + File.separator + AppPaths.PLAN_DIR + "/" + AppPaths.S3B_DIR + "/";
        }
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
        courseImage = (CircleImageView) findViewById(R.id.image_course);
        if (!"".equals(imagePath) && imagePath != null) {
            ImageLoader.getInstance().loadImage(context, imagePath, courseImage);
        }
        backgroundImage = (ImageView) findViewById(R.id.iv_bg);
        playButton = (ImageView) findViewById(R.id.iv_play);
        playButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        //禁止使用惯性滑动
        recyclerView.setNestedScrollingEnabled(false);
        // The adapter keeps this context for inflating rows and reading colors.
        adapter = new WordAdapter(context);
        recyclerView.setAdapter(adapter);
        adapter.setSelectedIndex(-1);
        adapter.setWords(wordList);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.relyout_return:
                finish();
                break;
            case R.id.iv_play:
                // Stops the word loop: its next pending callback sees playing false and clears the
                // queue, and the story's onPrepared also clears it.
                playing = false;
                startButton.setText("开始");
                if (!storyPlaying) {
                    //播放
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_smallcycle));
                    if (storyPath != null && !"".equals(storyPath)) {
                        // playAudio releases the current player, so any word clip stops. An empty
                        // storyPath starts nothing, although storyPlaying still flips below.
                        playAudio(storyPath, "storyAudio", false);
                    }
                } else {
                    //暂停
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_smallcycle));
                    if (mediaPlayer != null) {
                        // The paused player stays allocated until the next playAudio or onPause.
                        // Resuming builds a new player and seeks to storyPosition.
                        mediaPlayer.pause();
                        //获取当前播放位置
                        storyPosition = mediaPlayer.getCurrentPosition();
                    }
                }
                // Flipped after the branch so the test above sees the state before this tap.
                storyPlaying = !storyPlaying;
                break;
            case R.id.rely_start:
                if (firstClick) {
                    //若点击了开始，首先获取音频文件列表
                    file = new File(audioDir);
                    audioFileNames = file.list();
                }
                // As in OriginalActivityA, a tap rejected by CommonUtils.isRateLimited changes
                // nothing.
                if (!CommonUtils.isRateLimited(1000)) {
                    //状态翻转
                    playing = !playing;
                    if (playing) {
                        startButton.setText("暂停");
                        storyPlaying = false;
                        playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_smallcycle));
                        //先停掉故事背景
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            storyPosition = mediaPlayer.getCurrentPosition();
                        }
                    } else {
                        startButton.setText("开始");
                    }
                    // If playing is now false this only clears the Handler queue; otherwise it
                    // resumes at index in the current phase.
                    playFrom(index);
                }
                firstClick = false;
                break;
        }
    }

    /**
     * Example with initialDelay 0 and a 1500 ms clip: phase 0 plays word n and posts phase 1 at
     * once. Phase 1 waits 1500 + 1000 = 2500 ms, then advances to word n + 1. Positions outside
     * the list do nothing.
     */
    private void playFrom(int position) {
        /*1s=1000ms*/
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
                    // Keeps only the last "/" segment and looks it up in audioDir; the clip plays
                    // only when that name was in the directory listing.
                    if (audioPath != null && !"".equals(audioPath) && audioPath.contains("/")) {
                        //获取完整的音频文件名
                        String[] strArray = audioPath.split("/");
                        if (strArray.length > 0) {
                            audioFileName = strArray[strArray.length - 1];
                            boolean isMatch = false;
                            if (audioFileNames != null) {
                                isMatch = Arrays.asList(audioFileNames).contains(audioFileName);
                            }
                            String path = audioDir + audioFileName;
                            if (isMatch) {
                                // Local clips are prepared synchronously; "video" marks them as
                                // word clips for the listeners.
                                playAudio(path, "video", true);
                            }
                        }
                    }
                    // The callback reads the index field when it fires, not position.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playState = 1;
                            playFrom(index);
                        }
                    }, initialDelay);
                    break;
                case 1:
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
                    }, pageDuration + 1000);
                    break;
            }
        }
    }

    /**
     * type "storyAudio" selects the story behaviour in both listeners; any other value selects the
     * word behaviour. isFile chooses prepare or prepareAsync. Any existing player is stopped and
     * released first, so story and word clips never sound together. An IOException is printed and
     * leaves the new, unprepared player in the field.
     */
    public void playAudio(String audiopath, final String type, boolean isFile) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(audiopath);
            if (isFile) {
                mediaPlayer.prepare();
            } else {
                // Returns at once; onPrepared below starts playback later.
                mediaPlayer.prepareAsync();
            }
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    mediaPlayer.setLooping(false);
                    // Clears pending word-loop steps so they cannot replace the story player, then
                    // resumes from the saved offset.
                    if ("storyAudio".equals(type)) {
                        handler.removeCallbacksAndMessages(null);
                        mediaPlayer.seekTo(storyPosition);
                    } else {
                        // The word clip's length becomes the phase 1 wait.
                        pageDuration = mediaPlayer.getDuration();
                    }
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // A finished story starts from 0 next time, and the toggle shows play again.
                    if ("storyAudio".equals(type)) {
                        storyPosition = 0;
                        playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_smallcycle));
                        storyPlaying = false;
                    } else {
                        // When the last word's clip finishes, the loop ends at once and index and
                        // playState return to 0, so the next Start begins at the first word.
                        if (index == wordList.size() - 1) {
                            handler.removeCallbacksAndMessages(null);
                            index = 0;
                            playState = 0;
                            playing = false;
                        }
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the word loop and releases the shared player, which also stops any story. index is
        // kept so a later Start resumes at the same word.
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
     * setWords stores whatever list it is given, so that list must be non-null for getItemCount.
     */
    private class WordAdapter extends RecyclerView.Adapter {
        private int selectedIndex = -1;
        private List<Word> words = new ArrayList<>();
        private Context context;

        public WordAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with no parent, so the inflater does not apply the item root's layout_
            // attributes.
            View inflate = View.inflate(context, R.layout.item_smallcycleb, null);
            return new WordHolder(inflate);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Guards the cast, so holders of any other type are left unbound.
            if (holder instanceof WordHolder) {
                ((WordHolder) holder).bind(position);
            }
        }

        @Override
        public int getItemCount() {
            return words.size();
        }

        private void setWords(List<Word> words) {
            this.words = words;
            notifyDataSetChanged();
        }

        private void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        private class WordHolder extends RecyclerView.ViewHolder {
            private TextView soundmarkView;
            private TextView translateView;
            private TextView wordView;
            private LinearLayout background;

            public WordHolder(View itemView) {
                super(itemView);
                soundmarkView = (TextView) itemView.findViewById(R.id.tv_sunmark);
                translateView = (TextView) itemView.findViewById(R.id.tv_translate);
                wordView = (TextView) itemView.findViewById(R.id.tv_word);
                background = (LinearLayout) itemView.findViewById(R.id.ll_bg);
            }

            /**
             * Rebuilds the row from the word at position: highlight, phonetics, translation line
             * and colored syllables.
             */
            private void bind(int position) {
                if (words.size() > 0) {
                    if (selectedIndex == position) {
                        background.setBackgroundColor(getResources().getColor(R.color.color_f4fcff));
                    } else {
                        background.setBackgroundColor(getResources().getColor(R.color.white));
                    }
                    soundmarkView.setText(words.get(position).getSoundmark());
                    // Joins part of speech and translation with no separator.
                    translateView.setText(words.get(position).getPos() + words.get(position).getTranslate());
                    String syllableStr = words.get(position).getSyllable();
                    SpannableString syllableSpc;
                    // Uses the same markup as OriginalActivityA: "*" brackets the stress and "~"
                    // the reduced part, both colored blue. For "ba*na*na", the split gives ["ba",
                    // "na", "na"] and the text is "banana"; "na" is colored at 2..4, its first
                    // occurrence. The syllable must be non-null with text after the first "*".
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
                    }
                    wordView.setText(syllableSpc);
                }
            }
        }
    }
}
