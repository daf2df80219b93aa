/*
 * Shows a course's word groups five per page in a one-column list and plays the page's word audio
 * one word after another, highlighting each row in turn. The directory number in key picks which
 * server directory is fetched. loadPageData requests its groups, unzips a local or downloaded
 * archive into the directory's audio folder when that folder looks incomplete, and then calls
 * showPage, which flattens the page's groups into the adapter's word list. prevPage and nextPage
 * move within a directory and cross into the neighbouring one; showLoadError rolls the position
 * back if that fetch fails. playSequence drives playback through a Handler in two phases using the
 * shared fields wordIndex, phase and words, and every page change clears the Handler queue before
 * moving. onPause stores the position as a course#key#page#word string that loadState reads back
 * on resume.
 */
package com.we.cjwords.freemode;

import okhttp3.ResponseBody;

import android.content.Context;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;

import com.we.cjwords.ApiClient;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.base.FileCallback;
import com.we.cjwords.common.bean.StoryGroup;
import com.we.cjwords.common.bean.Word;
import com.we.cjwords.common.recyclerview.ItemClickHelper;
import com.we.cjwords.util.AppPaths;
import com.we.cjwords.util.CommonUtils;
import com.we.cjwords.util.PreferenceHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the s2a word list; it is its own View.OnClickListener, so one onClick handles the
 * return, reload, paging, directory and horn buttons.
 */
public class SmallCyclesActivityA extends BaseActivity implements View.OnClickListener {
    /**
     * Root of the course's unpacked resources, built in onCreate as
     * ROOT_PATH/courseid/RESOURCE_DIR/; each directory's audio sits in a subfolder named by its
     * number, so directory 3 uses basePath + 3.
     */
    private String basePath = "";
    /**
     * Single player reused across words; playAudio and releasePlayer stop and release it before it
     * is replaced or dropped.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Number of the directory shown, 1-based; loadState takes it from the KEY extra, paging moves
     * it between 1 and maxKey, and onPause writes it back into the intent.
     */
    private int key = -1;
    /**
     * Directory number read from the saved history; loadState compares it and savedCourseId with
     * the current ones to decide whether the saved page and word still apply.
     */
    private int savedKey = -1;
    /**
     * Highest directory number, from the menunum extra, and nextPage stops there; it stays -1 when
     * the extra is missing.
     */
    private int maxKey = -1;

    /**
     * onPause overwrites this extra so that a resume reopens the directory last shown.
     */
    public static String KEY = "key";//指定跳转到哪一页
    private String courseid = "";
    private String savedCourseId = "";
    private String courseName = "";
    /**
     * Groups of the directory being loaded or shown, replaced on each reply by parseGroups;
     * showPage slices it in runs of five.
     */
    private List<StoryGroup> groups = new ArrayList<StoryGroup>();
    /**
     * Groups behind the page on screen, set by showPage, so that showLoadError can put groups back
     * after a failed fetch of another directory.
     */
    private List<StoryGroup> shownGroups = new ArrayList<StoryGroup>();
    /**
     * Words of the page on screen, flattened from its groups; after the first page this same list
     * object is held by the adapter, and showPage clears and refills it.
     */
    private List<Word> words = new ArrayList<Word>();
    /**
     * Position of the word being played within words; the Handler runnables read and advance this
     * field, and onPause saves it.
     */
    private int wordIndex = 0;
    /**
     * Page within the current directory, 1-based; each page holds five groups.
     */
    private int pageIndex = 1;
    /**
     * Page number across the whole course shown in the indicator; each page turn moves it by one,
     * and a load recomputes it as (key - 1) * groupPageCount + pageIndex.
     */
    private int currentPage = 1;
    /**
     * groups.size() % 5, set on each successful load; nextPage uses it to tell whether the
     * directory ends on a partial page.
     */
    private int remainder = 0;
    /**
     * Read from s2a_page_num by parseGroups and used only to compute currentPage on load.
     */
    private int groupPageCount = 0; // 每个目录的页数
    /**
     * Main-thread Handler that queues the playback steps; removeCallbacksAndMessages(null) cancels
     * every pending step.
     */
    private Handler handler = new Handler();
    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private WordAdapter adapter;
    /**
     * Whether playback runs; the horn toggles it, page turns and onPause clear it, and a call to
     * playSequence while it is false only empties the queue.
     */
    private boolean playing = false;
    private Context context;
    private TextView directoryButton;
    private TextView firstPageView;
    private LinearLayout loadingView;
    private RelativeLayout reloadView;
    private RelativeLayout hornView;
    private TextView titleView;

    private RelativeLayout lastButton;
    private RelativeLayout nextButton;
    private TextView pageIndicator;
    private ApiClient.ApiService dataService;

    /**
     * Playback step: 0 highlights and plays the current word, 1 waits pauseDelay before moving to
     * the next word.
     */
    private int phase = 0;
    /**
     * Delay in ms from a word's audio start to the wait phase; at 0 the wait phase begins on the
     * next Handler turn.
     */
    private int startDelay = 0;
    /**
     * Wait in ms before the next word, 1000 to begin with; the player's prepared listener replaces
     * it with the clip's duration.
     */
    private int pauseDelay = 1000;
    /**
     * Page total for the indicator, from the s2a field of the reply.
     */
    private int totalPages;

    /**
     * Raw history string in the form course#key#page#word, e.g. c7#3#2#4.
     */
    private String savedState = "";
    /**
     * Preference key of the history string written in onPause and read in loadState.
     */
    public static String historyKey = "history2a";
    /**
     * Intent extra that holds the highest directory number.
     */
    public static String menuNumKey = "menunum";
    /**
     * Server path of the directory's audio archive, from the recourse field; its last segment is
     * the archive's file name, and an empty value means the reply named none.
     */
    private String resourcePath = "";
    /**
     * Intent extra that holds the course id used in requests and folder paths.
     */
    public static String courseIdKey = "course_id";

    private String audioName = "";
    /**
     * Folder of the loaded directory's audio, basePath + directory number; each load sets it and
     * showLoadError restores it.
     */
    private String path = "";
    private File file;
    /**
     * Makes only the first horn tap list the audio folder; later taps use the listing that loads
     * keep current.
     */
    private boolean firstClick = true;
    /**
     * Names in the audio folder; playSequence plays a word only when its file name appears here.
     * File.list() leaves it null when the folder does not exist.
     */
    private String[] fileNames;


    /**
     * Reads the course id, name and directory count from the intent and builds basePath; the page
     * itself is fetched in onResume, which runs after this.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smallcycles_activity_a);
        context = this;
        dataService = new ApiClient().createService();
        maxKey = getIntent().getIntExtra(menuNumKey, -1);
        courseid = getIntent().getStringExtra(courseIdKey);
        courseName = getIntent().getStringExtra("course_name");
        basePath = AppPaths.ROOT_PATH + File.separator + courseid + "/" + AppPaths.RESOURCE_DIR + "/";


        initView();
    }

    /**
     * Picks the directory and restores the saved page and word. The history is split on #, so
     * c7#3#2#4 gives course c7, directory 3, page 2 and word 4. These are kept only when both the
     * course and the directory match the ones being opened; otherwise the view starts at page 1,
     * word 0.
     */
    private void loadState() {
        key = getIntent().getIntExtra(KEY, -1);
        savedState = PreferenceHelper.getString(context, historyKey, "");
        //前一次历史播放记录页码
        if (!"".equals(savedState) && savedState.contains("#")) {
            savedCourseId = savedState.split("#")[0];
            savedKey = Integer.valueOf(savedState.split("#")[1]);
            pageIndex = Integer.valueOf(savedState.split("#")[2]);
            wordIndex = Integer.valueOf(savedState.split("#")[3]);
        }

        if (key != savedKey || !courseid.equals(savedCourseId)) {
            wordIndex = 0;
            pageIndex = 1;
        }
    }

    /**
     * Stores the new intent so that the following onResume reads its KEY extra in loadState
     * instead of the old one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // State is loaded before the fetch because mode 2 keeps pageIndex as loadState left it.
        loadState();
        loadPageData(key, 2);
    }


    /**
     * Binds the views and click targets; the list uses a one-column GridLayoutManager, and
     * showPage fills its adapter later.
     */
    private void initView() {
        firstPageView = (TextView) findViewById(R.id.tv_first_page);
        firstPageView.setVisibility(View.VISIBLE);

        findViewById(R.id.relyout_return).setOnClickListener(this);
        loadingView = (LinearLayout) findViewById(R.id.ll_loading);

        reloadView = (RelativeLayout) findViewById(R.id.relyout_reloaddata);
        hornView = (RelativeLayout) findViewById(R.id.rel_horn);
        findViewById(R.id.tv_reloaddata).setOnClickListener(this);
        pageIndicator = (TextView) findViewById(R.id.pageBtn);

        titleView = (TextView) findViewById(R.id.title_name);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.s2a_name));

        hornView.setOnClickListener(this);

        lastButton = (RelativeLayout) findViewById(R.id.lastBtn);
        nextButton = (RelativeLayout) findViewById(R.id.nextBtn);
        lastButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        directoryButton = (TextView) findViewById(R.id.directoryBtn);
        directoryButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        layoutManager = new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);

        adapter = new WordAdapter();
        recyclerView.setAdapter(adapter);

        // The touch helper is attached with an empty click callback, so tapping a row does nothing
        // here.
        recyclerView.addOnItemTouchListener(new ItemClickHelper(context, new ItemClickHelper.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }
        }));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lastBtn:
                prevPage();
                break;
            case R.id.nextBtn:
                nextPage();
                break;
            case R.id.tv_reloaddata:
                loadingView.setVisibility(View.VISIBLE);
                reloadView.setVisibility(View.GONE);
                // Retry repeats the load for the same directory as an initial one, in mode 2.
                loadPageData(key, 2);
                break;
            case R.id.directoryBtn:
                // Stores the zero-based index of this directory for DirectoryActivity, e.g. s2a#2
                // for directory 3; this screen then closes so that the directory screen replaces
                // it.
                PreferenceHelper.setString(context, DirectoryActivity.currItemKey, "s2a#" + (key - 1));
                Intent intent = new Intent(context, DirectoryActivity.class);
                intent.putExtra("course_id", courseid);
                intent.putExtra("course_name", courseName);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.act_enter_up_in, R.anim.act_exit_down_out);
                break;
            case R.id.relyout_return:
                finish();
                break;
            case R.id.rel_horn:
                // Only the first tap lists the folder named by path; later taps use the listing
                // that loads and unzips keep current.
                if (firstClick) {
                    file = new File(this.path);
                    fileNames = file.list();
                }
                // When CommonUtils.isRateLimited(1500) returns true, the tap changes nothing,
                // though firstClick is still cleared.
                if (!CommonUtils.isRateLimited(1500)) {
                    playing = !playing;
                    if (playing) {
                        showToast("开始");
                    } else {
                        showToast("暂停");
                    }
                    // This one call starts from wordIndex when playing has just become true and
                    // empties the queue when it has become false. phase is not reset, so a pause
                    // during a wait resumes with that wait.
                    playSequence(wordIndex);
                }
                firstClick = false;
                break;
        }
    }

    /**
     * 按顺序播放当前页单词的音频
     *
     * @param i 播放第几个
     */
    private void playSequence(final int i) {
        // Each call does one step and queues the next, so playback is a chain of Handler runnables
        // rather than a loop. An index outside words ends the chain without changing playing.
        if (!playing) {
            // 停止 清除所有待处理任务
            handler.removeCallbacksAndMessages(null);
        } else {
            // 边界条件
            if (i >= words.size() || i < 0) {
                return;
            }
            // The scheduled runnables read the field wordIndex, not the parameter. Paging changes that
            // field, so they pick up the new position.
            switch (phase) {
                // Phase 0 moves the highlight to i and redraws rows i - 1 and i, so the previous
                // row loses its colour.
                case 0:
                    if (adapter != null) {
                        adapter.setHighlightPosition(i);
                        if (i > 0) {
                            adapter.notifyItemChanged(i - 1);
                        }
                        adapter.notifyItemChanged(i);
                    }
                    // The word's s2a_audio path is cut to its last segment, e.g. a/b/cat.mp3 to
                    // cat.mp3, and looked for in the folder of directory key.
                    String audio = words.get(i).getS2a_audio();
                    if (!"".equals(audio)) {
                        String[] audioNames = audio.split("/");
                        if (audioNames.length > 0) {
                            // 取出文件路径中文件名
                            audioName = audioNames[audioNames.length - 1];
                            // A word whose file is not listed is skipped without sound; the step
                            // still moves on below.
                            boolean has = fileNames != null ? Arrays.asList(fileNames).contains(audioName) : false;
                            String pathFile = this.basePath + this.key + "/" + audioName;
                            if (has) {
                                playAudio(pathFile);
                            }
                        }

                    }

                    // Phase 1 is queued after startDelay whether or not audio was played.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            phase = 1;
                            playSequence(wordIndex);

                        }
                    }, startDelay);
                    break;
                // Phase 1 waits pauseDelay, which the player may have set to the last clip's
                // length, then advances wordIndex and starts the next word.
                case 1:
                    // 暂停
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            phase = 0;
                            wordIndex++;
                            // Past the last word the chain stops and playing is cleared, so the
                            // next horn tap starts over from the first word.
                            if (wordIndex < words.size()) {
                                playSequence(wordIndex);
                            } else {
                                // 播放完毕，回到开头并停止
                                wordIndex = 0;
                                playing = false;

                                // 清除所有待处理任务
                                handler.removeCallbacksAndMessages(null);

                            }
                        }
                    }, pauseDelay);
                    break;

            }
        }

    }

    /**
     * 切换到上一页
     */
    public void prevPage() {
        // Stops playback and resets to the first word before moving. Inside a directory it shows
        // pageIndex - 1; from page 1 it loads the previous directory in mode 0, which opens on its
        // last page.
        pageIndex--;
        wordIndex = 0;
        phase = 0;
        playing = false;
        if (adapter != null) {
            adapter.setHighlightPosition(wordIndex);
        }

        if (pageIndex <= 0) {
            key--;
            // Directory 1, page 1 is the lower bound: the position stays there and a toast is
            // shown.
            if (key <= 0) {
                key = 1;
                pageIndex = 1;
                showToast("亲，已经是第一页了哦！");
            } else {
                // 清除所有待处理任务
                handler.removeCallbacksAndMessages(null);
                // currentPage drops by one here because a mode 0 load does not recompute it.
                currentPage--;
                // Mode 0 makes the loaded directory open on its last page.
                loadPageData(key, 0);
            }
        } else {
            currentPage--;
            // 清除所有待处理任务
            handler.removeCallbacksAndMessages(null);
            showPage(pageIndex);
        }
    }

    /**
     * 切换到下一页
     */
    public void nextPage() {
        // A directory has groups.size() / 5 pages, plus one when remainder is not zero. For 12
        // groups that is 2 + 1 = 3, so moving from page 3 to page 4 crosses into directory key +
        // 1, which loads in mode 1.
        pageIndex++;
        wordIndex = 0;
        phase = 0;
        playing = false;
        if (adapter != null) {
            adapter.setHighlightPosition(wordIndex);
        }

        if (remainder == 0) {
            if (pageIndex > groups.size() / 5) {
                key++;
                if (key > maxKey) {
                    key = maxKey;
                    // At the last directory the page goes back to its last full page,
                    // groups.size() / 5, and a toast says there is nothing more.
                    pageIndex = groups.size() / 5;
                    showToast("亲，没有了哦！");
                } else {
                    // 清除所有待处理任务
                    handler.removeCallbacksAndMessages(null);
                    pageIndex = 1;
                    currentPage++;
                    loadPageData(key, 1);
                }
            } else {
                currentPage++;
                // 清除所有待处理任务
                handler.removeCallbacksAndMessages(null);
                showPage(pageIndex);
            }
        } else {
            // Same test, with the trailing partial page counted.
            if (pageIndex > groups.size() / 5 + 1) {
                key++;
                if (key > maxKey) {
                    key = maxKey;
                    pageIndex = groups.size() / 5 + 1;
                    showToast("亲，没有了哦！");
                } else {
                    // 清除所有待处理任务
                    handler.removeCallbacksAndMessages(null);
                    pageIndex = 1;
                    currentPage++;
                    loadPageData(key, 1);
                }
            } else {
                currentPage++;
                // 清除所有待处理任务
                handler.removeCallbacksAndMessages(null);
                showPage(pageIndex);
            }
        }
    }

    /**
     * 加载网络数据
     *
     * @param page 要加载的目录序号
     * @param mode 0表示回退到上一页，1表示前进到下一页，2表示初始化加载，不切换页面
     */
    private void loadPageData(final int page, final int mode) {
        // Fetches directory page's groups, and in the reply callback decides where its audio comes
        // from before showing a page. In path 1 the archive is already on disk. In path 2 no
        // archive is present but the folder passes the check, so nothing is fetched. In path 3 the
        // archive at resourcePath is downloaded. Each path that receives a reply ends in showPage
        // or showLoadError(mode).
        loadingView.setVisibility(View.VISIBLE);
        reloadView.setVisibility(View.GONE);
        // Both paging buttons stay disabled until showPage or showLoadError re-enables them. This
        // keeps a second request from starting while one is still loading.
        lastButton.setClickable(false);
        nextButton.setClickable(false);

        // 请求当前目录的单词数据
        Call<String> call = dataService.getCycleWords(courseid, page + "");
        // 回调
        call.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                // A missing or empty body fails like a network error, so a paging step is rolled
                // back.
                if (response.body() == null || "".equals(response.body())) {
                    showLoadError(mode);
                    return;
                }
                // When the reply reports success, parseGroups also refreshes resourcePath,
                // totalPages and groupPageCount, so those fields are read only after this line.
                groups = parseGroups(response.body());

                // Archive file name, the last segment of resourcePath: res/d3.zip gives d3.zip. It
                // stays empty when no path came back.
                String resource = "";
                if (!"".equals(SmallCyclesActivityA.this.resourcePath)) {
                    String[] pathParts = SmallCyclesActivityA.this.resourcePath.split("/");
                    resource = pathParts[pathParts.length - 1];
                }
                // The folder is pointed at the requested directory before the load is known to
                // succeed; showLoadError points it back on failure.
                SmallCyclesActivityA.this.path = SmallCyclesActivityA.this.basePath + page;
                SmallCyclesActivityA.this.file = new File(SmallCyclesActivityA.this.path);
                // This listing is what playSequence checks audio names against. It is taken again
                // after any unzip below.
                SmallCyclesActivityA.this.fileNames = file.list();
                // Path 1: AppPaths.exists finds the archive file in the course's resource folder.
                if (AppPaths.exists(courseid + "/" + AppPaths.RESOURCE_DIR + "/" + resource)) {

                    // Extracts the archive when this directory's folder is missing or holds fewer
                    // than two files per word slot, counting five slots per group. For example, 3
                    // groups need at least 30 files. A reply without groups extracts nothing: a
                    // failed one leaves the shown directory's archive name.
                    if (groups.size() > 0 && (SmallCyclesActivityA.this.fileNames == null || SmallCyclesActivityA.this.fileNames.length < (groups.size() * 5) * 2)) {
                        // Unzips into the folder named after the requested directory, then lists
                        // that folder again.
                        AppPaths.unzip(basePath + resource, courseid + "/" + AppPaths.RESOURCE_DIR + "/" + page);
                        SmallCyclesActivityA.this.fileNames = file.list();
                    }
                    if (groups != null && groups.size() > 0) {
                        loadingView.setVisibility(View.GONE);
                        reloadView.setVisibility(View.GONE);
                        // remainder and the starting page come from this reply's group count
                        // before showPage slices the groups.
                        remainder = groups.size() % 5;
                        if (mode == 0) {
                            // Stepping back into an earlier directory lands on its last page,
                            // a trailing partial page included.
                            pageIndex = (groups.size() + 4) / 5;
                        } else if (mode == 1) {
                            pageIndex = 1;
                            // Mode 1 starts at page 1 and computes the course-wide counter:
                            // directory 3 with 4 pages each gives (3 - 1) * 4 + 1 = 9.
                            currentPage = (page - 1) * groupPageCount + pageIndex;
                        } else {
                            // Mode 2 keeps pageIndex from loadState or the retried load and
                            // recomputes the counter from it.
                            currentPage = (page - 1) * groupPageCount + pageIndex;
                        }
                        showPage(pageIndex);
                        hornView.setVisibility(View.VISIBLE);
                        directoryButton.setVisibility(View.VISIBLE);
                    } else {
                        showLoadError(mode);
                    }
                } else {
                    // Path 2: with no local archive, no download is made when the reply named no
                    // archive or the directory's folder exists, and the folder either could not be
                    // listed or already holds at least ten files per group.
                    if (("".equals(SmallCyclesActivityA.this.resourcePath) || AppPaths.exists(courseid + "/" + AppPaths.RESOURCE_DIR + "/" + page)) && (SmallCyclesActivityA.this.fileNames == null || SmallCyclesActivityA.this.fileNames.length >= SmallCyclesActivityA.this.groups.size() * 5 * 2)) {

                        if (groups != null && groups.size() > 0) {
                            loadingView.setVisibility(View.GONE);
                            reloadView.setVisibility(View.GONE);
                            remainder = groups.size() % 5;
                            if (mode == 0) {
                                pageIndex = (groups.size() + 4) / 5;
                            } else if (mode == 1) {
                                pageIndex = 1;
                                currentPage = (page - 1) * groupPageCount + pageIndex;
                            } else {
                                currentPage = (page - 1) * groupPageCount + pageIndex;
                            }
                            showPage(pageIndex);
                            hornView.setVisibility(View.VISIBLE);
                            directoryButton.setVisibility(View.VISIBLE);
                        } else {
                            showLoadError(mode);
                        }
                    } else {
                        // Path 3: the archive is saved under its own file name in the course's
                        // resource folder.
                        final String fileName = resource;
                        dataService.downloadResource(SmallCyclesActivityA.this.resourcePath).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                                // A reply without a body skips the save but still shows the page;
                                // its words then play only if their files are already in the
                                // folder.
                                if (!"".equals(response.body()) && response.body() != null) {
                                    AppPaths.downloadFile(response.body(), fileName, SmallCyclesActivityA.this.courseid + "/" + AppPaths.RESOURCE_DIR, new FileCallback() {
                                        @Override
                                        public void onSuccess(Object result) {
                                            handleFile((File) result);
                                        }

                                        @Override
                                        public void onError(Throwable ex) {

                                        }

                                        // Runs only on a successful save; onError does nothing, so
                                        // fileNames keeps the listing taken before the download.
                                        private void handleFile(File file) {
                                            // Unzips into the folder of the requested directory,
                                            // matching the path set before the request.
                                            AppPaths.unzip(file.getAbsolutePath(), courseid + "/" + AppPaths.RESOURCE_DIR + "/" + page);
                                            // The shown directory's folder is listed again, as the horn's first tap does.
                                            SmallCyclesActivityA.this.fileNames = new File(SmallCyclesActivityA.this.path).list();
                                        }
                                    });
                                }
                                // The page is shown as soon as the response arrives. Saving and
                                // unzipping report back through the callback, which lists the
                                // folder again once the audio files are in it.
                                if (groups != null && groups.size() > 0) {
                                    loadingView.setVisibility(View.GONE);
                                    reloadView.setVisibility(View.GONE);
                                    remainder = groups.size() % 5;
                                    if (mode == 0) {
                                        pageIndex = (groups.size() + 4) / 5;
                                    } else if (mode == 1) {
                                        pageIndex = 1;
                                        currentPage = (page - 1) * groupPageCount + pageIndex;
                                    } else {
                                        currentPage = (page - 1) * groupPageCount + pageIndex;
                                    }
                                    showPage(pageIndex);
                                    hornView.setVisibility(View.VISIBLE);
                                    directoryButton.setVisibility(View.VISIBLE);
                                } else {
                                    showLoadError(mode);
                                }

                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                // A failed download rolls back like a failed fetch, even though
                                // the groups were already parsed.
                                showLoadError(mode);

                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Failure of the word request itself.
                showLoadError(mode);
            }
        });
    }

    /**
     * 展示网络请求错误情况
     *
     * @param mode 0表示回退到上一页，1表示前进到下一页，2表示初始化加载，不切换页面
     */
    public void showLoadError(int mode) {
        // Undoes the step that a paging call made before loading. Mode 1 came from nextPage, so
        // key drops back and the page goes to the last page of the restored groups, e.g. 12 groups
        // give (12 + 4) / 5 = 3. Mode 0 came from prevPage, so key goes back up and the page
        // returns to 1.
        if (mode == 0 || mode == 1) {
            loadingView.setVisibility(View.GONE);
            reloadView.setVisibility(View.GONE);
            // Back and forward failures show only a toast and stay on the page shown: the groups,
            // key, page, counter and audio folder go back to it and the paging buttons work
            // again. An initial load failure shows the reload view instead.
            groups = shownGroups;
            if (mode == 1) {
                key--;
                pageIndex = (groups.size() + 4) / 5;
                currentPage--;
            } else {
                key++;
                pageIndex = 1;
                currentPage++;
            }
            // The restored directory's folder is listed again so that playSequence checks names
            // against it.
            path = basePath + key;
            fileNames = new File(path).list();
            lastButton.setClickable(true);
            nextButton.setClickable(true);
            showToast("网络出错了，请检查网络设置");
        } else {
            // Initial and retry loads show the reload view, whose button calls loadPageData(key,
            // 2) again.
            if (loadingView != null && reloadView != null) {
                loadingView.setVisibility(View.GONE);
                reloadView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 展示指定页面
     *
     * @param i 页面索引 从1 开始
     */
    public void showPage(int i) {
        // Records the groups as shownGroups before slicing, so a later failed load can return to
        // them.
        shownGroups = groups;
        // After the first page this list is the adapter's own, so it is refilled in place before
        // updateWords redraws the rows.
        words.clear();
        // The page just after the full ones takes the leftover groups: with 12 groups, page 3
        // covers groups 10 and 11. Any other page takes exactly groups (i - 1) * 5 to i * 5 - 1,
        // so page 2 covers 5 to 9.
        if (i == groups.size() / 5 + 1) {
            for (int j = (i - 1) * 5; j <= groups.size() - 1; j++) {
                for (int n = 0; n < groups.get(j).getWords().size(); n++) {
                    words.add(groups.get(j).getWords().get(n));
                }
            }
        } else {
            for (int j = (i - 1) * 5; j <= i * 5 - 1; j++) {
                for (int n = 0; n < groups.get(j).getWords().size(); n++) {
                    words.add(groups.get(j).getWords().get(n));
                }
            }
        }

        updateWords(words);

        // The indicator reads currentPage/totalPages, e.g. 9/40; the buttons that loadPageData
        // disabled work again.
        pageIndicator.setText(currentPage + "/" + totalPages);
        lastButton.setClickable(true);
        nextButton.setClickable(true);
    }

    /**
     * 更新当前显示的单词
     *
     * @param newWords 新词列表
     */
    public void updateWords(List<Word> newWords) {
        // The adapter ignores a null or empty list and keeps the rows it shows.
        if (adapter != null) {
            adapter.setWords(newWords);
        }
    }

    /**
     * 解析网络获取到的json数据，返回组列表
     *
     * @param response 获取网络请求response
     * @return 组列表
     */
    public List<StoryGroup> parseGroups(String response) {
        // Builds one StoryGroup per entry of result, each holding the words of its groupword
        // array; absent keys become empty strings or 0. A JSONException stops parsing and returns
        // the groups built so far, possibly none.
        List<StoryGroup> list = new ArrayList<StoryGroup>();
        try {
            JSONObject jsonObject = new JSONObject(response);
            String totalgroup = "";
            String success = jsonObject.has("success") ? jsonObject.getString("success") : "";
            if ("true".equals(success)) {
                totalgroup = jsonObject.has("totalgroup") ? jsonObject.getString("totalgroup") : "";
                // The archive path and page counts are stored on the activity as a side effect and
                // change only on a successful reply.
                resourcePath = jsonObject.has("recourse") ? jsonObject.getString("recourse") : "";
                totalPages = jsonObject.has("s2a") ? jsonObject.getInt("s2a") : 0;
                groupPageCount = jsonObject.has("s2a_page_num") ? jsonObject.getInt("s2a_page_num") : 0;
                JSONArray jsonArray = null;
                if (jsonObject.has("result")) {
                    jsonArray = jsonObject.getJSONArray("result");
                }

                if (jsonArray != null && jsonArray.length() > 0) {
                    // 没有 groupword 的组得到空的单词列表
                    List<Word> wordList = null;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        StoryGroup storyGroup = new StoryGroup();
                        JSONObject item = (JSONObject) jsonArray.get(i);
                        String groupid = item.has("groupid") ? item.getString("groupid") : "";
                        storyGroup.setGroupid(groupid);
                        String bankid = item.has("bankid") ? item.getString("bankid") : "";
                        storyGroup.setBankid(bankid);

                        String img = item.has("image") ? item.getString("image") : "";
                        storyGroup.setImg(img);
                        String storyaudiopath = item.has("audio") ? item.getString("audio") : "";
                        storyGroup.setStoryaudiopath(storyaudiopath);

                        JSONArray groupwords = null;
                        if (item.has("groupword")) {
                            groupwords = item.getJSONArray("groupword");
                        }
                        wordList = new ArrayList<Word>();
                        if (groupwords != null && groupwords.length() > 0) {
                            for (int j = 0; j < groupwords.length(); j++) {
                                JSONObject wordObject = (JSONObject) groupwords.get(j);
                                Word word = new Word();
                                String id = wordObject.has("id") ? wordObject.getString("id") : "";
                                word.setId(id);
                                String audiopath = wordObject.has("audiopath") ? wordObject.getString("audiopath") : "";
                                word.setAudiopath(audiopath);
                                String s2aaudio = wordObject.has("s2a_audio") ? wordObject.getString("s2a_audio") : "";
                                word.setS2a_audio(s2aaudio);
                                String s2baudio = wordObject.has("s2b_audio") ? wordObject.getString("s2b_audio") : "";
                                word.setS2b_audio(s2baudio);
                                String backwardstr = wordObject.has("backwardpath") ? wordObject.getString("backwardpath") : "";
                                word.setBackwardpath(backwardstr);
                                String pos = wordObject.has("pos") ? wordObject.getString("pos") : "";
                                word.setPos(pos);
                                String pronunciation = wordObject.has("pronunciation") ? wordObject.getString("pronunciation") : "";
                                word.setPronunciation(pronunciation);
                                String soundmark = wordObject.has("soundmark") ? wordObject.getString("soundmark") : "";
                                word.setSoundmark(soundmark);
                                String syllable = wordObject.has("syllable") ? wordObject.getString("syllable") : "";
                                word.setSyllable(syllable);
                                String translate = wordObject.has("translate") ? wordObject.getString("translate") : "";
                                word.setTranslate(translate);
                                String wordstr = wordObject.has("word") ? wordObject.getString("word") : "";
                                word.setWord(wordstr);
                                wordList.add(word);
                            }
                        }
                        storyGroup.setWords(wordList);
                        list.add(storyGroup);
                    }
                }
            } else {
                // A reply whose success is not "true" yields an empty list; errorcode 400 also
                // calls showLoginConflictDialog.
                int errorCode = 0;
                if (jsonObject.has("errorcode")) {
                    errorCode = jsonObject.getInt("errorcode");
                }
                if (errorCode == 400) {
                    showLoginConflictDialog(errorCode);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();

        }
        return list;
    }

    /**
     * Plays one clip from a file path. Any earlier player is stopped and released first, so clips
     * from this class do not overlap. The prepared listener starts playback without looping and
     * sets pauseDelay to the clip's duration in ms, which becomes the wait before the next word.
     */
    public void playAudio(String audioPath) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(audioPath);
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.setLooping(false);
                    mediaPlayer.start();
                    pauseDelay = mediaPlayer.getDuration();
                }
            });
        } catch (IOException e) {
            // A path the player cannot open is logged, and playSequence still moves on to the next
            // word.
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback so no step runs while the screen is away.
        playing = false;
        // Same directory index that the directory button stores, key - 1.
        PreferenceHelper.setString(context, DirectoryActivity.currItemKey, "s2a#" + (key - 1));
        // 清除所有待处理任务
        handler.removeCallbacksAndMessages(null);
        // A word index one past the end is saved as 0, so the restored page begins at its first
        // word.
        if (wordIndex == words.size()) {
            // 重新从0开始
            wordIndex = 0;
        }
        // Saved as course#key#page#word, the format that loadState splits on #.
        PreferenceHelper.setString(context, historyKey, courseid + "#" + key + "#" + pageIndex + "#" + wordIndex);
        // loadState reads the key from the intent on resume, so it keeps the directory shown now.
        getIntent().putExtra(KEY, key);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releasePlayer clears the queued steps before it frees the player.
        releasePlayer();
        context = null;
        dataService = null;
    }

    /**
     * 释放资源
     */
    private void releasePlayer() {
        // 清除所有待处理任务
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Adapter over the page's words; highlightPosition marks the row being played.
     */
    private class WordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Word> words = new ArrayList<Word>();
        /**
         * -1 highlights no row; playSequence sets it, and page turns reset it to 0.
         */
        private int highlightPosition = -1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.smallcycles_item_a, parent, false);
            return new WordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            WordViewHolder wordViewHolder = (WordViewHolder) viewHolder;
            wordViewHolder.bindWord(position);
        }

        @Override
        public int getItemCount() {
            return words.size();
        }

        private class WordViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout background;
            private TextView wordView;//单词
            private TextView soundmarkView;//音标括号内容
            private View lineView;

            private WordViewHolder(View view) {
                super(view);
                background = (RelativeLayout) view.findViewById(R.id.rel_bg);
                wordView = (TextView) view.findViewById(R.id.word);
                soundmarkView = (TextView) view.findViewById(R.id.soundmark);
                lineView = view.findViewById(R.id.v_line);
            }

            private void bindWord(int position) {
                if (words.size() > 0) {
                    // The played row gets the light colour and every other row white; the row just
                    // above the played one is also set white explicitly.
                    if (highlightPosition == position) {
                        background.setBackgroundColor(getResources().getColor(R.color.color_f4fcff));
                    } else {
                        background.setBackgroundColor(getResources().getColor(R.color.white));
                    }
                    if (highlightPosition - 1 == position) {
                        background.setBackgroundColor(getResources().getColor(R.color.white));
                    }
                    // 每排的分割线
                    if (position != 0 && (position + 1) % 5 == 0) {
                        // A divider shows under positions 4, 9, 14 and so on, every fifth row,
                        // except under position 24, the 25th row.
                        lineView.setVisibility(View.VISIBLE);
                        if (position == 24) {
                            lineView.setVisibility(View.GONE);
                        }
                    } else {
                        lineView.setVisibility(View.GONE);
                    }
                    soundmarkView.setText(words.get(position).getSoundmark());
                    String syllable = words.get(position).getSyllable();
                    SpannableString word = null;
                    //解析音节
                    if (syllable.contains("*")) {
                        // Text between the first and second * is coloured: ba*na*na splits into
                        // ba, na and na, the shown text is banana, and the span covers indexOf(na)
                        // = 2 to 4.
                        String[] starParts = syllable.split("\\*");
                        syllable = syllable.replace("*", "");

                        //以~标记的第二处高亮部分
                        String[] tildeParts = new String[]{};
                        // A ~ marks a second coloured part, taken from the star-free text: for
                        // a*b*c~d the shown text is abcd, and both b and d are coloured.
                        if (syllable.contains("~")) {
                            tildeParts = syllable.split("~");
                            syllable = syllable.replace("~", "");
                        }

                        word = new SpannableString(syllable);
                        // Only the first match of a part is coloured, so a part that also occurs
                        // earlier in the word colours that earlier place.
                        String first = starParts[1];
                        int startIndex = syllable.indexOf(first);
                        int endIndex = syllable.indexOf(first) + first.length();
                        word.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_48b6e7)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (tildeParts.length > 1) {
                            String tail = tildeParts[1];
                            startIndex = syllable.indexOf(tail);
                            endIndex = syllable.indexOf(tail) + tail.length();
                            word.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_48b6e7)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        // Without any * the whole syllable text is grey.
                        word = new SpannableString(syllable);
                        word.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_6c6c6c)), 0, syllable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        wordView.setText(word);
                    }
                    wordView.setText(word);
                }
            }
        }

        /**
         * Keeps the given list object itself and redraws all rows; null or empty input leaves the
         * shown rows unchanged.
         */
        public void setWords(List<Word> newWords) {
            if (newWords != null && newWords.size() > 0) {
                this.words = newWords;
                notifyDataSetChanged();
            }
        }

        /**
         * Sets the played row without redrawing; callers notify the rows that changed.
         */
        private void setHighlightPosition(int i) {
            highlightPosition = i;
        }
    }
}
