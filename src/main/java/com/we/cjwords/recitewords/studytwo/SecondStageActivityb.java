/*
 * Runs a read-aloud stage: it fetches a course's story groups, makes sure the stage's course
 * archive has been downloaded and unzipped today, then for each group plays the story audio and
 * asks the learner to say each of its words aloud, scoring what the speech recognizer hears.
 * loadCourseData feeds the response to parseGroups, which also sets resourceId, and then shows the
 * first group through showGroup, which fills the shared words list that the adapter displays.
 * After the start tap, playCurrentStory plays the story, and runWordStep then walks the words
 * through a two-state machine driven by handler timers. When the last word is done, nextGroup
 * advances groupIndex; after the last group it saves the counters and opens the next queued stage
 * or the result screen. onPause and onResume gate all of this through the listening flag and the
 * saved playback position.
 */
package com.we.cjwords.recitewords.studytwo;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MultipartBody;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.base.FileCallback;
import com.we.cjwords.common.StageType;
import com.we.cjwords.common.bean.StoryGroup;
import com.we.cjwords.common.bean.Word;
import com.we.cjwords.recitewords.EvaluationResultActivity;
import com.we.cjwords.recitewords.ExplainActivity;
import com.we.cjwords.recitewords.studythird.ThirdStageActivityA;
import com.we.cjwords.recitewords.studythird.ThirdStageActivityB;
import com.we.cjwords.util.AppPaths;
import com.we.cjwords.util.CommonUtils;
import com.we.cjwords.util.ImageLoader;
import com.we.cjwords.util.Logger;
import com.we.cjwords.util.PreferenceHelper;
import com.we.cjwords.view.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondStageActivityb extends BaseActivity implements RecognitionListener, View.OnClickListener {


    /**
     * Intent extra names: courseIdKey and planIdKey are read in onCreate and forwarded unchanged
     * to the next screen by nextGroup.
     */
    public static String courseIdKey = "course_id";
    public static String planHistoryKey = "plan_history2b";
    /**
     * Preference key under which saveResult stores the '#'-joined score summary.
     */
    public static String evaluationResultKey = "evaluation_result_s2b";
    public static String planIdKey = "plan_id";
    /**
     * Preference key holding the yyyy-MM-dd date of the last unzip; it matches todayDate only when
     * the archive was fetched and unzipped earlier today.
     */
    public static String dataDateKey = "sp_data2b";
    /**
     * Bound to VoiceRecognitionService in onCreate; this activity receives all of its callbacks.
     */
    private SpeechRecognizer speechRecognizer;
    /**
     * At most one player exists at a time: playAudio releases any earlier one before creating a
     * new one, and releaseResources frees it on destroy.
     */
    private MediaPlayer mediaPlayer = null;
    private String courseid = "", plan_id = "";
    // 接口服务
    private ApiClient.ApiService apiService;
    // 故事对象
    private List<StoryGroup> groups = new ArrayList<>();
    // 上下文
    private Context context;
    /**
     * Runs on the main looper, so timer ticks and word checks touch views safely;
     * removeCallbacksAndMessages(null) cancels every pending tick, check and group switch at once.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    // 单词数组
    private List<Word> words = new ArrayList<>();
    // 组索引
    private int groupIndex = 1;
    // 单词开始索引
    private int wordIndex = 0;
    // 步骤状态机
    private int stepState = 0;
    /**
     * resourceId is filled by parseGroups with the archive's download path; its last '/' segment
     * is used as the archive file name.
     */
    private String pendingPath = "", resourceId = "", groupLabel = "";
    // 每组故事的播放次数
    private Map<String, String> playCounts = new HashMap<>();
    // 课程图片
    private CircleImageView courseImage;
    // PATH
    private String path = "", courseDir = "";
    /**
     * Listing of the stage directory, compared against the group count to judge whether the unzip
     * is complete; null when the directory cannot be listed.
     */
    private File file;
    private String[] cachedFiles;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private WordAdapter adapter;

    // 点击开始显示
    private LinearLayout introLayout;
    private RelativeLayout startLayout;
    /**
     * tipText is visible while a story plays; promptText takes over to show the numbered word
     * prompt during the word steps.
     */
    private TextView startText, tipText, promptText, titleView;
    // 加载
    private LinearLayout loadingLayout;
    //重连
    private RelativeLayout reloadLayout;
    // 声音图片
    private ProgressBar progressBar, soundLevelBar;
    private String resultText = "";
    // 是否检测到声音
    private boolean speechDetected = false;
    /**
     * Set in onEndOfSpeech; -1 until the recognizer reports an end of speech.
     */
    private long speechEndTime = -1;
    // 识别结果集合
    private List<String> recognizedResults = new ArrayList<>();
    /**
     * resultName is the stage title and becomes the first field of the saved summary.
     */
    private String courseName, resultName = "";
    // 判断数量
    private int totalCount = 0, matchedCount = 0, syllableMatchCount = 0, failedCount = 0;

    /**
     * Length of each listening window in milliseconds; scheduleProgress counts it down in 10 ms
     * ticks, and it is also the progress bar's maximum.
     */
    private int listenTimeoutMs = 2000;
    // 管理队列
    private ArrayList<String> stageQueue = new ArrayList<>();
    /**
     * listening gates runWordStep and is cleared by onPause; started records that the start area
     * was tapped, and onResume needs it together with playbackFinished before resuming word steps.
     */
    private boolean listening = false, started = false;
    /**
     * Playback position in milliseconds, saved by onPause and used as the seek target on prepare
     * and resume; playAudio resets it to 0.
     */
    private int duration = 0;
    /**
     * Set once the story completes or fails to open; onResume uses it to choose between resuming
     * word steps and resuming audio.
     */
    private boolean playbackFinished = false;
    private String todayDate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_stage_activityb);

        context = this;
        apiService = new ApiClient().createService();

        //初始化数据
        courseid = getIntent().getStringExtra(courseIdKey);
        plan_id = getIntent().getStringExtra(planIdKey);
        // Set on the BaseActivity field before any view or data setup.
        backPressMode = 1;

        // May be null when the extra is absent; nextGroup checks for null before reading it.
        stageQueue = getIntent().getStringArrayListExtra("stage");

        // Initialize speech recognizer
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this,
                new ComponentName(this, VoiceRecognitionService.class));
        speechRecognizer.setRecognitionListener(this);

        courseName = getIntent().getStringExtra("course_name");
        // 初始化路径
        courseDir = AppPaths.ROOT_PATH
                + File.separator + AppPaths.PLAN_DIR + "/" + AppPaths.S2B_DIR + "/";

        /*
         * 获取到当前日期的方法
         */
        Date date = new Date();
        // Formats with the default locale; the result is compared against the stored dataDateKey
        // value to decide whether today's archive is already in place.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // 当前日期（yyyy-MM-dd）
        todayDate = simpleDateFormat.format(date);

        // Must run before loadCourseData, because the response callbacks show and hide
        // loadingLayout, reloadLayout and introLayout.
        initView();

        //加载数据
        loadCourseData();
    }

    /**
     * Looks up the views once and wires every clickable view to onClick; the list is a single
     * vertical column.
     */
    private void initView() {
        // 返回键
        findViewById(R.id.relyout_return).setOnClickListener(this);
        // 开始显示
        startText = findViewById(R.id.tv_start);
        // 标题
        titleView = findViewById(R.id.title_name);
        titleView.setVisibility(View.VISIBLE);
        resultName = getString(R.string.s2b_name);
        titleView.setText(getString(R.string.s2b_name));
        // 加载布局显示
        loadingLayout = findViewById(R.id.ll_loading);
        //重连布局显示
        reloadLayout = findViewById(R.id.relyout_reloaddata);
        soundLevelBar = findViewById(R.id.probar); // 声音图标
        startLayout = findViewById(R.id.rely_start);
        // Tapping this area starts the stage; onClick then makes it unclickable, so the stage can
        // only be started once.
        startLayout.setOnClickListener(this);
        introLayout = findViewById(R.id.ll_shuoming);
        findViewById(R.id.tv_originalSound).setOnClickListener(this);
        // 说明页跳转
        findViewById(R.id.tv_stateBtn).setOnClickListener(this);
        // 点击重连
        findViewById(R.id.tv_reloaddata).setOnClickListener(this);
        // 课程主题
        courseImage = findViewById(R.id.image_course);
        // 提示信息
        tipText = findViewById(R.id.tv_mesg);
        promptText = findViewById(R.id.tv_mesg2);
        // 声音图片
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recyclerView);
        //纵向单列显示
        layoutManager = new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Nested scrolling is turned off so the list scrolls with its container rather than on its
        // own.
        recyclerView.setNestedScrollingEnabled(false);
        // The adapter starts empty and is filled by showGroup with the activity's own words list.
        adapter = new WordAdapter(context);
        recyclerView.setAdapter(adapter);
    }

    /**
     * @Description: 加载课程数据
     */
    private void loadCourseData() {
        // Shows the spinner, then asks the server to check in the plan for this course, stage code
        // "s2b" and today's date, all sent as multipart form fields; any failure ends in
        // showLoadError, which offers reload.
        loadingLayout.setVisibility(View.VISIBLE); // 显示加载中
        reloadLayout.setVisibility(View.GONE);

        apiService.checkInPlan(
                RequestBody.create(MultipartBody.FORM, courseid),
                RequestBody.create(MultipartBody.FORM, "s2b"),
                RequestBody.create(MultipartBody.FORM, CommonUtils.getTodayDate())
        ).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // onDestroy nulls context, so a response that arrives after the screen has closed
                // is dropped here.
                if (context == null) return; // the screen was left
                if (response.body() == null || "".equals(response.body())) {
                    showLoadError();
                    return;
                }

                // 1. 解析数据
                groups = parseGroups(response.body());

                // 2. 课程包文件名
                final String archiveName = (!"".equals(resourceId)) ? resourceId.split("/")[resourceId.split("/").length - 1] : "";
                // True only when the stored unzip date equals today's date; any earlier date, or
                // none, takes the branch that clears and downloads again.
                boolean hasLocalCache = PreferenceHelper.getString(context, dataDateKey, "").equals(todayDate);

                if (hasLocalCache) { // 今天已缓存过课程包
                    path = courseDir;
                    file = new File(path);
                    // list() returns null if the directory is missing, which the checks below
                    // treat separately from an empty array.
                    cachedFiles = file.list();

                    if (AppPaths.exists(AppPaths.PLAN_DIR + "/" + AppPaths.S2B_DIR + "/" + archiveName)) { // 课程包已存在
                        // 3. 解压出的文件不全时重新解压
                        if (cachedFiles != null && cachedFiles.length < groups.size()) {
                            AppPaths.unzip(courseDir + archiveName, AppPaths.PLAN_DIR + "/" + AppPaths.S2B_DIR);
                        }
                        if (groups != null && groups.size() > 0) {
                            loadingLayout.setVisibility(View.GONE);
                            reloadLayout.setVisibility(View.GONE);

                            // 4. 显示当前故事
                            showGroup(groupIndex);
                            introLayout.setVisibility(View.VISIBLE);
                        } else {
                            showLoadError();
                        }
                    } else {
                        // 5. 无课程包地址时使用已有目录
                        if ("".equals(resourceId) && AppPaths.exists(AppPaths.PLAN_DIR + "/" + AppPaths.S2B_DIR)) {

                            // The directory counts as complete when it cannot be listed or holds
                            // at least one entry per group.
                            if (cachedFiles == null || cachedFiles.length >= groups.size()) { // 数据完整性验证
                                if (groups != null && groups.size() > 0) {
                                    loadingLayout.setVisibility(View.GONE);
                                    reloadLayout.setVisibility(View.GONE);
                                    showGroup(groupIndex);
                                    introLayout.setVisibility(View.VISIBLE);
                                } else {
                                    showLoadError();
                                }
                            } else {
                                // 6. 数据不完整：重新下载课程包
                                apiService.downloadResource(resourceId).enqueue(new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        if (context == null) return; // the screen was left
                                        if (!"".equals(response.body()) && response.body() != null) {
                                            // downloadFile saves the body under the stage
                                            // directory; only its onSuccess path unzips the
                                            // archive and records today's date.
                                            AppPaths.downloadFile(response.body(), archiveName,
                                                    AppPaths.PLAN_DIR + "/" + AppPaths.S2B_DIR, new FileCallback() {


                                                        // Nothing is recorded on a failed save, so
                                                        // dataDateKey keeps its old date and the next load
                                                        // downloads again.
                                                        @Override
                                                        public void onError(Throwable e) {
                                                        }

                                                        @Override
                                                        public void onSuccess(Object file) {
                                                            handleFile((File) file);
                                                        }

                                                        public void handleFile(File file) {
                                                            if (context == null) return; // the screen was left
                                                            AppPaths.unzip(file.getAbsolutePath(),
                                                                    AppPaths.PLAN_DIR + "/" + AppPaths.S2B_DIR);
                                                            // Recording today's date makes later loads on the
                                                            // same day take the cached branch instead of
                                                            // downloading.
                                                            PreferenceHelper.setString(context, dataDateKey, todayDate);
                                                        }
                                                    });
                                        }
                                        // The group is shown right after the download is handed to
                                        // downloadFile, without waiting for the save or the unzip
                                        // to finish.
                                        if (groups != null && groups.size() > 0) {
                                            loadingLayout.setVisibility(View.GONE);
                                            reloadLayout.setVisibility(View.GONE);
                                            showGroup(groupIndex);
                                            introLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            showLoadError();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                                        showLoadError();
                                    }
                                });
                            }
                        } else {
                            // 7. 需要下载新数据的情况
                            apiService.downloadResource(resourceId).enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    if (context == null) return; // the screen was left
                                    if (!"".equals(response.body()) && response.body() != null) {
                                        AppPaths.downloadFile(response.body(), archiveName,
                                                AppPaths.PLAN_DIR + "/" + AppPaths.S2B_DIR, new FileCallback() {
                                                    @Override
                                                    public void onError(Throwable e) {
                                                    }

                                                    @Override
                                                    public void onSuccess(Object file) {
                                                        handleFile((File) file);
                                                    }

                                                    public void handleFile(File file) {
                                                        if (context == null) return; // the screen was left
                                                        AppPaths.unzip(file.getAbsolutePath(),
                                                                AppPaths.PLAN_DIR + "/" + AppPaths.S2B_DIR);
                                                        PreferenceHelper.setString(context, dataDateKey, todayDate);
                                                    }
                                                });
                                    }
                                    if (groups != null && groups.size() > 0) {
                                        loadingLayout.setVisibility(View.GONE);
                                        reloadLayout.setVisibility(View.GONE);
                                        showGroup(groupIndex);
                                        introLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        showLoadError();
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                                    showLoadError();
                                }
                            });
                        }
                    }
                } else { // 8. 本地无缓存或缓存已过期：清空目录后重新下载
                    // Removes the stage directory under ROOT_PATH before a fresh download, so
                    // files from an earlier day are not mixed with the new archive.
                    AppPaths.deleteFolder(AppPaths.ROOT_PATH
                            + "/" + AppPaths.PLAN_DIR + "/" + AppPaths.S2B_DIR, true);

                    // 9. 下载课程包
                    apiService.downloadResource(resourceId).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (context == null) return; // the screen was left
                            if (!"".equals(response.body()) && response.body() != null) {
                                // 10. 保存并解压课程包
                                AppPaths.downloadFile(response.body(), archiveName,
                                        AppPaths.PLAN_DIR + "/" + AppPaths.S2B_DIR, new FileCallback() {
                                            @Override
                                            public void onError(Throwable e) {
                                            }

                                            @Override
                                            public void onSuccess(Object file) {
                                                handleFile((File) file);
                                            }

                                            public void handleFile(File file) {
                                                if (context == null) return; // the screen was left
                                                AppPaths.unzip(file.getAbsolutePath(),
                                                        AppPaths.PLAN_DIR + "/" + AppPaths.S2B_DIR);
                                                PreferenceHelper.setString(context, dataDateKey, todayDate);
                                            }
                                        });
                            }

                            if (groups != null && groups.size() > 0) {
                                loadingLayout.setVisibility(View.GONE);
                                reloadLayout.setVisibility(View.GONE);
                                showGroup(groupIndex);
                                introLayout.setVisibility(View.VISIBLE);
                            } else {
                                showLoadError();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                            showLoadError();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Network failure of the check-in call; the reload button calls loadCourseData
                // again.
                showLoadError();
            }
        });
    }

    // 显示错误信息的辅助方法
    public void showLoadError() {
        // Guards against the views not having been looked up yet; it only swaps the spinner for
        // the reload area.
        if (loadingLayout != null && reloadLayout != null) {
            loadingLayout.setVisibility(View.GONE);
            reloadLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rely_start:
                showToast("开始");
                // listening must be true, or runWordStep stops the recognizer and returns at once.
                started = true;
                listening = true;
                startText.setVisibility(View.VISIBLE);
                startLayout.setClickable(false);
                playCurrentStory(); // 播放故事
                break;

            case R.id.tv_reloaddata:
                // 点击重连
                loadCourseData();
                break;

            case R.id.relyout_return:
                // 点击退出
                onBackPressed();
                break;

            case R.id.tv_stateBtn:
                // 说明页跳转
                Intent intent = new Intent(mContext, ExplainActivity.class);
                intent.putExtra("stage", StageType.SecondStageB.getName());
                // Both child screens use request code 100; onActivityResult does not check the
                // code and handles any RESULT_OK the same way.
                startActivityForResult(intent, 100);
                break;

            case R.id.tv_originalSound:
                // Cancels pending timer ticks and word checks before leaving; onPause then also
                // clears listening.
                handler.removeCallbacksAndMessages(null);
                Intent originalSoundIntent = new Intent(mContext, OriginalActivityB.class);
                // words is an ArrayList, which is Serializable, so it can travel as a single
                // extra.
                originalSoundIntent.putExtra("wordlist", (Serializable) words);
                // groupIndex is 1-based, hence the minus one when indexing groups.
                originalSoundIntent.putExtra("storyPath", groups.get(groupIndex - 1).getStoryaudiopath());
                originalSoundIntent.putExtra("imgpath", groups.get(groupIndex - 1).getImg());
                originalSoundIntent.putExtra("action", "s2b");
                startActivityForResult(originalSoundIntent, 100);
                break;
        }
    }


    /**
     * @Description: 播放故事
     */
    private void playCurrentStory() {
        // Decides between playing the story and going straight to the word steps. For a new group
        // id the count is set to "1" and the story plays; with a stored "1" and wordIndex 0 it
        // becomes "2" and plays again; with "2", or with wordIndex past 0, the word step runs
        // without audio.
        String audioPath = groups.get(groupIndex - 1).getStoryaudiopath();
        String groupId = groups.get(groupIndex - 1).getGroupid();
        if (playCounts.containsKey(groupId)) {
            String count_group = playCounts.get(groupId);
            // Counts are kept as strings and parsed again on every call.
            if (Integer.valueOf(count_group) < 2) { // 第1/2遍播放
                // The story is only played before the first word, and only when the group has an
                // audio path; otherwise control moves to the word prompt.
                if (audioPath != null && !"".equals(audioPath) && wordIndex == 0) {
                    playCounts.put(groupId, (Integer.valueOf(count_group) + 1) + "");
                    playAudio(audioPath);
                } else {
                    tipText.setVisibility(View.INVISIBLE);
                    promptText.setVisibility(View.VISIBLE);
                    runWordStep(wordIndex);
                }
            } else {
                tipText.setVisibility(View.INVISIBLE);
                promptText.setVisibility(View.VISIBLE);
                runWordStep(wordIndex);
            }
        } else {
            if (audioPath != null && !"".equals(audioPath) && wordIndex == 0) {
                playCounts.put(groupId, 1 + "");
                playAudio(audioPath);
            } else {
                tipText.setVisibility(View.INVISIBLE);
                promptText.setVisibility(View.VISIBLE);
                runWordStep(wordIndex);
            }
        }
    }

    /**
     * @Description: 识别倒计时进度
     */
    private void scheduleProgress(final int remaining) {
        // Counts down the listening window every 10 ms. Starting from 2000, that is 200 ticks
        // before runWordStep is called again, now in state 1, to judge the answer.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The bar's value drops by 10 on each tick, so it empties in step with the
                // remaining time.
                int newRemaining = remaining - 10;
                progressBar.setProgress(newRemaining);
                if (newRemaining > 0) {
                    scheduleProgress(newRemaining);
                } else {
                    // stepState is already 1 at this point, so this call evaluates the results
                    // rather than prompting again.
                    runWordStep(wordIndex);
                }
            }
        }, 10);
    }

    /**
     * @Description: 单词朗读与识别判断
     */
    private void runWordStep(int index) {
        // Two-state machine. In state 0 it prompts, clears the results, starts the recognizer and
        // starts the countdown. In state 1, reached when the countdown ends, it scores the
        // results, advances wordIndex and either prompts the next word or schedules nextGroup.
        if (!listening) {
            // When listening has been cleared, all pending steps are cancelled and the recognizer
            // is stopped; stepState is left as is, and onResume resets it to 0.
            handler.removeCallbacksAndMessages(null);
            stop();
            return;
        }
        // An out-of-range index does nothing, so a call after the last word is ignored.
        if (index >= words.size() || index < 0) return;
        switch (stepState) {
            case 0: // 初始提示状态
                stepState = 1;
                // The prompt numbers words from 1, so index 0 shows as the first word.
                promptText.setText("请大声朗读故事里出现的" + "第" + (index + 1) + "个单词");
                // Cleared before listening starts, so a step with no new result is counted as
                // empty.
                recognizedResults.clear(); // 清空结果
                start();
                // The countdown starts together with the recognizer, so each word gets a fixed
                // 2000 ms window whether or not speech ends earlier.
                progressBar.setMax(listenTimeoutMs);
                scheduleProgress(listenTimeoutMs);
                break;
            case 1: // 语音识别状态
                //说完了
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean success_flag = false;
                        if (recognizedResults != null && recognizedResults.size() > 0) {
                            for (int i = 0; i < recognizedResults.size(); i++) {
                                // Each result is normalized by removing commas, periods and
                                // spaces, then lowercased; for example "Apple." becomes "apple".
                                // It is then compared with every word of the group, not only the
                                // word at this index.
                                String local_result = recognizedResults.get(i).replaceAll(",", "")
                                        .replaceAll("\\.", "").replaceAll(" ", "").trim().toLowerCase();
                                if (words.size() > 0) {
                                    for (int j = 0; j < words.size(); j++) {
                                        if (words.get(j).getWord().toLowerCase().equals(local_result)) {
                                            // The breaks stop at the first hit, so matchedCount
                                            // grows by at most one per word step.
                                            matchedCount++;
                                            success_flag = true;
                                            break;
                                        }
                                    }
                                }
                                if (success_flag) {
                                    break;
                                }
                            }
                        } else  // 结果为空
                            failedCount++;
                        // 音节判断
                        if (!success_flag) {
                            if (recognizedResults != null && recognizedResults.size() > 0) {
                                if (words.size() > 0) {
                                    for (int i = 0; i < words.size(); i++) {
                                        boolean s_flag = false;
                                        // The list's text form is split into tokens: "[hello,
                                        // world]" becomes "hello  world", which splits into
                                        // "hello", "" and "world".
                                        String[] tokens = recognizedResults.toString()
                                                .toLowerCase().replace("[", "").replace("]", "")
                                                .replace(",", " ").replace("，", " ").split(" ");
                                        // Syllable markers '*' and '~' are removed and the rest is
                                        // split on the middle dot, for example "ap·ple" gives "ap"
                                        // and "ple"; an empty syllable string gives one empty
                                        // piece, which every token contains.
                                        String[] syllables = words.get(i).getSyllable()
                                                .toLowerCase().replace("*", "").replace("~", "").split("·");
                                        for (String syllable : syllables) {
                                            for (String token : tokens) {
                                                // A substring test, so the token "apples" matches
                                                // the syllable "ap"; any syllable of any word in the
                                                // group is enough.
                                                if (token.contains(syllable)) {
                                                    s_flag = true;
                                                    Logger.log("dev识别成功：" + token);
                                                    break;
                                                }
                                            }
                                            if (s_flag) {
                                                // Counted only when no whole-word match was found,
                                                // and at most once per step.
                                                syllableMatchCount++;
                                                success_flag = true;
                                                break;
                                            }
                                        }
                                        if (s_flag) {
                                            break;
                                        }
                                    }
                                    // Results were heard but matched neither a whole word nor a
                                    // syllable.
                                    if (!success_flag) {
                                        failedCount++;
                                    }
                                }
                            }
                        }
                        speechDetected = false;
                        Logger.log("==wsuccessNum==" + matchedCount);
                        // Back to the prompt state with the next index; the next word is prompted
                        // immediately in the same turn.
                        stepState = 0;
                        wordIndex++;
                        if (wordIndex < words.size()) {
                            runWordStep(wordIndex);
                        } else {
                            // After the last word, every pending callback is dropped and the group
                            // switch waits one second.
                            handler.removeCallbacksAndMessages(null);
                            // 移除所有未执行的消息和回调
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    nextGroup();
                                }
                            }, 1000);
                        }
                    }
                }, 0);
                break;
        }
    }

    /**
     * @Description: 下一个故事
     */
    public void nextGroup() {
        // Advances to the next group and resets the word state; the recognizer is stopped before
        // anything else happens.
        groupIndex++;
        wordIndex = 0;
        stepState = 0;
        stop();

        Intent intent = new Intent();
        if (groupIndex > groups.size()) {
            handler.removeCallbacksAndMessages(null);
            // After the last group, the head of the stage queue decides the next screen and is
            // removed; the rest of the queue travels on with the intent. With no queue left, the
            // result screen opens.
            if (stageQueue != null && stageQueue.size() > 0) {
                String stageKey = stageQueue.get(0);
                stageQueue.remove(0);
                if (!"".equals(stageKey) && stageKey.equals(StageType.SecondStageA.getName())) { // 2A
                    intent.setClass(context, SecondStageActivitya.class);
                } else if (!"".equals(stageKey) && stageKey.equals(StageType.ThridStageA.getName())) { // 3A
                    intent.setClass(context, ThirdStageActivityA.class);
                } else if (!"".equals(stageKey) && stageKey.equals(StageType.ThridStageB.getName())) { // 3B
                    intent.setClass(context, ThirdStageActivityB.class);
                }
                intent.putStringArrayListExtra("stage", stageQueue);
            } else {
                intent.setClass(context, EvaluationResultActivity.class);
            }
            // The scores are stored before the next screen starts, since this activity finishes
            // right after.
            saveResult();   // 保存结果
            intent.putExtra(courseIdKey, courseid);
            intent.putExtra(planIdKey, plan_id);
            startActivity(intent);
            finish();    // 销毁页面
            return;
        }
        // Otherwise the next group is shown with the story hint visible, and its story starts
        // playing.
        showGroup(groupIndex);
        tipText.setVisibility(View.VISIBLE);
        promptText.setVisibility(View.INVISIBLE);
        playCurrentStory();
    }

    /**
     * @Description: 展示故事
     */
    public void showGroup(int groupIndex) {
        // Refills the words list in place; the adapter holds this same list object, so it sees the
        // new words before notifyDataSetChanged is called.
        words.clear();
        words.addAll(groups.get(groupIndex - 1).getWords());
        ImageLoader.getInstance().loadImage(context, groups.get(groupIndex - 1).getImg(), courseImage);
        if (adapter != null) {
            adapter.setItems(words);
        }
    }

    /**
     * @Description: 语音识别
     */
    private void start() {
        // Builds the recognizer intent from preferences and fixed settings, then starts listening;
        // results arrive through onResults.
        Logger.log("点击了“开始”");
        Intent intent = new Intent();
        configureRecognizer(intent);
        //识别开始
        speechRecognizer.startListening(intent);
    }

    private void stop() {
        //结束录音
        speechRecognizer.stopListening();
        Logger.log("点击了“说完了”");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK from a child screen is fed to onResults as if it were a recognition
        // result, so extras under RESULTS_RECOGNITION replace recognizedResults.
        if (resultCode == Activity.RESULT_OK) {
            onResults(data.getExtras());
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {

    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // Levels of 500 or less hide the level bar; any higher reading marks speech as detected
        // and shows it.
        if (rmsdB <= 500) {
            startText.setVisibility(View.VISIBLE);
            soundLevelBar.setVisibility(View.GONE);
        } else {
            speechDetected = true;
            soundLevelBar.setVisibility(View.VISIBLE);
        }
        Logger.log("rmsdB:" + rmsdB);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {
        // Consumed by onResults to measure the time from the end of speech to the result.
        speechEndTime = System.currentTimeMillis();
    }

    @Override
    public void onError(int error) {

    }

    @Override
    public void onResults(Bundle results) {
        final long responseTime = System.currentTimeMillis() - speechEndTime;
        ArrayList<String> nbest = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // The recognizer's list replaces the field; runWordStep reads whatever list is here when
        // its countdown runs out.
        recognizedResults = nbest; // 存储最终结果
        Logger.log("wsuccess识别成功：" + Arrays.toString(recognizedResults.toArray(new String[recognizedResults.size()])));
        String json_res = results.getString("origin_result");
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        // Partial results are only logged and never scored.
        ArrayList<String> nbest = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (nbest.size() > 0) {
            Logger.log("~临时识别结果：" + Arrays.toString(nbest.toArray(new String[0])));
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    /**
     * Fills the recognizer intent. Optional default-preference values are cut at their first comma
     * and trimmed, sample rate and language are fixed, and a numeric "prop" value can select an
     * extra model path.
     */
    public void configureRecognizer(Intent intent) {
        Integer PROP_SLOT = null;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.contains("infile")) {
            // Keeps only the text before the first comma, for example "a.pcm, b" becomes "a.pcm".
            String infile = prefs.getString("infile", "").replaceAll(",.*", "").trim();
            intent.putExtra("infile", infile);
        }

        if (prefs.getBoolean("outfile", false)) {
            intent.putExtra("outfile", "sdcard/outfile.pcm");
        }


        // Parses a fixed literal, so it always yields 16000.
        int sampleRate = Integer.parseInt("16000");
        intent.putExtra("sample", sampleRate);

        String langName = "en-GB";
        intent.putExtra("language", langName);

        String NLU_STR = null;
        if (prefs.contains("nlu")) {
            NLU_STR = prefs.getString("nlu", "").replaceAll(",.*", "").trim();
            if (NLU_STR != null && !"".equals(NLU_STR)) {
                intent.putExtra("nlu", NLU_STR);

            }
        }

        if (prefs.contains("vad")) {
            String VAD_STR = prefs.getString("vad", "").replaceAll(",.*", "").trim();
            if (VAD_STR != null && !"".equals(VAD_STR)) {
                intent.putExtra("vad", VAD_STR);
            }
        }

        String PROP_STR;
        if (prefs.contains("prop") &&
                ((PROP_STR = prefs.getString("prop", "").replaceAll(",.*", "").trim()) != null)
                && !"".equals(PROP_STR)) {
            // A non-numeric "prop" value makes parseInt throw NumberFormatException, which is not
            // caught here.
            PROP_SLOT = Integer.parseInt(PROP_STR);
            intent.putExtra("prop", PROP_SLOT);
        }

        // Fixed file paths passed to the recognizer regardless of preferences.
        intent.putExtra("asr-base-file-path", "/sdcard/easr/s_1");
        intent.putExtra("license-file-path", "/sdcard/easr/license-tmp-20150530.txt");

        if (PROP_SLOT != null) {
            int prop = PROP_SLOT;
            // Only these two prop values add a model path; any other number leaves the intent
            // without one.
            if (prop == 10060) {
                // 导航 域
                intent.putExtra("lm-res-file-path", "/sdcard/easr/s_2_Navi");
            } else if (prop == 20000) {
                // 输入法 域
                intent.putExtra("lm-res-file-path", "/sdcard/easr/s_2_InputMethod");
            }
        }

        // The slot data is rebuilt as a JSON string on every call.
        intent.putExtra("slot-data", buildSlotData()); // 设置用户词槽数据
    }

    /**
     * Builds a JSON object of five named arrays with two strings each; a JSONException is
     * swallowed, so whatever was added before it is returned.
     */
    private String buildSlotData() {
        JSONObject slotData = new JSONObject();
        JSONArray name = new JSONArray().put("张三").put("李四");
        JSONArray song = new JSONArray().put("七里香").put("发如雪");
        JSONArray artist = new JSONArray().put("周杰伦").put("王五");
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

    /**
     * Builds the story groups only when the "success" field reads as "true"; otherwise it may show
     * a dialog for error code 400 and returns an empty list, which the caller turns into
     * showLoadError.
     */
    public List<StoryGroup> parseGroups(String jsonData) {
        List<StoryGroup> groups = new ArrayList<StoryGroup>();
        try {
            JSONObject jObject = new JSONObject(jsonData);
            String success = "";
            if (jObject.has("success"))
                success = jObject.getString("success");
            if("true".equals(success)){
                if(jObject.has("totalgroup"))
                    jObject.getString("totalgroup");
                
                // The resource path is stored on the activity here, not returned; loadCourseData
                // reads it afterwards.
                resourceId = jObject.has("resource") ? jObject.getString("resource") : ""; // 获取课程包
                
                JSONArray jsonArray_group = null;
                if(jObject.has("result"))
                    jsonArray_group = jObject.getJSONArray("result");
                if(jsonArray_group != null && jsonArray_group.length() > 0){
                    // 没有单词的故事沿用上一个故事的单词列表 (the first story an empty one)
                    List<Word> words = new ArrayList<Word>();
                    for(int i =0;i<jsonArray_group.length();i++){
                        // 获取故事对象
                        StoryGroup group = new StoryGroup();
                        JSONObject jObject_group = (JSONObject)jsonArray_group.get(i);
                        group.setGroupid(jObject_group.has("groupid")?jObject_group.getString("groupid"):"");     // 故事Id
                        group.setBankid(jObject_group.has("bankid")?jObject_group.getString("bankid"):"");
                        group.setImg(jObject_group.has("story_img")?jObject_group.getString("story_img"):"");
                        group.setStoryaudiopath(jObject_group.has("story_audio")?jObject_group.getString("story_audio"):"");
                        JSONArray jsonArray = null;
                        if(jObject_group.has("groupword"))
                            jsonArray = jObject_group.getJSONArray("groupword");
                        if(jsonArray != null && jsonArray.length() > 0){
                            // Each group that has words gets a fresh list, so such groups never
                            // share one.
                            words = new ArrayList<Word>();
                            for(int j=0;j<jsonArray.length();j++){
                                JSONObject jb = (JSONObject)jsonArray.get(j);   // 获取单词对象
                                Word word = new Word();
                                word.setId(jb.has("id")?jb.getString("id"):"");
                                word.setAudio_totalTime(jb.has("audio_quick_time")?jb.getString("audio_quick_time"):"");
                                word.setAudiopath(jb.has("audio_quick")?jb.getString("audio_quick"):"");
                                word.setBackwardpath(jb.has("backwardpath") ?jb.getString("backwardpath") : "");
                                word.setPos(jb.has("pos")?jb.getString("pos") : "");
                                word.setPronunciation(jb.has("pronunciation")?jb.getString("pronunciation") : "");
                                word.setSoundmark(jb.has("soundmark")?jb.getString("soundmark") : "");
                                word.setSyllable(jb.has("syllable")?jb.getString("syllable") : "");
                                word.setTranslate(jb.has("translate") ?jb.getString("translate") : "");
                                word.setWord(jb.has("word")?jb.getString("word") : "");
                                words.add(word);
                            }
                        }
                        // Missing word fields become empty strings, which keeps later getSyllable
                        // and getWord calls free of null values.
                        group.setWords(words);
                        groups.add(group);
                    }
                }
            }else{
                // Code 400 opens the BaseActivity dialog; every other code just yields the empty
                // list.
                int errorCode= 0;
                if(jObject.has("errorcode"))
                    errorCode = jObject.getInt("errorcode");
                if(errorCode == 400){
                    showLoginConflictDialog(errorCode);
                }
            }
        } catch (JSONException e) {
            // On a JSON error, the groups parsed so far are returned, and resourceId keeps any
            // value already set.
            e.printStackTrace();
        }
        return groups;
    }

    /**
     * @Description: 加载音频
     */
    public void playAudio(String path) {
        // Releases any earlier player so only one story plays, then prepares asynchronously;
        // playback starts in onPrepared at the saved position.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // A new story starts from its beginning, not from the last story's saved position.
        duration = 0;
        // Cleared so that onResume resumes audio rather than word steps until this story ends.
        playbackFinished = false;
        try {
            // 创建MediaPlayer对象
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // 设置路径
            mediaPlayer.setDataSource(path);
            // 异步prepare
            mediaPlayer.prepareAsync();
            // 监听加载完成
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // 自动播放
                    mediaPlayer.setLooping(false);
                    // duration holds the position saved in onPause, so playback resumes where it
                    // left off. Each story starts it at 0.
                    mediaPlayer.seekTo(duration);
                    mediaPlayer.start();
                }
            });
            //播放结束
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // At the end of the story the view switches from the hint to the prompt, and
                    // the word steps begin at the current index.
                    tipText.setVisibility(View.INVISIBLE);
                    promptText.setVisibility(View.VISIBLE);
                    playbackFinished = true;
                    runWordStep(wordIndex);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // A story that cannot be opened is passed over, as a finished one, to the words.
            tipText.setVisibility(View.INVISIBLE);
            promptText.setVisibility(View.VISIBLE);
            playbackFinished = true;
            runWordStep(wordIndex);
        }
    }

    /**
     * @Description: onResume：每次进入页面时调用
     */
    @Override
    protected void onResume() {
        // At wordIndex 0 the progress bar is reset and the story hint is shown again.
        super.onResume();
        if (wordIndex == 0) {
            progressBar.setProgress(0);
            tipText.setVisibility(View.VISIBLE);
            promptText.setVisibility(View.INVISIBLE);
        }
        // After the story has finished, returning to the screen re-enables listening and repeats
        // the current word step from its prompt. Otherwise the paused story continues from the
        // saved position.
        if (started && playbackFinished) {
            listening = true;
            stepState = 0;
            runWordStep(wordIndex);
        } else if (mediaPlayer != null) {
            // On the first display the player is still null, so nothing plays until the start tap.
            mediaPlayer.seekTo(duration);
            mediaPlayer.start();
        }
    }


    /**
     * @Description: onPause：每次离开页面时调用
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Clearing listening makes any pending runWordStep call stop the recognizer and cancel the
        // remaining steps.
        listening = false;
        // If every word of the group has already been stepped through, the index returns to 0, so
        // onResume restarts the prompts from the first word.
        if (wordIndex == words.size()) {
            wordIndex = 0;
        }
        if(mediaPlayer != null) {
            mediaPlayer.pause();
            // The position is saved after pausing so onPrepared or onResume can seek back to it.
            duration = mediaPlayer.getCurrentPosition();
        }
        stop();
    }

    @Override
    protected void onDestroy() {
        // Nulling context makes pending network and file callbacks return early; releaseResources
        // cancels the timers and frees the player.
        super.onDestroy();
        releaseResources();
        context = null;
        apiService = null;
    }

    /**
     * Drops every pending runnable first, so no timer tick reaches a released player or a closed
     * screen.
     */
    private void releaseResources() {
        // 清除未执行的Runnable
        handler.removeCallbacksAndMessages(null);
        // 释放MediaPlayer
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * @Description: 单词模块
     */
    private class WordAdapter extends RecyclerView.Adapter {

        /**
         * The context used to inflate rows and resolve colors.
         */
        private Context context;

        /**
         * Replaced by setItems with the activity's words list itself, so the two always hold the
         * same entries.
         */
        private List<Word> items = new ArrayList<>();

        public WordAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the row's layout parameters come from the
            // RecyclerView.
            View v = View.inflate(context, R.layout.item_smallcycleb, null);
            return new WordViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof WordViewHolder) {
                ((WordViewHolder) holder).bindItem(position);
            }
        }

        @Override
        public int getItemCount() {
            // The count follows the shared words list, which showGroup refills for each group.
            return items.size();
        }

        /**
         * Holds one row's phonetic, translation and word views, plus the row's background layout.
         */
        private class WordViewHolder extends RecyclerView.ViewHolder {

            //音标
            private TextView soundMarkView;
            //翻译
            private TextView translateView;
            //单词
            private TextView wordView;
            //bg
            private LinearLayout rowLayout;

            public WordViewHolder(View itemView) {
                super(itemView);
                soundMarkView = (TextView) itemView.findViewById(R.id.tv_sunmark);
                translateView = (TextView) itemView.findViewById(R.id.tv_translate);
                wordView = (TextView) itemView.findViewById(R.id.tv_word);
                rowLayout = (LinearLayout) itemView.findViewById(R.id.ll_bg);
            }


            /**
             * Shows the phonetic, the part of speech joined to the translation, and the word
             * colored from its syllable markup. For "*ca*~t~ch", splitting on '*' gives "", "ca",
             * "~t~ch", so "ca" is colored. The word text then splits on '~' into "ca", "t", "ch",
             * so "t" is colored as well, inside the displayed word "catch".
             */
            private void bindItem(final int position) {
                if (items.size() > 0) {
                    soundMarkView.setText(items.get(position).getSoundmark());
                    // Part of speech and translation are joined with no separator.
                    translateView.setText(items.get(position).getPos() + items.get(position).getTranslate());
                    //分割成list word
                    String syllable = items.get(position).getSyllable();
                    String[] color_word;
                    SpannableString spanText;
                    if (syllable.contains("*")) {
                        //颜色作用的单词
                        color_word = syllable.split("\\*");
                        String word = syllable.replace("*", "");
                        String[] color_word_yuyin = new String[0];
                        if (word.contains("~")) {
                            color_word_yuyin = word.split("~");
                            word = word.replace("~", "");
                        }
                        spanText = new SpannableString(word);
                        String str1 = color_word[1];
                        // indexOf finds the first occurrence, so a marked piece that also appears
                        // earlier in the word colors that earlier spot.
                        int str1ColorStartIndex = word.indexOf(str1), str1ColorEndIndex;
                        str1ColorStartIndex = word.indexOf(str1);
                        str1ColorEndIndex = str1ColorStartIndex + str1.length();
                        spanText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_48b6e7)), str1ColorStartIndex, str1ColorEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (color_word_yuyin.length > 1) {
                            String chansheng = color_word_yuyin[1];
                            int chanshengStartIndex = word.indexOf(chansheng), chanshengEndIndex;
                            chanshengStartIndex = word.indexOf(chansheng);
                            chanshengEndIndex = chanshengStartIndex + chansheng.length();
                            spanText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_48b6e7)), chanshengStartIndex, chanshengEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        // Without '*' the whole syllable string is shown in grey, for example
                        // "ap·ple" is shown with its middle dot.
                        spanText = new SpannableString(syllable);
                        spanText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_6c6c6c)), 0, syllable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    wordView.setText(spanText);
                }
            }
        }

        /**
         * Stores the caller's list, not a copy, and rebinds every row.
         */
        private void setItems(List<Word> words) {
            this.items = words;
            notifyDataSetChanged();
        }
    }


    // 保存测评结果
    private void saveResult() {
        // The total is a fixed 5 per group, and the ratio counts whole-word and syllable hits
        // together. For 4 groups with 12 and 3 hits, that is 15 / 20 = 0.75, saved as
        // "name#20#12#3#failed#0.75".
        totalCount = groups.size() * 5;
        double ratio = (double) (matchedCount + syllableMatchCount) / totalCount;
        StringBuilder summary = new StringBuilder();
        summary.append(resultName).append("#").append(totalCount).append("#").append(matchedCount).append("#").append(syllableMatchCount).append("#").append(failedCount).append("#").append(ratio);
        PreferenceHelper.setString(context, evaluationResultKey, summary.toString());
    }
}
