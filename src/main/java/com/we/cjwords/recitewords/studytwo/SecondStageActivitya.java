/*
 * Runs a timed spoken-word drill: it fetches a course's story groups from the server, makes sure
 * the day's resource archive is downloaded and unpacked, then walks the user through the words,
 * five groups per page, listening to each word with the speech recognizer and grading it. loadData
 * fills groups through parseGroups, loadPage copies one page's words into the shared words list
 * that WordAdapter shows, and a tap on the start area sets runFlag and calls playWord. Binding the
 * highlighted row starts recognition and a two-second countdown, and the end of that countdown
 * calls playWord again to advance index. Recognizer results land in recogResults, and the previous
 * row's binding compares them with the word to raise the right, general or error counter. After
 * the last page, nextPage saves the score string to preferences and opens the next stage from the
 * stages list or the result screen, passing on the course and plan ids.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;

import com.baidu.speech.VoiceRecognitionService;
import com.we.cjwords.ApiClient;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.base.FileCallback;
import com.we.cjwords.common.StageType;
import com.we.cjwords.common.bean.StoryGroup;
import com.we.cjwords.common.bean.Word;
import com.we.cjwords.common.recyclerview.ItemClickHelper;
import com.we.cjwords.recitewords.EvaluationResultActivity;
import com.we.cjwords.recitewords.ExplainActivity;
import com.we.cjwords.recitewords.studythird.ThirdStageActivityA;
import com.we.cjwords.recitewords.studythird.ThirdStageActivityB;
import com.we.cjwords.util.AppPaths;
import com.we.cjwords.util.CommonUtils;
import com.we.cjwords.util.Logger;
import com.we.cjwords.util.PreferenceHelper;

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

public class SecondStageActivitya extends BaseActivity implements RecognitionListener, View.OnClickListener {

    public static String KEY = "key";


    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private WordAdapter wordAdapter;
    private Context context;
    private TextView titleView;
    private LinearLayout loadingLayout;
    private RelativeLayout reloadLayout;
    private ProgressBar progressBar;
    private ApiClient.ApiService courseApi;
    private File file;

    /**
     * Extra and preference key names: courseIdKey and planIdKey name the intent extras read in
     * onCreate, spDataKey holds the date string of the last saved and unpacked resource download,
     * and evaluationResultKey receives the score string from saveResult.
     */
    public static String courseIdKey = "course_id";
    public static String planModeHistoryKey = "plmode_history2a";
    public static String evaluationResultKey = "evaluation_result_s2a";
    public static String planIdKey = "plan_id";
    public static String spDataKey = "sp_data2a";
    private String courseid = "", plan_id = "";
    private String fileNames[];


    /**
     * All story groups from the last successful parse; a page is five consecutive groups of this
     * list.
     */
    private List<StoryGroup> groups = new ArrayList<>();
    /**
     * Words of the current page only; loadPage clears and refills this same list object, which
     * WordAdapter also holds after its first setWords.
     */
    private List<Word> words = new ArrayList<>();

    /**
     * pageIndex is 1-based and advanced by nextPage; remainderCount is groups.size() % 5 and
     * decides whether a short last page exists, e.g. 12 groups give 2 and a third page of two
     * groups.
     */
    private int pageIndex = 1, remainderCount = 0;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * runFlag gates the whole play loop: whenever it is false, playWord stops listening and clears
     * pending handler work.
     */
    private boolean runFlag = false;
    private int index = 0;//要播放的单词的索引
    /**
     * playState alternates between 0 (highlight the word at index and start its countdown) and 1
     * (schedule the step to the next index).
     */
    private int playState = 0;
    /**
     * Both stay 0 in the shown code, so the step to the next word is posted with no extra delay.
     */
    private int runnableDelay = 0, finishDelay = 0;

    /**
     * resourceName is set by parseGroups from the response's resource field; its last path segment
     * is the archive file name looked up in, and saved to, the resource directory.
     */
    private String resourceName = "", url = "";
    private LinearLayout instructionLayout;

    /**
     * Length of the countdown shown while listening; animateProgress removes 10 per 10 ms tick, so
     * 2000 gives 200 ticks.
     */
    double timeout = 2000.0;// 单次允许说话的时间。单位毫秒

    private SpeechRecognizer mSpeechRecognizer; // 语音识别
    /**
     * Set by onEndOfSpeech and subtracted from the current time in onResults; it stays -1 until
     * speech has ended once.
     */
    private long finalWaitingTime = -1L;// 说话结束的时间
    /**
     * Written by onResults and read by the row binding that grades the previous word; the
     * highlighted row clears it when it starts listening.
     */
    private ArrayList<String> recogResults = new ArrayList<>();
    private TextView startTV;
    private RelativeLayout startLayout;
    /**
     * Set when the input level passes 500 and reset to false when a row is graded.
     */
    private boolean rmsChanged = false;

    /**
     * Remaining stage names, in order; nextPage removes the first one to pick the next screen and
     * passes the rest on.
     */
    private ArrayList<String> stages = new ArrayList<>();

    /**
     * Absolute directory holding the downloaded archive and its unpacked resources, built in
     * onCreate.
     */
    private String cachePath = "";
    private String path = "";
    /**
     * Also shown as the screen title and written as the first field of the saved score string.
     */
    private String resultName = "";//保存到sp的时候里面的名字

    /**
     * Score counters: rightWord counts exact matches, generalWord syllable matches and errorWord
     * misses; sumWord is computed only in saveResult.
     */
    private int sumWord = 0;
    private int rightWord = 0;
    private int generalWord = 0;
    private int errorWord = 0;

    /**
     * Set by an accepted tap on the start area, so that onResume restarts playback after returning
     * from another screen.
     */
    private boolean isRestart = false;

    /**
     * Date in yyyy-MM-dd form; it is compared with the value under spDataKey to decide whether
     * today's resources are already on disk.
     */
    private String today = "";

    /**
     * Reads the course id, plan id and remaining stages from the intent and creates the
     * recognizer, bound to the bundled recognition service with this activity as listener. Only
     * then does it build the views and call loadData, because the adapter and the load callbacks
     * rely on these fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.second_stage_activitya);

        courseid = getIntent().getStringExtra(courseIdKey);
        plan_id = getIntent().getStringExtra(planIdKey);

        stages = getIntent().getStringArrayListExtra("stage");
        backPressMode = 1;
        courseApi = new ApiClient().createService();

        /**
         * 语音识别模块
         */
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this, new ComponentName(this, VoiceRecognitionService.class));
        mSpeechRecognizer.setRecognitionListener(this);

        // The same directory that the AppPaths helpers address relative to ROOT_PATH as
        // PLAN_DIR/RESOURCE_DIR.
        cachePath = AppPaths.ROOT_PATH + File.separator + AppPaths.PLAN_DIR + "/" + AppPaths.RESOURCE_DIR + "/";

        Date date = new Date();//取时间
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        today = dateFormat.format(date);

        initView();

        loadData();
    }

    /**
     * Wires the back, reload, explanation, original-sound and start views to onClick and sets up a
     * single-column vertical grid for the word rows; the item click listener does nothing.
     */
    private void initView() {
        findViewById(R.id.relyout_return).setOnClickListener(this);

        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
        reloadLayout = (RelativeLayout) findViewById(R.id.relyout_reloaddata);
        progressBar = (ProgressBar) findViewById(R.id.probar);
        findViewById(R.id.tv_reloaddata).setOnClickListener(this);


        startTV = (TextView) findViewById(R.id.tv_start);
        titleView = findViewById(R.id.title_name);
        titleView.setVisibility(View.VISIBLE);
        resultName = getString(R.string.s2a_name);
        titleView.setText(resultName);
        instructionLayout = findViewById(R.id.ll_shuoming);

        findViewById(R.id.tv_stateBtn).setOnClickListener(this);
        findViewById(R.id.tv_originalSound).setOnClickListener(this);

        startLayout = (RelativeLayout) findViewById(R.id.rely_start);
        startLayout.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        wordAdapter = new WordAdapter();
        recyclerView.setAdapter(wordAdapter);


        recyclerView.addOnItemTouchListener(new ItemClickHelper(context,
                new ItemClickHelper.ItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                    }
                }));

    }

    /**
     * 添加初始化参数
     */
    private void start() {
        // Starts one recognition session with the extras from addRecognizerExtras; every binding
        // of the highlighted row calls this, so each word gets its own session.
        Logger.log("点击了“开始”");

        Intent recognizerIntent = new Intent();
        addRecognizerExtras(recognizerIntent);
        mSpeechRecognizer.startListening(recognizerIntent);
    }

    private void stop() {
        // Ends the current listening session; the recognizer then reports its final hypotheses
        // through onResults.
        mSpeechRecognizer.stopListening();
        Logger.log("点击了“说完了”");
    }


    /**
     * 用户可以在这里设置语音识别引擎需要的参数，如民族方言，是否有VAD等
     */
    public void addRecognizerExtras(Intent recognizerIntent) {
        // Copies optional recognizer settings from the default shared preferences into the intent.
        // Each string setting is cut at its first comma and trimmed, so a stored value "a, b"
        // becomes "a"; for nlu, vad and prop an empty result is skipped.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        if (pref.contains("infile")) {
            String tmp = pref.getString("infile", "").replaceAll(",.*", "").trim();
            recognizerIntent.putExtra("infile", tmp);
        }

        if (pref.getBoolean("outfile", false)) {
            recognizerIntent.putExtra("outfile", "sdcard/outfile.pcm");
        }

        // The sample rate and recognition language are fixed here rather than read from
        // preferences.
        recognizerIntent.putExtra("sample", Integer.parseInt("16000"));


        recognizerIntent.putExtra("language", "en-GB");

        if (pref.contains("nlu")) {
            String tmp = pref.getString("nlu", "").replaceAll(",.*", "").trim();
            if (null != tmp && !"".equals(tmp)) {
                recognizerIntent.putExtra("nlu", tmp);
            }
        }

        if (pref.contains("vad")) {
            String tmp = pref.getString("vad", "").replaceAll(",.*", "").trim();
            if (null != tmp && !"".equals(tmp)) {
                recognizerIntent.putExtra("vad", tmp);
            }
        }

        String prop = null;
        if (pref.contains("prop")) {
            String tmp = pref.getString("prop", "").replaceAll(",.*", "").trim();
            if (null != tmp && !"".equals(tmp)) {
                prop = tmp;
                // A non-numeric prop value makes Integer.parseInt throw NumberFormatException out
                // of this method, and so out of start().
                recognizerIntent.putExtra("prop", Integer.parseInt(prop));
            }
        }


        // ----------------------开放语音识别引擎参数------------------

        recognizerIntent.putExtra("asr-base-file-path", "/sdcard/easr/s_1");
        // Offline engine file locations on external storage; these paths are fixed.
        recognizerIntent.putExtra("license-file-path", "/sdcard/easr/license-tmp-20150530.txt");

        // prop selects a language-model file only for the two values checked here; any other value
        // leaves lm-res-file-path unset.
        if (null != prop) {
            int propInt = Integer.parseInt(prop);
            if (propInt == 10060) {
                recognizerIntent.putExtra("lm-res-file-path", "/sdcard/easr/s_2_Navi");
            } else if (propInt == 20000) {
                recognizerIntent.putExtra("lm-res-file-path", "/sdcard/easr/s_2_InputMethod");
            }
        }
        recognizerIntent.putExtra("slot-data", buildSlotData());

    }

    /**
     * 演示动态设置自定义词参数
     */
    private String buildSlotData() {
        // Builds a fixed JSON object of five slot categories with two entries each; a
        // JSONException is swallowed, so the object is returned with whatever slots were added
        // before it.
        JSONObject json_slot_data = new JSONObject();
        JSONArray name = new JSONArray().put("王小明").put("赵小华");
        JSONArray song = new JSONArray().put("七里香").put("发如雪");
        JSONArray artist = new JSONArray().put("周杰伦").put("陈大伟");
        JSONArray app = new JSONArray().put("手机百度").put("百度地图");
        JSONArray usercommand = new JSONArray().put("关灯").put("开门");
        try {
            json_slot_data.put("name", name);
            json_slot_data.put("song", song);
            json_slot_data.put("artist", artist);
            json_slot_data.put("app", app);
            json_slot_data.put("usercommand", usercommand);
        } catch (JSONException e) {
        }
        return json_slot_data.toString();
    }

    /**
     * The extras of a result returned with RESULT_OK are fed to onResults as if they came from the
     * recognizer, so they replace recogResults; other results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            onResults(data.getExtras());
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {//用户开始讲话
    }

    /**
     * Toggles the activity-level progressBar field, not a row's bar, by input level: at 500 or
     * below it shows the start text and hides the bar, and above 500 it shows the bar and sets
     * rmsChanged.
     */
    @Override
    public void onRmsChanged(float rmsdB) {
        if (rmsdB <= 500) {
            startTV.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            rmsChanged = true;
            progressBar.setVisibility(View.VISIBLE);

        }

        Logger.log("rmsdB====" + rmsdB);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        // 说话结束
        finalWaitingTime = System.currentTimeMillis();
    }

    @Override
    public void onError(int error) {
    }

    /**
     * Stores the final hypothesis list in recogResults, where the next rebinding of the previous
     * row reads it for grading; the raw origin_result is only logged, pretty-printed when it
     * parses as JSON.
     */
    @Override
    public void onResults(Bundle results) {
        // 获取最终识别结果
        long cost_waiting_t = 0;
        // If no end of speech has been recorded yet, this subtracts -1, giving the current time
        // plus one.
        cost_waiting_t = System.currentTimeMillis() - finalWaitingTime;

        recogResults = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        Logger.log("识别成功：" + Arrays.toString(recogResults.toArray(new String[recogResults.size()])));

        String origin_result = results.getString("origin_result");

        try {
            Logger.log("origin_result=\n" + new JSONObject(origin_result).toString(4)); // 格式化输出json
        } catch (Exception e) {

            Logger.log("origin_result=[warning: bad json]\n" + origin_result);
        }

        // 等待时间文本只拼出，并未显示
        String humanRet;
        if (cost_waiting_t < 60000) {
            humanRet = "(waited " + cost_waiting_t + "ms)";
        }
    }

    /**
     * Interim hypotheses are only logged; the local variable here shadows the recogResults field,
     * which stays untouched.
     */
    @Override
    public void onPartialResults(Bundle partialResults) {//BEP之后，EOS之前的临时识别结果
        ArrayList recogResults = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (recogResults.size() > 0) {
            Logger.log("~临时识别结果：" + Arrays.toString(recogResults.toArray(new String[0])));

        }

    }

    @Override
    public void onEvent(int eventType, Bundle params) { }
    /**
     * Dispatches view clicks. The start and original-sound paths change runFlag, and the
     * explanation and original-sound screens are opened with request code 100, so their RESULT_OK
     * replies go through onActivityResult.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.rely_start:
                // CommonUtils.isRateLimited(1500) decides whether the tap is dropped; after an
                // accepted tap the start area is made unclickable, so this toggle sets runFlag
                // from its initial false to true.
                if (!CommonUtils.isRateLimited(1500)) {
                    runFlag = !runFlag;
                    isRestart = true;
                    showToast("开始");
                    startTV.setVisibility(View.VISIBLE);
                    startLayout.setClickable(false);
                    playWord(index);
                }

                break;

            case R.id.tv_reloaddata:
                loadingLayout.setVisibility(View.VISIBLE);
                reloadLayout.setVisibility(View.GONE);
                loadData();
                break;
            case R.id.relyout_return:
                onBackPressed();
                break;
            case R.id.tv_stateBtn:
                intent = new Intent(mContext, ExplainActivity.class);

                // Pauses the play loop: countdown and step runnables still queued call playWord,
                // which sees runFlag false and stops.
                runFlag = false;

                intent.putExtra("stage", StageType.SecondStageA.getName());
                startActivityForResult(intent, 100);
                break;
            case R.id.tv_originalSound:
                // Drops the pending countdown and step runnables before leaving; words is an
                // ArrayList, so the cast to Serializable holds and the current page's word list
                // travels with the intent.
                handler.removeCallbacksAndMessages(null);
                runFlag = false;

                intent = new Intent(mContext, OriginalActivityA.class);
                intent.putExtra("wordlist", (Serializable) words);
                startActivityForResult(intent, 100);
                break;
            default:
                break;
        }
    }


    /**
     * Advances the per-word loop in the two phases kept in playState. Phase 0 highlights the word
     * at index and rebinds that row and the one before it; the rebinding starts listening and a
     * countdown whose end calls back here. Phase 1 posts the step that raises the index field and
     * re-enters at phase 0. Trace for a 5-word page: indexes 0 to 4 each pass through phase 0 and
     * then phase 1; at index 5, phase 0 grades word 4, resets index to 0 and schedules nextPage
     * one second later.
     */
    private void playWord(final int index) {
        if (!runFlag) {
            handler.removeCallbacksAndMessages(null);
            stop();
        } else if (index <= words.size() && index >= 0) {
            switch (playState) {
                case 0:
                    playState = 1;

                    // The parameter index shadows the field inside this method; this.index is the
                    // field the loop advances.
                    if (wordAdapter != null) {
                        wordAdapter.setHighlight(index);
                        if (index >= 0) {
                            if (index > 0) {
                                wordAdapter.notifyItemChanged(index - 1);
                            }
                            wordAdapter.notifyItemChanged(index);
                        }
                    }

                    // End of page: playState is reset so that the first word of the next page
                    // starts in phase 0, and nextPage runs after 1000 ms.
                    if (index >= words.size()) {
                        this.index = 0;
                        playState = 0;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                nextPage();
                            }
                        }, 1000);
                    }
                    break;
                case 1:
                    // The increment happens on the field inside the posted runnable, so the next
                    // phase-0 call sees the new index.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playState = 0;
                            SecondStageActivitya.this.index++;
                            // An index beyond words.size() ends the loop here without scheduling
                            // anything.
                            if (SecondStageActivitya.this.index > words.size()) {
                                return;
                            }
                            playWord(SecondStageActivitya.this.index);
                        }
                    }, runnableDelay);

                    break;
                default:
                    break;
            }
        }

    }

    // 讲完后换页
    public void nextPage() {


        // Moves to the next page or, past the last page, leaves the drill. The last page is
        // groups.size() / 5 when the groups divide evenly and one more otherwise: with 10 groups
        // the drill ends when pageIndex reaches 3, with 12 groups when it reaches 4.
        pageIndex++;
        if (wordAdapter != null)
            wordAdapter.setHighlight(index);
        stop();
        Intent intent = new Intent();

        if (remainderCount == 0) {// 刚好整除
            if (pageIndex > groups.size() / 5) {

                // Pending countdown and step runnables are dropped before the screen is replaced.
                handler.removeCallbacksAndMessages(null);
                if (stages != null && stages.size() > 0) {
                    // The first remaining stage picks the next activity by name and is removed;
                    // the shortened list travels with the intent, so each later stage receives
                    // only the stages still to come.
                    String firstStage = stages.get(0);
                    stages.remove(0);
                    if (!"".equals(firstStage) && firstStage.equals(StageType.SecondStageB.getName())) {
                        intent.setClass(context, SecondStageActivityb.class);
                    } else if (!"".equals(firstStage) && firstStage.equals(StageType.ThridStageA.getName())) {
                        intent.setClass(context, ThirdStageActivityA.class);
                    } else if (!"".equals(firstStage) && firstStage.equals(StageType.ThridStageB.getName())) {
                        intent.setClass(context, ThirdStageActivityB.class);
                    }
                    intent.putStringArrayListExtra("stage", stages);

                } else {
                    // With no stages left, the drill ends on the evaluation result screen.
                    intent.setClass(context, EvaluationResultActivity.class);
                }

                // The score is written to preferences before the next activity is started.
                saveResult();

                intent.putExtra("course_id", courseid);
                intent.putExtra("plan_id", plan_id);

                startActivity(intent);
                finish();
            } else {
                // Another page follows: loadPage refills the word list, and playWord restarts at
                // index 0 in phase 0.
                loadPage(pageIndex);
                playWord(index);
            }
        } else {// 不能整除的情况
            if (pageIndex > groups.size() / 5 + 1) {
                handler.removeCallbacksAndMessages(null);
                if (stages != null && stages.size() > 0) {
                    String firstStage = stages.get(0);
                    stages.remove(0);
                    if (!"".equals(firstStage) && firstStage.equals(StageType.SecondStageB.getName())) {
                        intent.setClass(context, SecondStageActivityb.class);
                    } else if (!"".equals(firstStage) && firstStage.equals(StageType.ThridStageA.getName())) {
                        intent.setClass(context, ThirdStageActivityA.class);
                    } else if (!"".equals(firstStage) && firstStage.equals(StageType.ThridStageB.getName())) {
                        intent.setClass(context, ThirdStageActivityB.class);
                    }
                    intent.putStringArrayListExtra("stage", stages);

                } else {
                    intent.setClass(context, EvaluationResultActivity.class);
                }

                saveResult();

                intent.putExtra("course_id", courseid);
                intent.putExtra("plan_id", plan_id);
                startActivity(intent);
                finish();
            } else {
                loadPage(pageIndex);
                playWord(index);
            }
        }

    }

    /**
     * 加载数据，下载资源
     */
    private void loadData() {

        // Asks the server for today's s2a data of the course, then decides how to get the resource
        // archive. If spDataKey holds today's date and the archive file exists, it is unpacked
        // again; if there is no resource name but the resource directory exists, the cached files
        // are used; otherwise the archive is downloaded. Any stored date other than today first
        // deletes the whole resource directory. Each path ends by showing the first page or the
        // reload view.
        loadingLayout.setVisibility(View.VISIBLE);
        reloadLayout.setVisibility(View.GONE);

        Call<String> call = courseApi.checkInPlan(RequestBody.create(MultipartBody.FORM, courseid),
                RequestBody.create(MultipartBody.FORM, "s2a"), RequestBody
                        .create(MultipartBody.FORM, CommonUtils.getTodayDate()));

        call.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                if (context == null) return; // the screen was left
                // An empty or missing body counts as a load failure; parseGroups also sets
                // resourceName, which the file-name step below depends on.
                if (response.body() != null && !"".equals(response.body())) {
                    groups = parseGroups(response.body());
                    String fileName = "";
                    // The archive file name is the last path segment of resourceName, e.g.
                    // a/b/c.zip gives c.zip; with no resource name it stays empty.
                    if (!"".equals(resourceName)) {
                        String[] nameArr = resourceName.split("/");
                        fileName = nameArr[nameArr.length - 1];
                    }


                    // spDataKey is set to today only inside the download callback, after the saved
                    // archive has been unpacked.
                    if (PreferenceHelper.getString(context, spDataKey, "").equals(today)) {
                        path = cachePath;
                        file = new File(path);

                        fileNames = file.list(); //列出目录内文件名
                        if (AppPaths.exists(AppPaths.PLAN_DIR + "/" + AppPaths.RESOURCE_DIR + "/" + fileName)) {
                            AppPaths.unzip(cachePath + fileName, AppPaths.PLAN_DIR + "/" + AppPaths.RESOURCE_DIR);
                            if (groups != null && groups.size() > 0) {
                                loadingLayout.setVisibility(View.GONE);
                                reloadLayout.setVisibility(View.GONE);
                                // remainderCount must be set before the drill reaches nextPage,
                                // which uses it to find the last page.
                                remainderCount = groups.size() % 5;
                                loadPage(pageIndex);
                                instructionLayout.setVisibility(View.VISIBLE);
                            } else {
                                showLoadError();
                            }
                        } else if ("".equals(resourceName) && AppPaths.exists(AppPaths.PLAN_DIR + "/" + AppPaths.RESOURCE_DIR)) {
                            if (groups != null && groups.size() > 0) {
                                loadingLayout.setVisibility(View.GONE);
                                reloadLayout.setVisibility(View.GONE);
                                remainderCount = groups.size() % 5;
                                loadPage(pageIndex);
                                instructionLayout.setVisibility(View.VISIBLE);
                            } else {
                                showLoadError();
                            }
                        } else {
                            // Copied to a final local so the callbacks can use it.
                            final String finalFileName = fileName;
                            courseApi.downloadResource(resourceName).enqueue(new Callback<ResponseBody>() {

                                @Override
                                public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                                    // The body is handed to downloadFile, and the first page is
                                    // shown right after, without waiting for onSuccess; unpacking
                                    // and the date stamp happen in that callback.
                                    if (!"".equals(response.body()) && response.body() != null)
                                        AppPaths.downloadFile(response.body(), finalFileName, AppPaths.PLAN_DIR + "/" + AppPaths.RESOURCE_DIR, new FileCallback() {

                                            @Override
                                            public void onSuccess(Object file) {
                                                onFileSaved((File) file);
                                            }

                                            public void onFileSaved(File file) {
                                                if (context == null) return; // the screen was left
                                                AppPaths.unzip(file.getAbsolutePath(), AppPaths.PLAN_DIR + "/" + AppPaths.RESOURCE_DIR);

                                                PreferenceHelper.setString(context, spDataKey, today);
                                            }

                                            @Override
                                            public void onError(Throwable t) {

                                            }
                                        });
                                    if (groups != null && groups.size() > 0) {
                                        loadingLayout.setVisibility(View.GONE);
                                        reloadLayout.setVisibility(View.GONE);
                                        remainderCount = groups.size() % 5;
                                        loadPage(pageIndex);
                                        instructionLayout.setVisibility(View.VISIBLE);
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
                        // A stored date other than today, including the empty default, clears the
                        // resource directory before the fresh download.
                        AppPaths.deleteFolder(AppPaths.ROOT_PATH + "/" + AppPaths.PLAN_DIR + "/" + AppPaths.RESOURCE_DIR, true);
                        final String finalFileName = fileName;
                        courseApi.downloadResource(resourceName).enqueue(new Callback<ResponseBody>() {

                            @Override
                            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                                if (!"".equals(response.body()) && response.body() != null) {
                                    AppPaths.downloadFile(response.body(), finalFileName, AppPaths.PLAN_DIR + "/" + AppPaths.RESOURCE_DIR, new FileCallback() {

                                        @Override
                                        public void onSuccess(Object file) {
                                            onFileSaved((File) file);
                                        }

                                        public void onFileSaved(File file) {
                                            if (context == null) return; // the screen was left
                                            AppPaths
                                                    .unzip(file.getAbsolutePath(), AppPaths.PLAN_DIR + "/" + AppPaths.RESOURCE_DIR);

                                            PreferenceHelper
                                                    .setString(context, spDataKey, today);
                                        }

                                        @Override
                                        public void onError(Throwable t) {

                                        }

                                    });
                                }
                                if (groups != null && groups.size() > 0) {
                                    loadingLayout.setVisibility(View.GONE);
                                    reloadLayout.setVisibility(View.GONE);
                                    remainderCount = groups.size() % 5;
                                    loadPage(pageIndex);
                                    instructionLayout.setVisibility(View.VISIBLE);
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
                    showLoadError();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable throwable) {
                showLoadError();
            }
        });

    }

    /**
     * Fills the shared words list with the words of a 1-based page: a full page takes groups
     * (page-1)*5 through page*5-1, and the page just past the whole pages takes the rest. With 12
     * groups, page 1 is groups 0 to 4 and page 3 is groups 10 and 11; with 10 groups nextPage
     * never asks for page 3, where this range would be empty.
     */
    public void loadPage(int page) {
        words.clear();
        if (page == groups.size() / 5 + 1) {
            for (int i = (page - 1) * 5; i <= groups.size() - 1; i++) {
                // A group parsed before any group with a non-empty groupword has an empty list.
                for (int j = 0; j < groups.get(i).getWords().size(); j++) {
                    words.add(groups.get(i).getWords().get(j));
                }
            }
        } else {
            // A full page reads groups up to page*5-1, so the list must hold at least page*5
            // groups here.
            for (int i = (page - 1) * 5; i <= page * 5 - 1; i++) {
                for (int j = 0; j < groups.get(i).getWords().size(); j++) {
                    words.add(groups.get(i).getWords().get(j));
                }
            }
        }
        showWords(words);
    }

    /**
     * 显示数据到界面上
     */
    public void showWords(List<Word> words) {
        // Passing the list object the adapter already holds still triggers a full refresh, as long
        // as the list is non-empty.
        if (wordAdapter != null)
            wordAdapter.setWords(words);
    }

    /**
     * Hides the spinner and shows the reload view, whose tap calls loadData again; it does nothing
     * while either layout is still null.
     */
    public void showLoadError() {
        if (loadingLayout != null && reloadLayout != null) {
            loadingLayout.setVisibility(View.GONE);
            reloadLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Parses the check-in response into story groups and, as a side effect, stores the resource
     * path in resourceName. The list is empty when success is not the string "true" or when result
     * is missing or empty; a JSONException returns the groups parsed so far. On failure, an
     * errorcode of 400 opens the login-conflict dialog.
     */
    public List<StoryGroup> parseGroups(String jsonString) {
        List<StoryGroup> storyGroupList = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(jsonString);
            String success = obj.has("success") ? obj.getString("success") : "";
            if ("true".equals(success)) {

                String totalGroup = obj.has("totalgroup") ? obj.getString("totalgroup") : "";
                resourceName = obj.has("resource") ? obj.getString("resource") : "";
                JSONArray array = obj.has("result") ? obj.getJSONArray("result") : null;
                if (array != null && array.length() > 0) {
                    StoryGroup storyGroup = null;
                    JSONObject child = null;
                    // 没有 groupword 的组沿用上一组的单词列表 (the first group an empty one)
                    List<Word> wordList = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        storyGroup = new StoryGroup();
                        child = (JSONObject) array.get(i);

                        String groupid = child.has("groupid") ? child.getString("groupid") : "";
                        String bankid = child.has("bankid") ? child.getString("bankid") : "";
                        String img = child.has("image") ? child.getString("image") : "";
                        String storyAudioPath = child.has("audio") ? child.getString("audio") : "";

                        storyGroup.setGroupid(groupid);
                        storyGroup.setBankid(bankid);
                        storyGroup.setImg(img);
                        storyGroup.setStoryaudiopath(storyAudioPath);

                        JSONArray wordArray = child.has("groupword") ? child.getJSONArray("groupword") : null;
                        // Groups without groupword keep the previous wordList object, and loadPage
                        // copies the list of every group, so those words appear on the page once
                        // for each such group.
                        if (wordArray != null && wordArray.length() > 0) {
                            wordList = new ArrayList<>();
                            Word word = null;
                            JSONObject wordChild = null;
                            for (int j = 0; j < wordArray.length(); j++) {
                                wordChild = (JSONObject) wordArray.get(j);
                                word = new Word();
                                String id = wordChild.has("id") ? wordChild.getString("id") : "";
                                // audio_quick_time and audio_quick fill the word's total audio
                                // time and audio path.
                                String audioTime = wordChild.has("audio_quick_time") ? wordChild.getString("audio_quick_time") : "";
                                String audio_quick = wordChild.has("audio_quick") ? wordChild.getString("audio_quick") : "";
                                String pos = wordChild.has("pos") ? wordChild.getString("pos") : "";
                                String pronunciation = wordChild.has("pronunciation") ? wordChild.getString("pronunciation") : "";
                                String soundmark = wordChild.has("soundmark") ? wordChild.getString("soundmark") : "";
                                String syllable = wordChild.has("syllable") ? wordChild.getString("syllable") : "";
                                String translate = wordChild.has("translate") ? wordChild.getString("translate") : "";
                                String word1 = wordChild.has("word") ? wordChild.getString("word") : "";

                                word.setId(id);
                                word.setAudio_totalTime(audioTime);
                                word.setAudiopath(audio_quick);
                                word.setPos(pos);
                                word.setPronunciation(pronunciation);
                                word.setSoundmark(soundmark);
                                word.setSyllable(syllable);
                                word.setTranslate(translate);
                                word.setWord(word1);
                                wordList.add(word);
                            }
                        }
                        storyGroup.setWords(wordList);
                        storyGroupList.add(storyGroup);
                    }
                }
            } else {
                int code = 0;
                if (obj.has("errorcode")) {
                    code = obj.getInt("errorcode");
                }
                if (code == 400) {
                    showLoginConflictDialog(code);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return storyGroupList;

    }

    /**
     * Row adapter for the current page; highlightPosition is the row being listened to, and the
     * row just before it is the one graded on rebind. It starts at -1, so no row is highlighted or
     * graded until playWord sets it.
     */
    private class WordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private int highlightPosition = -1;
        private List<Word> words = new ArrayList<>();


        /**
         * Colours for the marked syllable segment (blue), the plain syllable text (gray) and a
         * missed word (orange).
         */
        private ForegroundColorSpan blueSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.color_48b6e7));
        private ForegroundColorSpan grayColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.color_6c6c6c));
        private ForegroundColorSpan orangeSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.color_fcb538));

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.secondstage_item_a, parent, false);
            return new WordViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ((WordViewHolder) holder).bindWord(position);
        }

        @Override
        public int getItemCount() {
            return words.size();
        }

        /**
         * A null or empty list is ignored and the previous one kept; otherwise the list object
         * itself is stored, so later clear() and add() calls on the activity's list change what
         * the adapter holds.
         */
        public void setWords(List<Word> words) {
            if (words != null && words.size() > 0) {
                this.words = words;
                notifyDataSetChanged();
            }
        }


        /**
         * Only records the position; the caller notifies the affected rows.
         */
        private void setHighlight(int position) {
            highlightPosition = position;
        }



        private class WordViewHolder extends RecyclerView.ViewHolder {

            private TextView wordView, soundmarkView, readView;
            private ImageView resultIcon;
            private ProgressBar progressBar;


            private View v_slipt;
            SpannableString spannableString;
            private RelativeLayout background;

            private WordViewHolder(View itemView) {
                super(itemView);
                background = (RelativeLayout) itemView.findViewById(R.id.rel_bg);
                wordView = (TextView) itemView.findViewById(R.id.word);
                soundmarkView = (TextView) itemView.findViewById(R.id.soundmark);
                readView = (TextView) itemView.findViewById(R.id.tv_read);
                resultIcon = (ImageView) itemView.findViewById(R.id.test_icon);
                v_slipt = itemView.findViewById(R.id.v_line);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);

            }

            /**
             * Binds one row in three steps: the divider and the marked-up syllable text; grading
             * of the previous word when this is the row before the highlight; and, for the
             * highlighted row itself, a fresh recognition session and countdown. Because grading
             * and listening happen during binding, any rebind of these rows repeats them.
             */
            private void bindWord(final int position) {
                if (words.size() > 0) {

                    // A divider follows every fifth row except the last: with 10 rows it shows
                    // under position 4 but not under 9.
                    if (position != 0 && (position + 1) % 5 == 0) {
                        v_slipt.setVisibility(View.VISIBLE);
                        if (position == words.size() - 1) {
                            v_slipt.setVisibility(View.GONE);
                        }
                    } else {
                        v_slipt.setVisibility(View.GONE);
                    }


                    soundmarkView.setText(words.get(position).getSoundmark());

                    String syllable = words.get(position).getSyllable();

                    // A '*' pair marks one segment in blue and an optional '~' pair a second one;
                    // both kinds of marker are removed from the shown text. For "ab*cd*ef",
                    // splitting on '*' gives ab, cd and ef; the text becomes "abcdef", and cd at 2
                    // to 4 turns blue.
                    spannableString = new SpannableString(syllable);
                    if (syllable.contains("*")) {
                        String[] strings = syllable.split("\\*");
                        syllable = syllable.replace("*", "");
                        String[] strings2 = new String[0];
                        if (syllable.contains("~")) {
                            strings2 = syllable.split("~");
                            syllable = syllable.replace("~", "");
                        }
                        spannableString = new SpannableString(syllable);
                        String string2 = strings[1];
                        int sontindex = syllable.indexOf(string2);
                        int startIndex = syllable.indexOf(string2);
                        int endIndex = startIndex + string2.length();
                        spannableString.setSpan(blueSpan, sontindex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // For "a*b*c~d~", the text without '*' is "abc~d~"; splitting on '~' gives
                        // abc and d, and d at 3 to 4 of "abcd" turns blue.
                        if (strings2.length > 1) {
                            String string3 = strings2[1];
                            int sontindex2 = syllable.indexOf(string3);
                            int startIndex2 = syllable.indexOf(string3);
                            int endIndex2 = startIndex2 + string3.length();
                            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_48b6e7)), sontindex2, endIndex2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                    } else {
                        // Without '*', the whole syllable text is gray.
                        spannableString.setSpan(grayColorSpan, 0, syllable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        wordView.setText(spannableString);
                    }

                    wordView.setText(spannableString);


                    // This is the row just finished, because highlightPosition has moved one past
                    // it.
                    if (highlightPosition - 1 == position) {
                        // word2 is the plain text shown on a miss; '~' is stripped only when the
                        // syllable also contains '*'.
                        String word2 = words.get(position).getSyllable();
                        if (word2.contains("*")) {
                            word2 = word2.replace("*", "");
                            if (word2.contains("~")) {
                                word2 = word2.replace("~", "");
                            }
                        }
                        if (recogResults != null && recogResults.size() > 0) {

                            // First pass: a hypothesis that, after cleaning, equals the
                            // lower-cased and trimmed word counts as right.
                            String testWord = words.get(position).getWord().toLowerCase().trim();
                            String syllable4 = words.get(position).getSyllable().toLowerCase().replace("*", "").replace("~", "");
                            // Lower-case syllable pieces separated by '·', used by the looser
                            // second pass.
                            String syllableReplaces[] = syllable4.split("·");
                            boolean isOk = false;
                            for (int i = 0; i < recogResults.size(); i++) {
                                String word1 = recogResults.get(i);
                                // Commas, periods and spaces are stripped and the case lowered before
                                // the exact match, so "Hello." and "hel lo" both match "hello".
                                word1 = word1.replaceAll(",", "").replaceAll("\\.", "").replaceAll(" ", "").toLowerCase();
                                word1 = word1.trim();
                                if (word1.trim().equals(testWord)) {
                                    Logger.log("ww识别成功：" + word1);
                                    rightWord++;
                                    isOk = true;

                                    resultIcon.setImageDrawable(getResources().getDrawable(R.drawable.review_good_icon));
                                    break;
                                }
                            }

                            if (!isOk) {
                                boolean isGood = false;

                                // Second pass: the whole hypothesis list is flattened into
                                // space-separated tokens, e.g. [Yellow, hello there] becomes
                                // yellow, an empty token, hello and there, and any token
                                // containing any syllable piece counts as general. For the word
                                // hello with syllable hel·lo, the token yellow contains lo and
                                // passes.
                                String testWordList = recogResults.toString();
                                testWordList = testWordList.toLowerCase().replace("[", "").replace("]", "");
                                testWordList = testWordList.replace(",", " ");
                                testWordList = testWordList.replace("，", " ");
                                String[] testWordListArr = testWordList.split(" ");
                                for (String str : syllableReplaces) { //遍历每一个发音
                                    for (String word1 : testWordListArr) {
                                        if (word1.contains(str)) {
                                            isGood = true;
                                            Logger.log("wang识别成功：" + word1);
                                        }
                                    }
                                }

                                if (isGood) {
                                    isOk = true;
                                    generalWord++;
                                    resultIcon.setImageDrawable(getResources().getDrawable(R.drawable.review_general_icon));
                                }

                                // Neither pass matched: the row gets the bad icon and the plain
                                // word in orange.
                                if (!isOk) {

                                    // 错误
                                    errorWord++;
                                    resultIcon.setImageDrawable(getResources().getDrawable(R.drawable.review_bad_icon));
                                    spannableString.removeSpan(blueSpan);
                                    spannableString.removeSpan(grayColorSpan);
                                    spannableString = new SpannableString(word2);
                                    spannableString.setSpan(orangeSpan, 0, word2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    wordView.setText(spannableString);
                                }
                            }

                        } else {
                            // No hypotheses at all counts as an error, with the same display as a
                            // miss.
                            errorWord++;
                            resultIcon.setImageDrawable(getResources().getDrawable(R.drawable.review_bad_icon));
                            spannableString.removeSpan(blueSpan);
                            spannableString.removeSpan(grayColorSpan);
                            spannableString = new SpannableString(word2);
                            spannableString.setSpan(orangeSpan, 0, word2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            wordView.setText(spannableString);
                        }

                        rmsChanged = false;
                        resultIcon.setVisibility(View.VISIBLE);
                    } else {
                        resultIcon.setVisibility(View.INVISIBLE);
                    }


                    // The highlighted row empties recogResults and then starts listening and a
                    // countdown from timeout to 0, so the next grading sees only this session's
                    // results.
                    if (highlightPosition == position) {
                        progressBar.setVisibility(View.VISIBLE);
                        readView.setVisibility(View.VISIBLE);

                        recogResults.clear();
                        start();
                        progressBar.setMax((int) timeout);
                        animateProgress((int) timeout);
                        background.setBackgroundColor(getResources().getColor(R.color.color_f4fcff));
                    } else {
                        background.setBackgroundColor(getResources().getColor(R.color.white));
                        readView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                }


            }

            /**
             * Counts the row's bar down by 10 every 10 ms, re-posting itself until it reaches 0,
             * then calls playWord with the activity's index field, which moves the loop to phase
             * 1. Removing the handler callbacks stops the countdown midway.
             */
            private void animateProgress(final int progress) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int remaining = progress - 10;
                        progressBar.setProgress(remaining);
                        if (remaining > 0) {
                            animateProgress(remaining);
                        } else {
                            playWord(index);
                        }
                    }
                }, 10);

            }
        }


    }

    /**
     * Stops the loop and the recognizer, and resets an index at the end-of-page value to 0.
     * playState is left as it was, so onResume continues with whichever phase was due.
     */
    @Override
    protected void onPause() {
        super.onPause();
        runFlag = false;
        if (index == words.size()) {
            index = 0;
        }

        stop();
    }

    /**
     * Restarts the loop at the saved index, but only after the start area has been tapped once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isRestart) {
            runFlag = true;
            playWord(index);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The recognizer is released and pending steps (e.g. the page change) dropped here.
        // Listener callbacks after this point are not expected.
        mSpeechRecognizer.destroy();
        handler.removeCallbacksAndMessages(null);
        // The load and download callbacks test context against null and return early once it is
        // cleared.
        context = null;
        courseApi = null;
    }


    //保存成绩
    private void saveResult() {

        // The total is taken as five words per group, e.g. 12 groups give 60, and ratio is
        // (rightWord + generalWord) / sumWord, so 40 right and 5 general give 0.75. With no groups
        // both are 0, and the double division yields NaN. The result is stored as
        // name#total#right#general#error#ratio under evaluationResultKey.
        sumWord = groups.size() * 5;


        double ratio = (double) (rightWord + generalWord) / sumWord;

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(resultName).append("#").append(sumWord).append("#").append(rightWord).append("#").append(generalWord).append("#").append(errorWord).append("#").append(ratio);

        PreferenceHelper.setString(context, evaluationResultKey, stringBuilder.toString());

        Logger.log("stringBuilder.toString()===" + stringBuilder.toString());
    }


}
