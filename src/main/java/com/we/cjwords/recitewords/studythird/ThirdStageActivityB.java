/*
 * Runs a timed read-aloud word game for one study stage. It fetches the day's story groups for a
 * course, makes sure the stage's resource package is on disk, then steps through each group's
 * words, listening for each one with a speech recognizer bound to the bundled recognition service.
 * A handler-driven countdown closes each listening window. The latest recognition results are then
 * scored against the group's words, first by exact match and then by syllable. Once the last group
 * ends, counters kept across all groups are saved as a '#'-separated summary, and control passes
 * to the next stage in the 'stage' list or to the evaluation result screen.
 */
package com.we.cjwords.recitewords.studythird;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.baidu.speech.VoiceRecognitionService;
import com.we.cjwords.ApiClient;
import com.we.cjwords.ApiClient.ApiService;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.base.FileCallback;
import com.we.cjwords.common.StageType;
import com.we.cjwords.common.bean.StoryGroup;
import com.we.cjwords.common.bean.Word;
import com.we.cjwords.recitewords.EvaluationResultActivity;
import com.we.cjwords.recitewords.ExplainActivity;
import com.we.cjwords.recitewords.studytwo.OriginalActivityB;
import com.we.cjwords.recitewords.studytwo.SecondStageActivitya;
import com.we.cjwords.recitewords.studytwo.SecondStageActivityb;
import com.we.cjwords.util.AppPaths;
import com.we.cjwords.util.CommonUtils;
import com.we.cjwords.util.ImageLoader;
import com.we.cjwords.util.Logger;
import com.we.cjwords.util.PreferenceHelper;
import com.we.cjwords.view.CircleImageView;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RecognitionListener so the recognizer built in onCreate reports straight to this
 * activity, and OnClickListener for the start area, reload, back, instructions and original-sound
 * views; the fields wordIndex, recognizeStep, isRunning and currentGroup are what tie clicks,
 * countdown ticks, recognizer callbacks and lifecycle calls together on the main looper's handler.
 */
public class ThirdStageActivityB extends BaseActivity implements RecognitionListener, View.OnClickListener {
    private RelativeLayout startLayout;
    private LinearLayout loadingLayout;
    private LinearLayout instructionLayout;
    private GridLayoutManager layoutManager;
    private RecyclerView wordRecycler;
    private SpeechRecognizer speechRecognizer;// 语音识别器
    private TextView statusView;
    private WordAdapter wordAdapter;
    private Context context;
    private ProgressBar countdownBar;
    private TextView startTextView;
    private CircleImageView groupImage;
    private TextView promptView;
    /**
     * Countdown length in progress units; countDownProgress removes 10 units every 10 ms, so 2400
     * units is 240 ticks, nominally 2.4 seconds of listening per word.
     */
    int progressMax = 2400;

    private MediaPlayer mediaPlayer = null;
    private RelativeLayout reloadLayout;
    private ProgressBar voiceLevelBar;
    private ApiService apiService;//网络请求service
    private String courseid = "";
    private String plan_id = "";
    private List<StoryGroup> groupList = new ArrayList<>();
    private Handler handler = new Handler(Looper.getMainLooper());
    private List<Word> wordList = new ArrayList<>();//当前单词组集合
    /**
     * Group numbers are 1-based: showGroup and the original-sound click read
     * groupList.get(currentGroup - 1), and advanceGroup treats a value above groupList.size() as
     * the end of the round.
     */
    private int currentGroup = 1;//记录当前单词组
    /**
     * Advanced only by the scoring step of runWordStep, and reset to 0 by advanceGroup or by
     * onPause once a group has been finished.
     */
    private int wordIndex = 0;//单词集合下标
    private int recognizeStep = 0;//0:开始识别,1:判断识别结果
    private String pendingName = "";
    /**
     * Filled as a side effect of parseGroupList; empty when the server names no package.
     */
    private String resourcePath = "";//服务器资源包路径
    private String pendingPath = "";
    private String path = "";
    private String localDir = "";
    private String lastName = "";
    private List<String> words = new ArrayList<>();
    private String courseName;
    /**
     * Written by onResults and read, then set back to null, by the scoring step; null or empty
     * means nothing was recognized in the current window.
     */
    private List<String> recognizedWords;
    private String resultName = "";
    private int totalCount = 0;//总的测试数
    private int correctCount = 0;//实际正确数
    /**
     * Counts words accepted only through the syllable fallback; a window that adds here never also
     * adds to correctCount.
     */
    private int syllableMatchCount = 0;//音节正确数
    private int failCount = 0;//错误次数
    private ArrayList<String> stageList = new ArrayList<>();
    /**
     * Cleared in onPause so any countdown tick or step that runs afterwards stops instead of
     * advancing.
     */
    private boolean isRunning = false;
    private long speechEndTime = -1;
    private TextView titleView;
    private boolean isSpeaking = false;
    /**
     * Set on the first press of start; onResume resumes the game only once this is true.
     */
    private boolean wasStarted = false;
    private File file;
    private String[] localFileNames;
    private String todayDate = "";

    /**
     * 共享数据的key，用于判断每日进入学习时，资源包是否需要重新下载
     */
    public static String sharedDataKey = "sp_data3b";
    /**
     * 课程id键
     */
    public static String courseIdKey = "course_id";
    /**
     * 学习计划id键
     */
    public static String planIdKey = "plan_id";
    /**
     * 当前计划学习历史记录键
     */
    public static String planHistoryKey = "plan_history2b";
    /**
     * 评测结果的数据的key
     */
    public static String evaluationResultKey = "evaluation_result_s3b";

    /**
     * Reads the course id, plan id, course name and remaining stage list from the launching
     * intent, builds the recognizer, fixes the package directory and today's date, then builds
     * views and starts loading; todayDate must be set before loadGroups because the download check
     * compares it with the stored date.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.third_stage3b_activity);
        context = this;
        apiService = new ApiClient().createService();
        courseid = getIntent().getStringExtra(ThirdStageActivityB.courseIdKey);
        plan_id = getIntent().getStringExtra(ThirdStageActivityB.planIdKey);
        backPressMode = 1;
        stageList = getIntent().getStringArrayListExtra("stage");
        //绑定识别服务
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this,
                new ComponentName(this, VoiceRecognitionService.class));
        speechRecognizer.setRecognitionListener(this);
        courseName = getIntent().getStringExtra("course_name");
        // Directory whose file listing loadGroups compares with the group count.
        localDir = AppPaths.ROOT_PATH + File.separator + AppPaths.PLAN_DIR + "/" + AppPaths.S3B_DIR + "/";

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The same pattern every day, so equality with the stored string means the package was
        // unpacked today.
        todayDate = sdf.format(date);
        initView();
        loadGroups();
    }

    /**
     * Only looks up and wires views; the word list is a one-column vertical grid whose adapter
     * stays empty until showGroup hands it a group.
     */
    private void initView() {
        //toolbar
        findViewById(R.id.relyout_return).setOnClickListener(this);
        startTextView = (TextView) findViewById(R.id.tv_start);
        titleView = (TextView) findViewById(R.id.title_name);
        titleView.setVisibility(View.VISIBLE);
        resultName = getString(R.string.s3b_name);
        titleView.setText(resultName);

        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
        reloadLayout = (RelativeLayout) findViewById(R.id.relyout_reloaddata);

        startLayout = (RelativeLayout) findViewById(R.id.rely_start);
        startLayout.setOnClickListener(this);
        instructionLayout = (LinearLayout) findViewById(R.id.ll_shuoming);

        findViewById(R.id.tv_originalSound).setOnClickListener(this);//原声原唱
        findViewById(R.id.tv_stateBtn).setOnClickListener(this);//游戏说明
        findViewById(R.id.tv_reloaddata).setOnClickListener(this);//重新加载

        groupImage = (CircleImageView) findViewById(R.id.image_course);
        statusView = (TextView) findViewById(R.id.tv_mesg);
        promptView = (TextView) findViewById(R.id.tv_mesg2);
        countdownBar = (ProgressBar) findViewById(R.id.progressBar);
        voiceLevelBar = (ProgressBar) findViewById(R.id.probar);

        wordRecycler = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false);
        wordRecycler.setLayoutManager(layoutManager);
        wordRecycler.setNestedScrollingEnabled(false);
        wordAdapter = new WordAdapter(context);
        wordRecycler.setAdapter(wordAdapter);
    }

    /**
     * 载入单词组资源文件
     */
    private void loadGroups() {
        // Shows the spinner and hides the retry panel so a retry from tv_reloaddata starts in the
        // same state as the first load.
        loadingLayout.setVisibility(View.VISIBLE);
        reloadLayout.setVisibility(View.GONE);
        // The check-in call sends the course id, the stage code and today's date as form parts;
        // its body is the JSON read by parseGroupList.
        Call<String> call = apiService.checkInPlan(RequestBody.create(MultipartBody.FORM, courseid), RequestBody.create(MultipartBody.FORM, "s3b"), RequestBody.create(MultipartBody.FORM, CommonUtils.getTodayDate()));
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                if (response.body() != null && !"".equals(response.body())) {
                    // parseGroupList also sets resourcePath, so it must run before the file name
                    // is cut from it below.
                    groupList = parseGroupList(response.body());
                    //截取文件名，校验本地后，决定是否重新下载资源包
                    String lastName = "";
                    // Keeps the last path segment as the archive name, e.g. a resource path ending
                    // in /pack/s3b.zip gives s3b.zip; an empty resource path leaves the name
                    // empty.
                    if (!"".equals(resourcePath)) {
                        String[] segments = resourcePath.split("/");
                        lastName = segments[segments.length - 1];
                    }
                    String downloadDate = PreferenceHelper.getString(context, sharedDataKey, "");
                    // A stored date equal to today lets local files be reused where possible; any
                    // other stored value, including none, goes to the branch that wipes the folder
                    // and downloads again.
                    if (downloadDate.equals(todayDate)) {
                        path = localDir;
                        file = new File(path);
                        // File.list() returns null when the directory does not exist or cannot be
                        // read, which the checks below treat separately from a short listing.
                        localFileNames = file.list();
                        if (AppPaths.exists(AppPaths.PLAN_DIR + "/" + AppPaths.S3B_DIR + "/" + lastName)) {
                            // With the archive present but fewer entries than groups, the archive
                            // is unpacked again before the first group is shown.
                            if (localFileNames != null && localFileNames.length < groupList.size()) {
                                AppPaths.unzip(localDir + lastName, AppPaths.PLAN_DIR + "/" + AppPaths.S3B_DIR);
                            }
                            if (groupList != null && groupList.size() > 0) {
                                loadingLayout.setVisibility(View.GONE);
                                reloadLayout.setVisibility(View.GONE);
                                showGroup(currentGroup);
                                instructionLayout.setVisibility(View.VISIBLE);
                            } else {
                                showLoadError();
                            }
                        } else if ("".equals(resourcePath) && AppPaths.exists(AppPaths.PLAN_DIR + "/" + AppPaths.S3B_DIR) && (localFileNames == null || localFileNames.length >= groupList.size())) {
                            if (groupList != null && groupList.size() > 0) {
                                loadingLayout.setVisibility(View.GONE);
                                reloadLayout.setVisibility(View.GONE);
                                showGroup(currentGroup);
                                instructionLayout.setVisibility(View.VISIBLE);
                            } else {
                                showLoadError();
                            }
                        } else {
                            // Any other same-day case downloads the named package into the stage
                            // directory without first deleting what is there.
                            String fileName = lastName;
                            apiService.downloadResource(resourcePath).enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    if (!"".equals(response.body()) && response.body() != null) {
                                        AppPaths.downloadFile(response.body(), fileName, AppPaths.PLAN_DIR + "/" + AppPaths.S3B_DIR, new FileCallback() {
                                            @Override
                                            public void onSuccess(Object file) {
                                                saveFile((File) file);
                                            }

                                            public void saveFile(File file) {
                                                AppPaths.unzip(file.getAbsolutePath(), AppPaths.PLAN_DIR + "/" + AppPaths.S3B_DIR);
                                                // Stamping today's date only after the unpack lets
                                                // the next entry on the same day take a reuse
                                                // branch.
                                                PreferenceHelper.setString(context, sharedDataKey, todayDate);
                                            }

                                            @Override
                                            public void onError(Throwable t) {

                                            }
                                        });
                                    }
                                    // The first group is shown in this callback whether or not a
                                    // body arrived; only the unpack and the date stamp depend on a
                                    // successful download.
                                    if (groupList != null && groupList.size() > 0) {
                                        loadingLayout.setVisibility(View.GONE);
                                        reloadLayout.setVisibility(View.GONE);
                                        showGroup(currentGroup);
                                        instructionLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        showLoadError();
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    showLoadError();
                                }
                            });
                        }
                    } else {
                        String fileName = lastName;
                        // A new day, or no stored date, removes the whole stage folder first, so
                        // the entry count used by the same-day check reflects only the new
                        // package.
                        AppPaths.deleteFolder(AppPaths.ROOT_PATH + "/" + AppPaths.PLAN_DIR + "/" + AppPaths.S3B_DIR, true);
                        apiService.downloadResource(resourcePath).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (!"".equals(response.body()) && response.body() != null) {
                                    AppPaths.downloadFile(response.body(), fileName, AppPaths.PLAN_DIR + "/" + AppPaths.S3B_DIR, new FileCallback() {
                                        @Override
                                        public void onSuccess(Object file) {
                                            saveFile((File) file);
                                        }

                                        public void saveFile(File file) {
                                            AppPaths.unzip(file.getAbsolutePath(), AppPaths.PLAN_DIR + "/" + AppPaths.S3B_DIR);
                                            PreferenceHelper.setString(context, sharedDataKey,
                                                    todayDate);
                                        }

                                        @Override
                                        public void onError(Throwable t) {

                                        }
                                    });
                                }
                                if (groupList != null && groupList.size() > 0) {
                                    loadingLayout.setVisibility(View.GONE);
                                    reloadLayout.setVisibility(View.GONE);
                                    showGroup(currentGroup);
                                    instructionLayout.setVisibility(View.VISIBLE);
                                } else {
                                    showLoadError();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                showLoadError();
                            }
                        });
                    }
                } else {
                    // A null or empty check-in body shows the retry panel.
                    showLoadError();
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showLoadError();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Disables the start area so it cannot be restarted mid-round, marks the game as
            // started for onResume, and begins with the current word, which is 0 on the first
            // press.
            case R.id.rely_start:
                showToast("开始");
                startLayout.setClickable(false);
                startTextView.setVisibility(View.VISIBLE);
                statusView.setVisibility(View.INVISIBLE);
                promptView.setVisibility(View.VISIBLE);
                wasStarted = true;
                isRunning = true;
                runWordStep(wordIndex);
                break;
            case R.id.tv_reloaddata:
                loadGroups();
                break;
            case R.id.relyout_return://点击返回toolbar ,返回上一进程
                onBackPressed();
                break;
            // Request code 100 returns through onActivityResult, which forwards RESULT_OK extras
            // to onResults.
            case R.id.tv_stateBtn://游戏说明
                Intent intent = new Intent(mContext, ExplainActivity.class);
                intent.putExtra("stage", StageType.ThridStageB.getName());
                startActivityForResult(intent, 100);
                break;
            case R.id.tv_originalSound://原声原唱

                // Clears pending countdown and scoring callbacks before leaving, so the round
                // halts while the original-sound screen is open; onPause then stops the
                // recognizer.
                handler.removeCallbacksAndMessages(null);
                Intent original = new Intent(mContext, OriginalActivityB.class);
                original.putExtra("wordlist", (Serializable) wordList);
                // Passes the current group's story audio and image, read with the 1-based
                // currentGroup.
                original.putExtra("storyPath", groupList.get(currentGroup - 1).getStoryaudiopath());
                original.putExtra("imgpath", groupList.get(currentGroup - 1).getImg());
                original.putExtra("action", "s3b");
                startActivityForResult(original, 100);
                break;
        }
    }

    /**
     * 倒计时任务
     *
     * @param remain 剩余进度
     */
    private void countDownProgress(int remain) {
        // Each call schedules one 10 ms tick that lowers the bar by 10 and reschedules itself;
        // from 2400 the ticks give 2390, 2380, and so on down to 10 and then 0, which is 240
        // ticks. The tick that reaches 0 hands control back to runWordStep, which is in step 1 by
        // then and scores the window. removeCallbacksAndMessages(null) on this handler cancels the
        // whole chain.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                int progress = remain -10;
                countdownBar.setProgress(progress);
                if (progress > 0) {
                    countDownProgress(progress);
                } else {
                    // Uses the wordIndex field rather than the starting index, so it matches the
                    // index that the scoring step advances.
                    ThirdStageActivityB.this.runWordStep(wordIndex);
                }
            }
        }, 10L);
    }

    /**
     * 单词语音识别游戏流程
     *
     * @param index 单词下标
     */
    private void runWordStep(final int index) {
        // After a pause or an exit isRunning is false, so any tick or resumed step that reaches
        // here cancels all pending callbacks and stops listening instead of going on.
        if (!isRunning) {
            handler.removeCallbacksAndMessages(null);
            stop();
            return;
        }
        // Indexes outside the list are ignored, which covers any call on an empty group and the
        // index one past the last word.
        if (index < wordList.size() && index >= 0) {
            switch (recognizeStep) {
                case 0:
                    // Step 0 opens a listening window; switching to step 1 first makes the
                    // countdown's final call score the window instead of opening another one.
                    recognizeStep = 1;
                    promptView.setText("请大声朗读故事里出现的第" + (index + 1) + "个单词");
                    start();
                    countdownBar.setMax(progressMax);
                    countDownProgress(progressMax);
                    break;
                case 1:
                    // Step 1 scores inside a runnable posted with zero delay, so the scoring runs
                    // on a later handler turn after the current call returns.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean isSuccess = false;
                            // First pass: each recognized string has its commas, periods and
                            // spaces removed and is lowercased, then compared with every word of
                            // the group, not only the word at index. For example, 'Apple.' becomes
                            // 'apple' and matches a word 'apple'. The first match adds one to
                            // correctCount and ends both loops.
                            if (recognizedWords != null && recognizedWords.size() > 0) {
                                for (int i = 0; i < recognizedWords.size(); i++) {
                                    String heard = recognizedWords.get(i).replaceAll(",", "").replaceAll("\\.", "")
                                            .replaceAll(" ", "").trim().toLowerCase();
                                    if (wordList.size() > 0) {
                                        for (int j = 0; j < wordList.size(); j++) {
                                            if (wordList.get(j).getWord().toLowerCase().equals(heard)) {
                                                correctCount++;
                                                isSuccess = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (isSuccess) {
                                        break;
                                    }
                                }
                            } else {
                                // A window with no results counts as one failure, and the syllable
                                // pass below is skipped because it needs results.
                                failCount++;
                            }
                            if (!isSuccess && recognizedWords != null && recognizedWords.size() > 0 && wordList.size() > 0) {
                                for (int m = 0; m < wordList.size(); m++) {
                                    // Tokens come from the list's toString with brackets removed
                                    // and commas turned into spaces, so '[good morning, hi]'
                                    // splits into good, morning, an empty token and hi.
                                    String[] tokens = recognizedWords.toString().toLowerCase().replace("[", "").replace("]", "").replace(",", " ").replace("，", " ").split(" ");
                                    // Syllables lose their * and ~ markers and are split on the
                                    // middle dot, so 'ba·*na*·na' gives ba, na, na. A word whose
                                    // syllable string is empty yields one empty syllable, and
                                    // every token contains the empty string.
                                    String[] syllables = wordList.get(m).getSyllable().toLowerCase().replace("*", "").replace("~", "").split("·");
                                    boolean found = false;
                                    for (String syllable : syllables) {
                                        for (String token : tokens) {
                                            // This is a containment test, not an equality test, so
                                            // a token 'banana' contains the syllable 'ba'. One hit
                                            // adds one to syllableMatchCount and stops the search
                                            // over all words.
                                            if (token.contains(syllable)) {
                                                found = true;
                                                Logger.log("wang识别成功：" + token);
                                                syllableMatchCount++;
                                                isSuccess = true;
                                                break;
                                            }
                                        }
                                        if (found) {
                                            break;
                                        }
                                    }
                                    if (found) {
                                        break;
                                    }
                                }
                                // Results with neither an exact nor a syllable hit add one
                                // failure, so every scored window adds exactly one to
                                // correctCount, syllableMatchCount or failCount.
                                if (!isSuccess) {
                                    failCount++;
                                }
                            }
                            isSpeaking = false;
                            Logger.log("==wsuccessNum==" + correctCount);
                            // Resetting to step 0 with null results makes the next word open a
                            // fresh window instead of rescoring the old results.
                            recognizeStep = 0;
                            recognizedWords = null;
                            wordIndex++;
                            if (wordIndex < wordList.size()) {
                                runWordStep(wordIndex);
                            } else {
                                // After the last word of a group, pending ticks are cleared and
                                // the group change waits one second.
                                handler.removeCallbacksAndMessages(null);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ThirdStageActivityB.this.advanceGroup();
                                    }
                                }, 1000);
                            }
                        }
                    }, 0);
                    break;
            }
        }
    }

    /**
     * 单词组推进
     */
    public void advanceGroup() {
        // Moves to the next 1-based group, resets the word index and step to 0, and stops
        // listening. Past the last group, it pops the head of the stage list to choose the next
        // stage screen, or picks the evaluation result screen when the list is null or empty. It
        // then saves the summary, forwards the course and plan ids, and finishes this screen.
        currentGroup++;
        wordIndex = 0;
        recognizeStep = 0;
        stop();
        if (currentGroup > groupList.size()) {
            handler.removeCallbacksAndMessages(null);
            Intent intent = new Intent();
            if (stageList!=null && stageList.size()>0) {
                String nextStage = stageList.get(0);
                // The shortened list is passed on, so each following stage receives only the
                // stages still to run.
                stageList.remove(0);
                // If the head entry matches none of the three stage names, no class is set on the
                // intent and nothing is started.
                if (!"".equals(nextStage) && nextStage.equals(StageType.SecondStageA.getName())) {
                    intent.setClass(context, SecondStageActivitya.class);
                } else if (!"".equals(nextStage) && nextStage.equals(StageType.SecondStageB.getName())) {
                    intent.setClass(context, SecondStageActivityb.class);
                } else if (!"".equals(nextStage) && nextStage.equals(StageType.ThridStageA.getName())) {
                    intent.setClass(context, ThirdStageActivityA.class);
                }
                intent.putStringArrayListExtra("stage", stageList);
            } else {
                intent.setClass(context, EvaluationResultActivity.class);
            }
            // The summary is written in every end case, including when no screen is started.
            saveResult();
            // These keys are the same strings as courseIdKey and planIdKey.
            intent.putExtra("course_id", courseid);
            intent.putExtra("plan_id", plan_id);
            if (intent.getComponent() != null) {
                startActivity(intent);
            }
            finish();
        } else {
            // Otherwise the next group is shown and its first word starts at once, without another
            // press of start.
            showGroup(currentGroup);
            runWordStep(wordIndex);
        }
    }

    /**
     * Rebuilds wordList and the parallel words list from group num (1-based) and loads the group
     * image into the round view; num outside 1 to groupList.size() throws
     * IndexOutOfBoundsException from get. The adapter receives the wordList object itself, so the
     * clear and addAll here change its rows before notifyDataSetChanged runs.
     */
    public void showGroup(int num) {
        wordList.clear();
        words.clear();
        wordList.addAll(groupList.get(num - 1).getWords());
        if (wordList.size() > 0) {
            for (int i = 0; i < wordList.size(); i++) {
                words.add(wordList.get(i).getWord());
            }
        }
        ImageLoader.getInstance().loadImage(context, groupList.get(num - 1).getImg(), groupImage);

        if (null != wordAdapter) {
            wordAdapter.setWords(wordList);
        }
    }

    /**
     * 启动语音识别
     */
    private void start() {
        // Each window builds a fresh intent from the current preferences, so a changed preference
        // takes effect from the next word.
        Logger.log("点击了“开始”");
        Intent intent = new Intent();
        configureRecognizer(intent);
        speechRecognizer.startListening(intent);
    }

    /**
     * 停止语音识别
     */
    private void stop() {
        speechRecognizer.stopListening();
        Logger.log("点击了“说完了”");
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Any screen returning RESULT_OK, including the instructions and original-sound screens
        // opened with request 100, has its extras handed to onResults as if they were recognition
        // results; onResults expects a RESULTS_RECOGNITION list among them.
        super.onActivityResult(reqCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Bundle results = data.getExtras();
            onResults(results);
        }
    }

    /**
     * 以下是 RecognitionListener的回调函数
     * 更新 UI中的 volume bar等都需要从这里取数据
     */

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        if (rmsdB <= 500) {//音量大于500时才显示音量条
            startTextView.setVisibility(View.VISIBLE);
            voiceLevelBar.setVisibility(View.GONE);
        } else {
            // Marks a window in which the level passed the threshold; the scoring step sets it
            // back to false.
            isSpeaking = true;
            voiceLevelBar.setVisibility(View.VISIBLE);
        }
        Logger.log("rmsdB:" + rmsdB);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        // Kept so onResults can measure the time from end of speech to final results.
        speechEndTime = System.currentTimeMillis();
    }

    @Override
    public void onError(int error) {

    }

    @Override
    public void onResults(Bundle results) {
        // Only stores the results; scoring waits for the countdown's last tick in runWordStep.
        long end2finish = System.currentTimeMillis() - speechEndTime;
        recognizedWords = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        Logger.log("wsuccess识别成功：" + Arrays.toString(recognizedWords.toArray(new String[recognizedWords.size()])));
        String json_res = results.getString("origin_result");

    }

    @Override
    public void onPartialResults(Bundle results) {
        // Partial results are only logged and never reach recognizedWords.
        ArrayList<String> result = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (result.size() > 0) {
            Logger.log("~临时识别结果：" + Arrays.toString(result.toArray(new String[0])));
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    /**
     * 配置语音识别参数，把存储的参数加到intent
     *
     * @param intent 启动识别的intent
     */
    public void configureRecognizer(Intent intent) {
        // Options come from the app's default shared preferences. For each string option,
        // replaceAll(",.*", "") keeps the text before the first comma, so 'abc,def' becomes 'abc'.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (pref.contains("infile")) {
            String tmp = pref.getString("infile", "").replaceAll(",.*", "").trim();
            intent.putExtra("infile", tmp);
        }
        // outfile is a boolean preference; when it is on, a fixed PCM output path is passed.
        if (pref.getBoolean("outfile", false)) {
            intent.putExtra("outfile", "sdcard/outfile.pcm");
        }

        //设置采样率
        String ts = "16000";
        // The sample rate is 16000, parsed from a constant string; recognition language is fixed
        // below to British English.
        intent.putExtra("sample", Integer.parseInt(ts));
        // 识别语言
        String language = "en-GB";
        intent.putExtra("language", language);

        if (pref.contains("nlu")) {
            String tmp = pref.getString("nlu", "").replaceAll(",.*", "").trim();
            if (tmp != null && !"".equals(tmp)) {
                intent.putExtra("nlu", tmp);
            }
        }

        if (pref.contains("vad")) {
            String tmp = pref.getString("vad", "").replaceAll(",.*", "").trim();
            if (tmp != null && !"".equals(tmp)) {
                intent.putExtra("vad", tmp);
            }
        }

        String pro = null;
        if (pref.contains("prop")) {
            String tmp = pref.getString("prop", "").replaceAll(",.*", "").trim();
            if (tmp != null && !"".equals(tmp)) {
                pro = tmp;
                // prop must be numeric: Integer.parseInt throws NumberFormatException on any other
                // text, and the same value is parsed again below.
                intent.putExtra("prop", Integer.parseInt(tmp));
            }
        }
        String base = "/sdcard/easr/s_1";
        // The base model and license file are read from fixed paths under /sdcard/easr.
        intent.putExtra("asr-base-file-path", base);

        intent.putExtra("license-file-path", "/sdcard/easr/license-tmp-20150530.txt");

        // Only the prop values 10060 and 20000 add a language-model path; any other value, or no
        // prop, adds none.
        if (pro != null) {
            int propInt = Integer.parseInt(pro);
            if (propInt == 10060) {
                String lmName = "/sdcard/easr/s_2_Navi";
                intent.putExtra("lm-res-file-path", lmName);
            } else if (propInt == 20000) {
                String lmName = "/sdcard/easr/s_2_InputMethod";
                intent.putExtra("lm-res-file-path", lmName);
            }
        }

        String slotData = buildSlotData();
        intent.putExtra("slot-data", slotData);
    }

    /**
     * 构造语义识别使用的slot-data。
     *
     * @return slot-data的字符串形式
     */
    private String buildSlotData() {
        // Builds one JSON object with the keys name, song, artist, app and usercommand, each
        // mapped to a fixed two-item array; the result does not depend on the course or its words.
        JSONArray names = new JSONArray().put("张三").put("王五");
        JSONArray songs = new JSONArray().put("七里香").put("发如雪");
        JSONArray artists = new JSONArray().put("周杰伦").put("赵六");
        JSONArray apps = new JSONArray().put("手机百度").put("百度地图");
        JSONArray usercommands = new JSONArray().put("关灯").put("开门");
        JSONObject ss = new JSONObject();
        try {
            ss.put("name", names);
            ss.put("song", songs);
            ss.put("artist", artists);
            ss.put("app", apps);
            ss.put("usercommand", usercommands);
        } catch (JSONException e) {
        }

        // If a put threw, the object returned holds only the keys added before it.
        return ss.toString();
    }

    /**
     * 没网络或网络加载出错时，重新加载提示
     */
    public void showLoadError() {
        // Hides the spinner and shows the retry panel, whose tv_reloaddata button calls loadGroups
        // again.
        if (loadingLayout != null && reloadLayout != null) {
            loadingLayout.setVisibility(View.GONE);
            reloadLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 解析获取的json数据返回列表
     */
    public List<StoryGroup> parseGroupList(String result) {
        // Returns an empty list, never null, when success is not the string 'true', when result is
        // absent or empty, or when parsing fails at once; a JSONException part-way returns the
        // groups parsed so far.
        List<StoryGroup> groupcontent = new ArrayList<>();
        try {
            String success = "";
            JSONObject object = new JSONObject(result);
            String totalgroup;
            int errorcode = 0;
            success = object.has("success") ? object.getString("success") : "";

            if ("true".equals(success)) {
                totalgroup = object.has("totalgroup") ? object.getString("totalgroup") : "";
                // Side effect read by loadGroups: the package path, or an empty string when the
                // key is absent.
                resourcePath = object.has("resource") ? object.getString("resource") : "";
                JSONArray groups = object.has("result") ? object.getJSONArray("result") : null;
                if (groups != null && groups.length() > 0) {
                    // 没有单词的组沿用上一组的单词列表（第一组则为空列表）
                    List<Word> words = new ArrayList<>();
                    for (int i = 0; i < groups.length(); i++) {
                        StoryGroup group = new StoryGroup();
                        JSONObject groupItem = (JSONObject) groups.get(i);
                        JSONArray groupWords = groupItem.has("groupword") ? groupItem.getJSONArray("groupword") : null;
                        group.setGroupid(groupItem.has("groupid") ? groupItem.getString("groupid") : "");
                        group.setBankid(groupItem.has("bankid") ? groupItem.getString("bankid") : "");
                        group.setImg(groupItem.has("story_img") ? groupItem.getString("story_img") : "");
                        group.setStoryaudiopath(groupItem.has("story_audio") ? groupItem.getString("story_audio") : "");
                        if (groupWords != null && groupWords.length() > 0) {
                            words = new ArrayList<>();
                            for (int j = 0; j < groupWords.length(); j++) {
                                JSONObject wordJson = (JSONObject) groupWords.get(j);
                                Word word = new Word();
                                // Each word field falls back to an empty string when its key is
                                // absent, so getters such as getSyllable used in scoring and
                                // binding return a string.
                                word.setId(wordJson.has("id") ? wordJson.getString("id") : "");
                                word.setAudio_totalTime(wordJson.has("audio_quick_time") ? wordJson.getString("audio_quick_time") : "");
                                word.setAudiopath(wordJson.has("audio_quick") ? wordJson.getString("audio_quick") : "");
                                word.setBackwardpath(wordJson.has("backwardpath") ? wordJson.getString("backwardpath") : "");
                                word.setPos(wordJson.has("pos") ? wordJson.getString("pos") : "");
                                word.setPronunciation(wordJson.has("pronunciation") ? wordJson.getString("pronunciation") : "");
                                word.setSoundmark(wordJson.has("soundmark") ? wordJson.getString("soundmark") : "");
                                word.setSyllable(wordJson.has("syllable") ? wordJson.getString("syllable") : "");
                                word.setTranslate(wordJson.has("translate") ? wordJson.getString("translate") : "");
                                word.setWord(wordJson.has("word") ? wordJson.getString("word") : "");
                                words.add(word);
                            }
                        }
                        group.setWords(words);
                        groupcontent.add(group);
                    }
                }
            } else {
                if (object.has("errorcode")) {
                    errorcode = object.getInt("errorcode");
                }
                // Code 400 opens the inherited login-conflict dialog; any other failure only
                // yields the empty list, which loadGroups shows as a load error.
                if (errorcode == 400) {
                    showLoginConflictDialog(errorcode);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return groupcontent;
    }

    @Override
    protected void onResume() {
        // Re-enables start and hides the level bar and the hint. The progress bar resets only at
        // the start of a group; mid-group it keeps its last value until the next countdown sets a
        // new maximum.
        super.onResume();
        startLayout.setClickable(true);
        voiceLevelBar.setVisibility(View.GONE);
        startTextView.setVisibility(View.GONE);
        if (wordIndex == 0) {
            countdownBar.setProgress(0);
        }
        // Resuming restarts the current word, listening again, only after the user has pressed
        // start once.
        if (wasStarted) {
            isRunning = true;
            recognizeStep = 0;
            runWordStep(wordIndex);
        }
    }

    @Override
    protected void onPause() {
        // Clearing isRunning makes the next runWordStep call cancel pending ticks. A finished
        // group is rewound to word 0 so that a resume does not sit on an index runWordStep
        // ignores.
        super.onPause();
        isRunning = false;
        if (wordIndex == wordList.size()) {
            wordIndex = 0;
        }
        stop();
    }

    @Override
    protected void onDestroy() {
        // releaseMedia also cancels every pending handler callback, so no countdown or group
        // change runs after destruction.
        super.onDestroy();
        releaseMedia();
        context = null;
        apiService=null;
    }

    private void releaseMedia() {
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 保存评测结果
     */
    private void saveResult() {
        // The total assumes five words per group, so 4 groups give 20. With 12 exact and 3
        // syllable matches the ratio is 15 / 20 = 0.75, saved as '<stage
        // title>#20#12#3#<failCount>#0.75'. With no groups the double division is 0/0.0, giving
        // NaN rather than an exception.
        totalCount = groupList.size() * 5;
        double percent = ((double) (correctCount + syllableMatchCount)) / totalCount;
        StringBuilder res = new StringBuilder();
        res.append(resultName).append("#").append(totalCount).append("#").append(correctCount).append("#").
                append(syllableMatchCount).append("#").append(failCount).append("#").append(percent);
        PreferenceHelper.setString(context, evaluationResultKey, res.toString());
    }

    /**
     * Holds whatever list setWords gives it, which is the wordList the activity refills. Each row
     * shows the soundmark, the part of speech joined to the translation, and a colored syllable
     * string.
     */
    private class WordAdapter extends RecyclerView.Adapter {
        private Context context;
        private List<Word> wordItems = new ArrayList<>();

        public WordAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(context, R.layout.item_smallcycleb, null);
            return new WordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof WordViewHolder) {
                ((WordViewHolder) holder).bindWord(position);
            }
        }

        @Override
        public int getItemCount() {
            return wordItems.size();
        }

        /**
         * Keeps the reference, not a copy, then redraws every row.
         */
        private void setWords(List<Word> wordItems) {
            this.wordItems = wordItems;
            notifyDataSetChanged();
        }

        private class WordViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout backgroundLayout;
            private TextView soundmarkView;
            private TextView translateView;
            private TextView wordView;

            public WordViewHolder(View itemView) {
                super(itemView);
                soundmarkView = (TextView) itemView.findViewById(R.id.tv_sunmark);
                translateView = (TextView) itemView.findViewById(R.id.tv_translate);
                wordView = (TextView) itemView.findViewById(R.id.tv_word);
                backgroundLayout = (LinearLayout) itemView.findViewById(R.id.ll_bg);
            }

            private void bindWord(int position) {
                // Without a * the whole syllable string is drawn in one color. With markers, the
                // text between the first pair of * is highlighted after all markers are removed,
                // located by its first occurrence: 'ab*cd*ef~gh~' splits on * into ab, cd and
                // ef~gh~, and 'cd' spans 2 to 4 in the final 'abcdefgh'. A pair of ~ marks a
                // second highlighted part, here 'gh' at 6 to 8.
                if (wordItems.size() > 0) {
                    soundmarkView.setText(wordItems.get(position).getSoundmark());
                    translateView.setText(wordItems.get(position).getPos() + wordItems.get(position).getTranslate());

                    //音节中用*、~标记的部分用不同的颜色显示。
                    String splitStr = wordItems.get(position).getSyllable();
                    SpannableString ss = null;
                    if (!splitStr.contains("*")) {
                        ss = new SpannableString(splitStr);
                        ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_6c6c6c)), 0, splitStr.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        String[] strs = splitStr.split("\\*");
                        splitStr = splitStr.replace("*", "");
                        String[] strs2 = new String[0];
                        if (splitStr.contains("~")) {
                            strs2 = splitStr.split("~");
                            splitStr = splitStr.replace("~", "");
                        }
                        ss = new SpannableString(splitStr);
                        String str = strs[1];
                        int startIndex = splitStr.indexOf(str);
                        int endIndex = splitStr.indexOf(str) + str.length();
                        ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_48b6e7)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        if (strs2.length > 1) {
                            String str2 = strs2[1];
                            int startIndex2 = splitStr.indexOf(str2);
                            int endIndex2 = splitStr.indexOf(str2) + str2.length();
                            ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_48b6e7)), startIndex2, endIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    wordView.setText(ss);
                }
            }
        }
    }

}
