/*
 * Runs a timed read-aloud drill: word groups loaded through StudyDataSource are shown pageSize
 * groups per page, and each word in turn is highlighted with its syllables and symbols, then heard
 * through a SpeechRecognizer and scored. The word's timed steps go through handler: start posts
 * the listen window, the progress ticks and the move to the next position, which calls start
 * again, while showPage and onPause clear pending steps. Scores go into results per position, are
 * merged into allResults page by page, and are summarised for EvaluationResultActivity after the
 * last page. A separate thread reads the microphone to drive the volume bar.
 */
package com.we.cjwords.recitewords.study;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.speech.VoiceRecognitionService;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.base.FileCallback;
import com.we.cjwords.util.Logger;
import com.we.cjwords.util.CommonUtils;
import com.we.cjwords.common.adapter.WordListAdapter;
import com.we.cjwords.common.adapter.SymbolAdapter;
import com.we.cjwords.common.bean.ResultSummary;
import com.we.cjwords.common.bean.WordGroup;
import com.we.cjwords.common.bean.WordGroup.WordItem;
import com.we.cjwords.common.StageType;
import com.we.cjwords.common.recyclerview.GridSpacingItemDecoration;
import com.we.cjwords.common.recyclerview.CustomLinearLayoutManager;
import com.we.cjwords.recitewords.EvaluationResultActivity;
import com.we.cjwords.recitewords.ExplainActivity;
import com.we.cjwords.view.VerticalRatingBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一步三回头
 */
public class StudyActivity extends BaseActivity implements RecognitionListener, View.OnClickListener {
    private VerticalRatingBar volumeBar;
    private RecyclerView wordRecycler;
    private TextView syllableView;
    private WordListAdapter wordAdapter;
    private SymbolAdapter symbolAdapter;
    private RecyclerView symbolRecycler;
    private LinearLayout instructionLayout, bottomLayout1, bottomLayout2;
    private RelativeLayout returnLayout, reloadLayout;
    private LinearLayout loadingLayout;
    private TextView titleView;
    private ProgressBar progressBar;
    private TextView hintView, startButton;
    private ForegroundColorSpan startSpan,tildeSpan;
    private AudioRecord mAudioRecord;
    /**
     * Set when the start animation ends; showPage and onResume call start only once it is true, so
     * words do not advance before the start button is pressed.
     */
    private boolean started = false;
    /**
     * Created with the activity on the main thread, so posted steps run there; start, showPage and
     * onPause cancel everything on it with removeCallbacksAndMessages(null).
     */
    private Handler handler = new Handler();
    private int sampleRate = 44100;
    /**
     * Minimum recorder buffer in bytes for 44.1 kHz 16-bit input; the reader thread also uses it
     * as its count of shorts per read.
     */
    private int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
            AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
    /**
     * Used only for the timed wait that paces the reader loop.
     */
    private Object volumeLock = new Object();
    /**
     * Written on the main thread and read by the reader thread, hence volatile; clearing it ends
     * the reader loop.
     */
    private volatile boolean recording = false;

    private List<WordGroup> wordList = new ArrayList<>();
    /**
     * Words of the current page, flattened from its groups; position indexes this list.
     */
    private List<WordItem> currentWords = new ArrayList<>();

    /**
     * pageIndex counts pages of pageSize groups, not words, so a page can hold any number of
     * words.
     */
    private int position = 0, pageIndex = 0, pageSize = 5;
    /**
     * Score per position on the current page (1 exact, 2 partial, 0 not recognized); allResults
     * collects the earlier pages.
     */
    private List<Integer> results = new ArrayList<>();
    private List<Integer> allResults = new ArrayList<>();
    private StudyDataSource studyDataSource;
    private SpeechRecognizer speechRecognizer;
    /**
     * Syllable text of the word being listened for, set when listening begins and compared against
     * in onResults.
     */
    private String word = "";
    private boolean listening = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);
        // Keeps the screen on while the drill runs without touch input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        backPressMode = 1;
        studyDataSource = new StudyRepository(mContext);
        // Bound to VoiceRecognitionService by component instead of the default recognizer; this
        // activity receives its callbacks.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this, new ComponentName(this, VoiceRecognitionService.class));
        speechRecognizer.setRecognitionListener(this);
        // initView must run first, because loadWords and its callbacks use the layouts it looks
        // up.
        initView();
        loadWords();
    }

    private void loadWords() {
        loadingLayout.setVisibility(View.VISIBLE);
        reloadLayout.setVisibility(View.GONE);
        // The course id comes from the launching intent; on success the groups are appended to
        // wordList and the first page is shown.
        studyDataSource.loadCourseWords(getIntent().getStringExtra("course_id"), new FileCallback<List<WordGroup>>() {
            @Override
            public void onSuccess(List<WordGroup> data) {
                loadingLayout.setVisibility(View.GONE);
                reloadLayout.setVisibility(View.GONE);
                instructionLayout.setVisibility(View.VISIBLE);
                wordList.addAll(data);
                showPage();
            }

            @Override
            public void onError(Throwable throwable) {
                // An error whose message is exactly 400 opens the login conflict dialog; any other
                // error shows reloadLayout, whose click calls loadWords again.
                if (TextUtils.equals(throwable.getMessage(), "400")) {
                    showLoginConflictDialog(400);
                } else {
                    loadingLayout.setVisibility(View.GONE);
                    reloadLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initView() {
        returnLayout = (RelativeLayout) findViewById(R.id.relyout_return);
        reloadLayout = (RelativeLayout) findViewById(R.id.relyout_reloaddata);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
        titleView = (TextView) findViewById(R.id.title_name);
        instructionLayout = (LinearLayout) findViewById(R.id.ll_shuoming);
        findViewById(R.id.tv_stateBtn).setOnClickListener(this);
        findViewById(R.id.tv_originalSound).setOnClickListener(this);
        wordRecycler = (RecyclerView) findViewById(R.id.recycler_view);
        symbolRecycler = (RecyclerView) findViewById(R.id.symbol_view);
        bottomLayout1 = (LinearLayout) findViewById(R.id.linear_bottom1);
        bottomLayout2 = (LinearLayout) findViewById(R.id.linear_bottom2);
        volumeBar = (VerticalRatingBar) findViewById(R.id.volume_bar);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        hintView = (TextView) findViewById(R.id.hint_view);
        syllableView = (TextView) findViewById(R.id.syllable_view);
        startButton = (TextView) findViewById(R.id.tv_start);
        reloadLayout.setOnClickListener(this);
        returnLayout.setOnClickListener(this);
        startButton.setOnClickListener(this);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText("一步三回头");
        loadingLayout.setVisibility(View.VISIBLE);
        wordAdapter = new WordListAdapter(mContext);
        symbolAdapter = new SymbolAdapter(mContext);
        wordRecycler.setAdapter(wordAdapter);
        wordRecycler.setLayoutManager(new CustomLinearLayoutManager(mContext));
        symbolRecycler.setAdapter(symbolAdapter);
        symbolRecycler.setLayoutManager(new CustomLinearLayoutManager(mContext));
        symbolRecycler.addItemDecoration(new GridSpacingItemDecoration(30));
        // One recorder serves the activity's whole life; the monitor thread stops and releases it
        // once recording is cleared.
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Two span objects of one colour: setting the same span object twice on a Spannable only
        // moves it, so each mark needs its own.
        startSpan = new ForegroundColorSpan(getResources().getColor(R.color.color_f96380));
        tildeSpan = new ForegroundColorSpan(getResources().getColor(R.color.color_f96380));
        volumeBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Logger.log("ratingBar:  " + ratingBar.getMax() + "  rating" + rating);
                // A full volume bar restarts monitoring after a reset. While the recorder is
                // already recording, the running reader thread carries on alone.
                if (rating >= ratingBar.getMax()) {
                    ratingBar.setRating(0f);
                    startVolumeMonitor();
                }
            }
        });
        // Consuming every touch keeps the user from changing the bar, so only the monitor sets its
        // rating.
        volumeBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relyout_reloaddata:
                loadWords();
                break;
            case R.id.tv_start:
                // Taps are ignored while CommonUtils.isRateLimited(1000) returns true.
                if (!CommonUtils.isRateLimited(1000)) {
                    ObjectAnimator scaleInAnimator = ObjectAnimator.ofPropertyValuesHolder(bottomLayout2, PropertyValuesHolder.ofFloat("scaleX", 0f, 1f), PropertyValuesHolder.ofFloat("scaleY", 0f, 1f));
                    scaleInAnimator.setDuration(500);
                    // bottomLayout1 slides down by its own height in 500 ms while bottomLayout2
                    // scales in from zero after a 250 ms delay, so the two overlap and the
                    // sequence ends at 750 ms.
                    ObjectAnimator slideDownAnimator = ObjectAnimator.ofFloat(bottomLayout1, "translationY", 0f, bottomLayout1.getHeight());
                    slideDownAnimator.setDuration(500);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.play(slideDownAnimator);
                    animatorSet.setInterpolator(new AccelerateInterpolator());
                    animatorSet.start();

                    scaleInAnimator.setStartDelay(250);
                    scaleInAnimator.setInterpolator(new AccelerateInterpolator());
                    scaleInAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The flags are set before startVolumeMonitor and start: the reader
                            // loop exits at once while recording is false, and showPage and
                            // onResume check started.
                            recording = true;
                            started = true;
                            startVolumeMonitor();
                            start();
                        }
                    });
                    scaleInAnimator.start();

                    // After the next layout the progress bar's pivot is set to its centre; the
                    // listener removes itself first so it runs once, and
                    // removeOnGlobalLayoutListener needs API 16.
                    progressBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        @TargetApi(16)
                        public void onGlobalLayout() {
                            progressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            progressBar.setPivotX((float) (progressBar.getMeasuredWidth() / 2.0));
                            progressBar.setPivotY((float) (progressBar.getMeasuredHeight() / 2.0));
                        }
                    });
                    startButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.relyout_return:
                onBackPressed();
                break;
            case R.id.tv_stateBtn:
                Intent intent = new Intent(mContext, ExplainActivity.class);
                intent.putExtra("stage", StageType.Study.getName());
                startActivity(intent);
                // Calling onPause directly cancels the pending steps at once; onResume restarts
                // the current position on return.
                onPause();
                break;
            case R.id.tv_originalSound:
                Intent originalSoundIntent = new Intent(mContext, OriginalSoundActivity.class);
                // currentWords is an ArrayList, which is Serializable, so the cast holds.
                originalSoundIntent.putExtra("contentdata", (Serializable) currentWords);
                startActivity(originalSoundIntent);
                onPause();
                break;
        }
    }

    /**
     * Schedules the listen window for the word at position and chains to the next through
     * position++; past the page's end it moves to the next page after 500 ms, or after the last
     * page builds the summary and finishes.
     */
    private void start() {
        Logger.log("position:" + position);
        if (position >= 0 && position < currentWords.size()) {
            // Drops any schedule left by an earlier call, so re-entry from showPage or onResume
            // leaves a single schedule.
            handler.removeCallbacksAndMessages(null);
            wordAdapter.setResults(results);
            // Redraws the previous row so it shows its score, then the newly selected row.
            if (position - 1 >= 0 && position - 1 < currentWords.size()) {
                wordAdapter.notifyItemChanged(position - 1);
            }
            wordAdapter.clearPendingAnimations();
            wordAdapter.setSelectedIndex(position);
            wordAdapter.notifyItemChanged(position);
            showSyllable(currentWords.get(position).getSyllable());
            hintView.setText("请开始倒读音标");
            symbolAdapter.setSoundmarkSymbols(currentWords.get(position).getSoundmark(), currentWords.get(position).getSymbol_quick());
            if (position == 0) {
                wordAdapter.notifyItemChanged(currentWords.size() - 1);
            }
            long dur_listenSec = 1000;
            long dur_listenSec2 = 0;
            // With more than one symbol and a quick-audio time, the window is split at the last
            // symbol's point: time 2.5 s and last point 1.5 s start listening after 1000 ms and
            // move on at 2500 ms; a negative first part is clamped to 0. The time string must
            // parse as a number. Otherwise the whole window is 1000 ms.
            if (currentWords.get(position).getSymbol_quick() != null && currentWords.get(position).getSymbol_quick().size() > 1
                    && !TextUtils.isEmpty(currentWords.get(position).getAudio_quick_time())) {
                dur_listenSec2 = (long) (currentWords.get(position).getSymbol_quick().get(currentWords.get(position).getSymbol_quick().size() - 1).getSymbol_point() * 1000);
                dur_listenSec = (long) (Double.valueOf(currentWords.get(position).getAudio_quick_time()) * 1000) - dur_listenSec2;
                if (dur_listenSec < 0) {
                    dur_listenSec = 0;
                }
            }
            // With more than eight symbols the list scrolls to index i when entry i-4 is due, e.g.
            // 10 symbols scroll to 9 and 10 at the points of entries 5 and 6. These run on the
            // view's queue, so clearing handler does not cancel them.
            if (currentWords.get(position).getSymbol_quick() != null && currentWords.get(position).getSymbol_quick().size() > 8) {
                for (int i = 9; i <= currentWords.get(position).getSymbol_quick().size(); i++) {
                    final int index = i;
                    symbolRecycler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            symbolRecycler.smoothScrollToPosition(index);
                        }
                    }, (long) (currentWords.get(position).getSymbol_quick().get(i - 4).getSymbol_point() * 1000));
                }
            }
            // Listening begins after the first part; word is set here so onResults compares
            // against this word.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hintView.setText("请大声朗读单词");
                    listening = true;
                    startListening();
                    word = currentWords.get(position).getSyllable();
                }
            }, dur_listenSec);

            // Listening stops 700 ms before the move on when the window exceeds 700 ms, e.g. at
            // 1800 ms of 2500; shorter windows stop at their end.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listening = false;
                    speechRecognizer.stopListening();
                }
            }, dur_listenSec + dur_listenSec2 > 700 ? dur_listenSec + dur_listenSec2 - 700 : dur_listenSec + dur_listenSec2);

            // Moving on re-enters start, which clears this word's remaining steps before
            // scheduling the next.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    position++;
                    start();
                }
            }, dur_listenSec + dur_listenSec2);

            // Ticks every 10 ms set progress to the time left: with a 2500 ms window, 2490 at 10
            // ms down to 0 at 2500 ms, so the bar empties as the window runs out.
            progressBar.setMax((int) (dur_listenSec + dur_listenSec2));
            for (int i = 0; i < dur_listenSec + dur_listenSec2; i = i + 10) {
                final int index = i;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(index);
                    }
                }, (int) (dur_listenSec + dur_listenSec2) - i);
            }
        } else {
            // More pages remain while the next page's first group exists: with 12 groups, pages 0,
            // 1 and 2 run, and after page 2 (15 is not below 12) the summary follows.
            if (pageIndex >= 0 && (pageIndex + 1) * pageSize < wordList.size()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pageIndex++;
                        // Scores are merged before results is cleared; showPage already calls
                        // start, and this second start clears the first call's schedule.
                        allResults.addAll(results);
                        results.clear();
                        showPage();
                        start();
                    }
                }, 500);
            } else {
                // On the last page, its results are merged into allResults before counting.
                if (wordList.size() > 0) {
                    allResults.addAll(results);
                    Intent intent = new Intent(mContext, EvaluationResultActivity.class);
                    // number counts every word of every group, so the not-evaluated count covers
                    // both 0 scores and words with no score: 20 words with 12 successes and 5
                    // partial give 3. With no groups loaded nothing happens.
                    int generalNum = 0, successNum = 0, number = 0;
                    for (Integer result : allResults) {
                        if (result == 2) {
                            generalNum++;
                        } else if (result == 1) {
                            successNum++;
                        }
                    }
                    for (WordGroup group : wordList) {
                        if (group.getGroupword() != null) {
                            number += group.getGroupword().size();
                        }
                    }
                    ResultSummary resultSummary = new ResultSummary();
                    resultSummary.setResultName(mContext.getResources().getString(R.string.s1_name));
                    resultSummary.setSuccessNum("" + successNum);
                    resultSummary.setGeneralNum("" + generalNum);
                    resultSummary.setNoEvaluNum("" + (number - generalNum - successNum));
                    resultSummary.setTotalNum("" + number);
                    intent.putExtra(EvaluationResultActivity.EXTRA_RESULT, resultSummary);
                    // plan_id is passed through from the launching intent.
                    intent.putExtra("plan_id", getIntent().getStringExtra("plan_id"));
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * Fills currentWords from the groups pageIndex*pageSize onward, up to pageSize of them, e.g.
     * page 2 takes groups 10 to 14 or fewer at the end; null word lists are skipped. It resets
     * position, cancels pending steps and restarts the drill if it was started.
     */
    private void showPage() {
        Logger.log("page:" + pageIndex + "  wordList:" + wordList.size());
        currentWords.clear();
        for (int i = pageIndex * pageSize; i < (pageIndex * pageSize) + pageSize && i < wordList.size(); i++) {
            if (wordList.get(i).getGroupword() != null) {
                currentWords.addAll(wordList.get(i).getGroupword());
            }
        }
        wordAdapter.setWords(currentWords);
        position = 0;
        handler.removeCallbacksAndMessages(null);
        // A page without words shows no first word; once started, start moves past it.
        if (!currentWords.isEmpty()) {
            symbolAdapter.setSoundmarkSymbols(currentWords.get(0).getSoundmark(), currentWords.get(0).getSymbol_quick());
            showSyllable(currentWords.get(0).getSyllable());
        }
        if (started) {
            start();
        }
    }

    /**
     * 开始录音及识别
     */
    private void startListening() {
        Intent intent = new Intent();
        putRecognizerParams(intent);
        speechRecognizer.startListening(intent);
    }

    /**
     * 填写识别参数
     */
    public void putRecognizerParams(Intent intent) {
        // Recognizer settings: 16000 Hz input, British English, base and license file paths on
        // external storage, and the slot data.
        intent.putExtra("sample", Integer.parseInt("16000"));
        intent.putExtra("language", "en-GB");
        intent.putExtra("asr-base-file-path", "/sdcard/easr/s_1");
        intent.putExtra("license-file-path", "/sdcard/easr/license-tmp-20150530.txt");
        intent.putExtra("slot-data", buildSlotData());
    }

    /**
     * 构造识别用的 slot 数据
     */
    private String buildSlotData() {
        // Builds a fixed JSON object of five named string arrays that does not depend on the
        // current word; a JSONException is swallowed, so the object built so far is returned.
        JSONObject slotData = new JSONObject();
        JSONArray name = new JSONArray().put("张明").put("王芳");
        JSONArray song = new JSONArray().put("七里香").put("发如雪");
        JSONArray artist = new JSONArray().put("周杰伦").put("赵刚");
        JSONArray app = new JSONArray().put("手机百度").put("百度地图");
        JSONArray usercommand = new JSONArray().put("关灯").put("开门");
        try {
            slotData.put("name", name);
            slotData.put("song", song);
            slotData.put("artist", artist);
            slotData.put("app", app);
            slotData.put("usercommand", usercommand);
        } catch (JSONException e) {
        }
        return slotData.toString();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels pending steps and adapter animations, freezing the drill at the current
        // position; the volume thread keeps running.
        wordAdapter.clearPendingAnimations();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the current word's schedule from its beginning once the drill has been started.
        if (started) {
            start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        speechRecognizer.destroy();
        // Ends the volume monitor's thread, which then stops and releases the recorder.
        recording = false;
    }

    @Override
    public void onReadyForSpeech(Bundle params) {

    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onError(int error) {
        // A recognition error scores the current position 0, unless it already has a score.
        recordResult(position, 0);
        Logger.log("errorerrorerror: " + error + "    word:" + word);
    }

    @Override
    public void onResults(Bundle results) {
        // Scores 1 when a token equals the word with its ·, * and ~ marks removed, else 2 when at
        // least one syllable, and all but at most one, appears inside some token, else 0. For
        // com·put·er, computers scores 2 and put it scores 0, matching one of three.
        List<String> result = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // The list's text has the form [a, b], so brackets are dropped and commas, full-width ones
        // included, become spaces before splitting.
        String[] strings = result.toString().toLowerCase().replace("[", "").replace("]", "").replace(",", " ").replace("，", " ").split(" ");
        String plainWord = word.replace("·", "").toLowerCase().replace("*", "").replace("~", "").trim();
        String[] syllables = word.toLowerCase().replace("*", "").replace("~", "").split("·");
        if (position < currentWords.size()) {
            boolean success = false;
            // Several matching tokens call recordResult repeatedly; only the first call for a
            // position is stored.
            for (String s : strings) {
                if (s.trim().equals(plainWord)) {
                    Logger.log("识别成功：" + s);
                    success = true;
                    recordResult(position, 1);
                }
            }
            if (!success) {
                int num = 0;
                for (String syllable : syllables) {
                    boolean has = false;
                    for (String s : strings) {
                        if (s.contains(syllable)) {
                            has = true;
                            Logger.log("s:  " + s + " ---" + syllable);
                        }
                    }
                    if (has) {
                        num++;
                    }
                }
                // A single-syllable word needs that syllable inside a token.
                if (num > 0 && num >= syllables.length - 1) {
                    success = true;
                    recordResult(position, 2);
                }
                if (!success) {
                    recordResult(position, 0);
                }
            }
        }
        if (result == null || result.isEmpty()) {
            recordResult(position, 0);
        }
        // Redraws the row before position and, once every word on the page has a score, the last
        // row.
        if (position - 1 >= 0 && position - 1 <= currentWords.size()) {
            wordAdapter.setResults(this.results);
            wordAdapter.notifyItemChanged(position - 1);
            if (this.results.size() == currentWords.size()) {
                wordAdapter.notifyItemChanged(currentWords.size() - 1);
            }
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {

    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        Logger.log("onEvent::     " + params.toString());
    }

    /**
     * Stores a score only when index is at or past the end of results, so the first score for a
     * position wins and later ones for it are dropped.
     */
    private void recordResult(int index, int result) {
        if (results.size() == index) {
            results.add(index, result);
        } else if (results.size() < index) {
            // Positions skipped without a result are filled with 0, not recognized, before this
            // result is appended.
            int missing = index - results.size();
            for (int i = 0; i < missing; i++) {
                results.add(0);
            }
            results.add(index, result);
        }
    }

    /**
     * 读取麦克风音量
     */
    public void startVolumeMonitor() {
        // Returns when the recorder is already recording, so only one reader thread runs at a
        // time.
        if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                mAudioRecord.startRecording();
                short[] buffer = new short[bufferSize];
                // The loop runs until recording is cleared at destroy. Volume is sampled about
                // every 100 ms through the timed wait.
                while (recording) {
                    int readSize = mAudioRecord.read(buffer, 0, bufferSize);
                    long v = 0;
                    for (int i = 0; i < buffer.length; i++) {
                        v += buffer[i] * buffer[i];
                      }
                    // Volume is the mean square of the samples in decibels, 10·log10(sum of
                    // squares / readSize): samples of 1000 give 10·log10(1000000) = 60.
                    double db = Math.log10((double) v / readSize)*10;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // recording is checked again on the UI thread because it may be
                            // cleared between the post and this run.
                            if (recording) {
                                // A rating at the bar's max makes its change listener reset it to
                                // 0.
                                volumeBar.setRating((float) db);
                            }
                        }
                    });
                    synchronized (volumeLock) {
                        try {
                            volumeLock.wait(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Stop and release happen on this thread once the loop ends.
                mAudioRecord.stop();
                mAudioRecord.release();
            }
        }).start();
    }

    /**
     * Shows the syllable without * and ~, colouring the text between the first mark and the next
     * one: ba*na*na shows banana with characters 2 to 4 coloured. Only the first occurrence of
     * that text is coloured, and a mark with no text after it throws, since split yields no second
     * part.
     */
    private void showSyllable(String syllable) {
        syllable = syllable.trim();
        String string = syllable.replace("*", "").replace("~", "");
        SpannableString spannableString = new SpannableString(string);
        if (syllable.contains("*")) {
            String s = syllable.split("\\*")[1];
            int indexFirst = string.indexOf(s);
            int indexEnd = string.indexOf(s) + s.length();
            spannableString.setSpan(startSpan, indexFirst, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (syllable.contains("~")) {
            String s = syllable.split("~")[1];
            int indexFirst = string.indexOf(s);
            int indexEnd = string.indexOf(s) + s.length();
            spannableString.setSpan(tildeSpan, indexFirst, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        syllableView.setText(spannableString);
    }
}
