/*
 * Runs a read-aloud drill over a course's words, marking each word by whether the microphone heard
 * loud enough sound while it was highlighted. A checkInPlan request returns story groups, parsed
 * into StoryGroup and Word objects and split into pages of ten groups whose words fill a grid.
 * Tapping start drives runWordLoop, giving each word a 1200 ms listening window, while one
 * background thread reads an AudioRecord and raises the hasLoudSound flag. Three seconds after a
 * page's last word the next page loads; after the final page the tallies go to preferences and the
 * next queued stage or the result screen opens.
 */
package com.we.cjwords.recitewords.studythird;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.we.cjwords.ApiClient;
import com.we.cjwords.R;
import com.we.cjwords.ApiClient.ApiService;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.common.StageType;
import com.we.cjwords.common.adapter.WordGridAdapter;
import com.we.cjwords.common.bean.Sentence;
import com.we.cjwords.common.bean.StoryGroup;
import com.we.cjwords.common.bean.Word;
import com.we.cjwords.common.recyclerview.GridSpacingItemDecoration;
import com.we.cjwords.recitewords.EvaluationResultActivity;
import com.we.cjwords.recitewords.ExplainActivity;
import com.we.cjwords.recitewords.study.StudyActivity;
import com.we.cjwords.recitewords.studytwo.SecondStageActivitya;
import com.we.cjwords.recitewords.studytwo.SecondStageActivityb;
import com.we.cjwords.util.CommonUtils;
import com.we.cjwords.util.PreferenceHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdStageActivityA extends BaseActivity implements View.OnClickListener {

    private Context context;
    private RelativeLayout reloadLayout;
    private LinearLayout loadingLayout;
    private ApiService apiService;
    private List<StoryGroup> groupList = new ArrayList<>();
    private List<Word> wordList = new ArrayList<>();
    private WordGridAdapter wordAdapter;
    private RelativeLayout returnLayout;
    private RecyclerView wordRecyclerView;
    private ProgressBar progressBar;
    private TextView startText;
    private GridLayoutManager gridLayoutManager;
    /**
     * Position of the highlighted word on the current page; reaching wordList.size() marks the
     * page as finished.
     */
    private int wordIndex = 0;
    /**
     * 0 highlights a word and starts listening; 1 waits 1200 ms before recording the result and
     * moving on.
     */
    private int phase = 0;
    /**
     * 1-based page number; each page covers ten groups, the last one possibly fewer.
     */
    private int currentPage = 1;
    private boolean isStarted = false;
    private RelativeLayout startLayout;
    private Handler handler = new Handler();
    private int itemSpacing = 15;
    private String courseid = "";
    /**
     * Groups on a short last page, groupList.size() % 10; 0 means every page has ten, e.g. 23
     * groups give 3, so pages run 1 to 3.
     */
    private int remainderCount = 0;
    private int sampleRate = 44100;
    /**
     * Minimum recorder buffer in bytes for 44100 Hz 16-bit input; the same number sizes the
     * recorder and the short array each read fills.
     */
    private int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
    /**
     * Only used so the voice thread can wait up to 100 ms between reads.
     */
    private Object lock = new Object();
    /**
     * Keeps the voice thread's read loop going; clearing it lets the thread stop the recorder and
     * end.
     */
    private boolean recordingActive = true;
    /**
     * Set by the voice thread on any read of 65 dB or more, cleared on the UI thread as each word
     * starts, and read when the word's 1200 ms window ends.
     */
    private boolean hasLoudSound = false;
    private AudioRecord mAudioRecord;
    /** The one thread reading the recorder while a run goes on. */
    private Thread voiceThread;
    /**
     * One entry per word of the current page, 1 if loud sound was heard and 0 if not, stored at
     * the word's position.
     */
    private List<Integer> currentResults = new ArrayList<>();
    /**
     * Results of finished pages, appended by nextPage and tallied when the drill ends.
     */
    private List<Integer> allResults = new ArrayList<>();
    /**
     * Preferences key under which saveResultAndNavigate stores the summary string.
     */
    public static String evaluationResultKey = "evaluation_result_s3a";
    private TextView titleView;
    private LinearLayout instructionLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.third_stage3a_activity);
        context = this;
        // The course id is sent with the word request and forwarded to the next stage.
        courseid = getIntent().getStringExtra("course_id");
        initView();
        loadWordGroups();
    }

    private void initView() {
        returnLayout = (RelativeLayout) findViewById(R.id.relyout_return);
        returnLayout.setOnClickListener(this);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
        reloadLayout = (RelativeLayout) findViewById(R.id.relyout_reloaddata);
        findViewById(R.id.tv_reloaddata).setOnClickListener(this);
        startLayout = (RelativeLayout) findViewById(R.id.rely_start);
        startLayout.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_name);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.s3a_name));
        instructionLayout = (LinearLayout) findViewById(R.id.ll_shuoming);
        findViewById(R.id.tv_stateBtn).setOnClickListener(this);
        findViewById(R.id.tv_originalSound).setOnClickListener(this);
        startText = (TextView) findViewById(R.id.tv_start);
        progressBar = (ProgressBar) findViewById(R.id.probar);
        wordRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        gridLayoutManager = new GridLayoutManager(context, 4);
        // The first item spans two columns.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 ? 2 : 1;
            }
        });
        wordRecyclerView.setLayoutManager(gridLayoutManager);
        wordRecyclerView.setNestedScrollingEnabled(false);
        wordRecyclerView.addItemDecoration(new GridSpacingItemDecoration(itemSpacing));
        wordAdapter = new WordGridAdapter(context);
        wordRecyclerView.setAdapter(wordAdapter);
        // One recorder, made here, serves every voice thread this activity starts.
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT,bufferSize);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.relyout_return:
                this.finish();
                break;
            case R.id.rely_start:
                // The start button toggles: a second tap stops recording and the loop, and the
                // loop resumes from the saved wordIndex, listening to that word again.
                isStarted = !isStarted;
                if (isStarted) {
                    startText.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    recordingActive = true;
                    // Phase is reset only on start; a stop leaves it as it was, but runWordLoop
                    // returns before reading it.
                    phase = 0;
                } else {
                    progressBar.setVisibility(View.GONE);
                    startText.setVisibility(View.GONE);
                    recordingActive = false;
                }
                // With isStarted false this call only removes pending handler posts, which ends
                // the loop.
                runWordLoop(wordIndex);
                break;
            case R.id.tv_reloaddata:
                loadingLayout.setVisibility(View.VISIBLE);
                reloadLayout.setVisibility(View.GONE);
                loadWordGroups();
                break;

            case R.id.tv_stateBtn:
                Intent explainIntent = new Intent(context,ExplainActivity.class);
                explainIntent.putExtra("stage", StageType.ThridStageA.getName());
                startActivity(explainIntent);
                // Calling onPause here stops the run at once, before the new screen covers this
                // one.
                onPause();
                break;

            case R.id.tv_originalSound:
                Intent originalSoundIntent = new Intent(context,OriginalSoundThirdAActivity.class);
                // The original-sound screen receives the current page's words and its page number.
                originalSoundIntent.putExtra("contentdata", (Serializable) wordList);
                originalSoundIntent.putExtra("currentparty",currentPage);
                startActivity(originalSoundIntent);
                // Stops the run as the explanation button does.
                onPause();
                break;
        }
    }

    /**
     * Advances the drill one step on the main thread; each word gets a phase 0 call, which
     * recurses into phase 1 to post a 1200 ms callback that stores the result and calls back with
     * the next index. Example: a 4-word page runs indexes 0 to 3, then index 4 equals the size and
     * triggers the page change.
     */
    private void runWordLoop(int index) {
        if (!isStarted) {
            // If not started, remove all pending callbacks.
            handler.removeCallbacksAndMessages(null);
            return;
        }

        // index == wordList.size() passes on purpose: that call ends the page.
        if (index > wordList.size() || index < 0) {
            return;
        }

        switch (phase) {
            case 0:
                if (wordAdapter != null){
                    wordAdapter.setPosition(wordIndex);
                    wordAdapter.setNumber(currentPage);
                    wordAdapter.notifyDataSetChanged();
                    // Cleared before the new listening window, so only sound heard during this
                    // word counts.
                    hasLoudSound = false;
                    startVoiceDetection();
                }

                // After setting the phase to 1, call runWordLoop again with the
                // current index. This will trigger the next phase of the loop.
                phase = 1;
                runWordLoop(wordIndex);

                // If the index is greater than or equal to the words length, reset the index and phase
                // and move on to the next page after a delay.
                if(index >= this.wordList.size()){
                    wordIndex = 0;
                    phase = 0;
                    // This also cancels the 1200 ms callback the phase 1 call just posted, so no
                    // result is stored for the index past the last word.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable(){

                        @Override
                        public void run() {
                            nextPage();
                        }
                    },3000);
                }
                break;
            case 1:
                // Delay the next phase execution for 1200 milliseconds.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        phase = 0;
                        wordIndex++;

                        // At wordIndex == size the last word's result is still stored and the next
                        // call ends the page; beyond that nothing runs.
                        if (wordIndex <= wordList.size()) {
                            // wordIndex has already been increased, so the result is stored at the
                            // index of the word just finished, e.g. wordIndex 3 stores slot 2. A
                            // page run again from word 0 drops the results of its earlier run.
                            int currentIndex = wordIndex >= 1 ? wordIndex - 1 : 0;
                            currentResults.subList(currentIndex, currentResults.size()).clear();
                            currentResults.add(currentIndex,hasLoudSound? 1 : 0);
                            wordAdapter.setResults(currentResults);
                            runWordLoop(wordIndex);
                        }
                    }
                }, 1200);
                break;
        }
    }

    /**
     * Moves the current page's results into allResults and advances the page. The last page is
     * groupList.size() / 10, plus one when remainderCount is nonzero; e.g. 23 groups end after
     * page 3, 20 groups after page 2. Past it the drill ends; otherwise the next page loads and
     * the loop restarts from wordIndex, which runWordLoop already reset to 0.
     */
    public void nextPage(){
        allResults.addAll(currentResults);
        currentResults.clear();
        currentPage ++;

        if (remainderCount == 0) {
            if (currentPage > groupList.size() / 10) {
                saveResultAndNavigate();
                handler.removeCallbacksAndMessages(null);
            } else {
                loadPageWords(currentPage);
                runWordLoop(wordIndex);
            }
        } else {
            if (currentPage > groupList.size() / 10 + 1) {
                saveResultAndNavigate();
                handler.removeCallbacksAndMessages(null);
            } else {
                loadPageWords(currentPage);
                runWordLoop(wordIndex);
            }
        }
    }

    /**
     * Builds the summary from allResults, counting 1 as right and 0 as wrong. totalcount
     * multiplies the last page's word count by the pages done, e.g. 12 words and currentPage 4
     * give 36. With totalcount 0 the ratio comes out NaN or Infinity.
     */
    private void saveResultAndNavigate() {
        int totalcount = wordList.size() * (currentPage - 1);
        int rightcount = 0 , wrongcount = 0;

        for (Integer code :
                allResults) {
            if(code == 0){
                wrongcount ++;
            }else if(code == 1){
                rightcount ++;
            }
        }
        // Stored as name#total#right#wrong#0#ratio.
        StringBuffer result = new StringBuffer();
        result.append(context.getResources().getString(R.string.s3a_name))
                .append("#")
                .append(totalcount)
                .append("#")
                .append(rightcount)
                .append("#")
                .append(wrongcount)
                .append("#")
                .append("0")
                .append("#")
                .append(rightcount / (double) totalcount);
        PreferenceHelper.setString(context,evaluationResultKey,result.toString());
        Intent intent = new Intent();
        // The stage extra is a queue of stages still to run: its head picks the next activity and
        // the rest travels on with it.
        ArrayList<String> stageList = getIntent().getStringArrayListExtra("stage");
        if(null != stageList && stageList.size() > 0){
            String stage = stageList.get(0);
            if(TextUtils.equals(stage,StageType.Study.getName())){
                intent.setClass(mContext, StudyActivity.class);
            }else if(TextUtils.equals(stage,StageType.SecondStageA.getName())){
                intent.setClass(mContext, SecondStageActivitya.class);
            }else if(TextUtils.equals(stage,StageType.SecondStageB.getName())){
                intent.setClass(mContext, SecondStageActivityb.class);
            }else if(TextUtils.equals(stage,StageType.ThridStageA.getName())){
                intent.setClass(mContext, ThirdStageActivityA.class);
            }else if(TextUtils.equals(stage,StageType.ThridStageB.getName())){
                intent.setClass(mContext, ThirdStageActivityB.class);
            }
            // course_id and plan_id are copied only when present.
            if(getIntent().getStringExtra("course_id") != null){
                intent.putExtra("course_id",getIntent().getStringExtra("course_id"));
            }
            if (getIntent().getStringExtra("plan_id") != null) {
                intent.putExtra("plan_id",getIntent().getStringExtra("plan_id"));
            }
            stageList.remove(0);
            intent.putStringArrayListExtra("stage",stageList);
            // A head that matches no known stage leaves no component, so nothing starts and this
            // screen stays open.
            if(intent.getComponent() != null){
                startActivity(intent);
                finish();
            }
        }else{
            // With no stages left, the drill ends on the evaluation result screen.
            intent.setClass(mContext, EvaluationResultActivity.class);
            intent.putExtra("plan_id",getIntent().getStringExtra("plan_id"));
            startActivity(intent);
            finish();
        }
    }

    /**
     * Requests the groups for this course and stage, showing the loading view meanwhile; success
     * fills groupList and the first page, while an empty body, an empty parse result or a network
     * failure shows the reload view. The reload button calls this again.
     */
    private void loadWordGroups() {
        loadingLayout.setVisibility(View.VISIBLE);
        reloadLayout.setVisibility(View.GONE);
        ApiClient apiClient = new ApiClient();
        apiService = apiClient.createService();
        // Form parts: course id, the stage code s3a and today's date.
        Call<String> call = apiService.checkInPlan(RequestBody.create(MultipartBody.FORM, courseid), RequestBody.create(MultipartBody.FORM, "s3a"), RequestBody.create(MultipartBody.FORM,
                CommonUtils.getTodayDate()));
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.body() != null && !"".equals(response.body())) {
                    groupList = parseGroupsJson(response.body());
                    if (groupList!= null && groupList.size() > 0) {
                        loadingLayout.setVisibility(View.GONE);
                        reloadLayout.setVisibility(View.GONE);
                        instructionLayout.setVisibility(View.VISIBLE);
                        // Must be set before any paging, since nextPage uses it to find the last
                        // page.
                        remainderCount = groupList.size() % 10;
                        loadPageWords(currentPage);
                    } else {
                        showLoadFailed();
                    }
                } else {
                    showLoadFailed();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showLoadFailed();
            }
        });
    }

    /**
     * Flattens the words of a page's groups into wordList, in group order. The page numbered
     * groupList.size() / 10 + 1 is the short last page and takes groups up to the end, e.g. 7
     * groups make page 1 take groups 0 to 6; other pages take groups (page-1)*10 to page*10-1.
     */
    public void loadPageWords(int page){
        // wordList is cleared and refilled in place rather than replaced.
        wordList.clear();
        if (page == groupList.size()/ 10 + 1) {
            for (int i = (page-1)*10; i <= groupList.size() - 1; i++) {
                for (int j = 0 ; j < (groupList.get(i).getWords()).size() ; j++){
                    wordList.add((groupList.get(i).getWords()).get(j));
                }
            }
        }else{
            for (int i = (page-1)*10; i <= page * 10 - 1; i++) {
                for (int j = 0 ; j < (groupList.get(i).getWords()).size() ; j++){
                    wordList.add((groupList.get(i).getWords()).get(j));
                }
            }
        }
        updateAdapterWords(wordList);
    }

    public void updateAdapterWords(List<Word> words) {
        if (wordAdapter != null) {
            wordAdapter.setWords(words);
        }
    }

    /**
     * Swaps the loading view for the reload view; returns early if the views are not yet bound.
     */
    public void showLoadFailed() {
        if (loadingLayout == null || reloadLayout == null) {
            return;
        }
        loadingLayout.setVisibility(View.GONE);
        reloadLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Turns the response into groups only when success is the string true and result is a nonempty
     * array; otherwise the list is empty. Missing string fields become empty strings, and each
     * word takes its audio path and duration from audio_quick and audio_quick_time. A
     * JSONException ends parsing and returns the groups built before it.
     */
    public List<StoryGroup> parseGroupsJson(String jsonData) {
        List<StoryGroup> groups = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            String success = jsonObject.has("success") ? jsonObject.getString("success") : "";
            if ("true".equals(success)) {
                String totalgroup = jsonObject.has("totalgroup") ? jsonObject.getString("totalgroup") : "";
                JSONArray jsonArray = jsonObject.has("result") ? jsonObject.getJSONArray("result") : null;
                if (null != jsonArray && jsonArray.length() > 0) {
                    // Shared across groups: a group whose groupword is missing or empty gets the
                    // previous group's list, or an empty one for the first.
                    List<Word> wordList = new ArrayList<>();
                    JSONArray groupwordArray = null;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        StoryGroup group = new StoryGroup();
                        JSONObject groupObj = (JSONObject) jsonArray.get(i);
                        group.setGroupid(groupObj.has("groupid") ? groupObj.getString("groupid") : "");
                        group.setBankid(groupObj.has("bankid") ? groupObj.getString("bankid") : "");
                        group.setImg(groupObj.has("image") ? groupObj.getString("image") : "");
                        group.setStoryaudiopath(groupObj.has("audio") ? groupObj.getString("audio") : "");
                        groupwordArray = groupObj.has("groupword") ? groupObj.getJSONArray("groupword") : null;
                        if (null != groupwordArray && groupwordArray.length() > 0) {
                            wordList = new ArrayList<>();
                            for (int j = 0; j < groupwordArray.length(); j++) {
                                JSONObject wordObj = (JSONObject) groupwordArray.get(j);
                                Word word = new Word();
                                word.setId(wordObj.has("id") ? wordObj.getString("id") : "");
                                word.setAudiopath(wordObj.has("audio_quick") ? wordObj.getString("audio_quick") : "");
                                word.setAudio_totalTime(wordObj.has("audio_quick_time") ? wordObj.getString("audio_quick_time") : "");
                                word.setPos(wordObj.has("pos") ? wordObj.getString("pos") : "");
                                word.setPronunciation(wordObj.has("pronunciation") ? wordObj.getString("pronunciation") : "");
                                word.setSoundmark(wordObj.has("soundmark") ? wordObj.getString("soundmark") : "");
                                word.setSyllable(wordObj.has("syllable") ? wordObj.getString("syllable") : "");
                                word.setTranslate(wordObj.has("translate") ? wordObj.getString("translate") : "");
                                word.setWord(wordObj.has("word") ? wordObj.getString("word") : "");
                                JSONArray sentencesArray = wordObj.has("sentences") ? wordObj.getJSONArray("sentences") : null;
                                if (null != sentencesArray && sentencesArray.length() > 0) {
                                    List<Sentence> sentencesList = new ArrayList<>();
                                    for (int k = 0; k < sentencesArray.length(); k++) {
                                        Sentence sentence = new Sentence();
                                        JSONObject sentenceObj = (JSONObject) sentencesArray.get(k);
                                        sentence.setSentence(sentenceObj.has("sentence") ? sentenceObj.getString("sentence") : "");
                                        sentence.setTranslate(sentenceObj.has("translate") ? sentenceObj.getString("translate") : "");
                                        sentencesList.add(sentence);
                                    }
                                    word.setSentences(sentencesList);
                                }
                                wordList.add(word);
                            }
                        }
                        group.setWords(wordList);
                        groups.add(group);
                    }
                }
            } else {
                // An errorcode of 400 opens the login conflict dialog; other codes just yield an
                // empty list, which the caller shows as a failed load.
                int errorcode = jsonObject.has("errorcode") ? jsonObject.getInt("errorcode") : 0;
                if(errorcode == 400) showLoginConflictDialog(errorcode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return groups;
    }

    /**
     * Stops the drill: the flags end the loop and the voice thread, and pending posts are removed.
     * A finished page's wordIndex goes back to 0 so the next start begins at the first word;
     * otherwise the next start resumes at the saved word.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isStarted = false;
        recordingActive = false;
        progressBar.setVisibility(View.GONE);
        startText.setVisibility(View.GONE);
        handler.removeCallbacksAndMessages(null);
        if(wordIndex == wordList.size()){
            wordIndex = 0;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Starts the thread that samples the microphone about every 100 ms while recordingActive is
     * true, turning each read into a decibel level. It updates the start prompt on the UI thread
     * and sets hasLoudSound at 65 dB or more. A stop followed by a start before the old thread
     * sees recordingActive false keeps that thread running.
     */
    public void startVoiceDetection() {
        // Words after the first go on with the thread already listening.
        if (voiceThread != null && voiceThread.isAlive()) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mAudioRecord.startRecording();
                short[] buffer = new short[bufferSize];
                while (recordingActive) {
                    int bufferReadResult = mAudioRecord.read(buffer,0,bufferSize);
                    long v = 0;
                    // Sums squares over the whole array, while the mean below divides by the count
                    // the read returned.
                    for (int i = 0; i < buffer.length; i++) {
                        v += buffer[i] * buffer[i];
                    }
                    // Volume in decibels from the mean square of the samples.
                    double mean = v / (double) bufferReadResult;
                    double volume = 10 * Math.log10(mean);
                    // 10 dB means a mean square of 10, about 3 in sample amplitude; silence gives
                    // log10(0), negative infinity, which also lands here.
                    if(volume <= 10){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // These UI updates apply only when the run is stopped but
                                // recordingActive is still true.
                                if (!isStarted && recordingActive) {
                                    startText.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                    showToast("请大声朗读");
                                }
                            }
                        });
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isStarted && recordingActive) {
                                    startText.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                    // 65 dB needs a mean square of about 3,162,000, an RMS amplitude near 1,780 of
                    // 32,767; the cast turns negative infinity into Integer.MIN_VALUE, which never
                    // counts.
                    if(((int) volume) >=65){
                        hasLoudSound = true;
                    }
                    synchronized (lock) {
                        try {
                            lock.wait(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The recorder stops only after the loop exits, on this same thread.
                mAudioRecord.stop();
            }
        });
        voiceThread = thread;
        thread.start();
    }

    @Override
    protected void onDestroy() {
        // Pending handler posts were already removed by onPause, which runs before this.
        super.onDestroy();
        this.context = null;
        this.apiService = null;
    }

}
