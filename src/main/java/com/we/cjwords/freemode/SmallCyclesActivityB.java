/*
 * Shows a course's words one group per page. It pages through the groups of one numbered menu and
 * on into the next or previous menu, and plays each group's story audio and each word's audio.
 * loadPage fetches a menu's groups through apiService and parses them with parseGroups, which also
 * sets the archive URL, page count and page size; it makes sure the menu's audio is unzipped under
 * courseDir, then hands off to showPage, which fills currentWords for WordAdapter. previousPage
 * and nextPage move pageIndex, key and globalPageIndex together, and handleLoadFailure puts them
 * back when a menu change fails. Word auto-play is a Handler-driven loop in playWord, and the
 * story and word audio share the one mediaPlayer; onPause saves the position and restoreState
 * reads it back on the next onResume.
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.we.cjwords.ApiClient;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.base.FileCallback;
import com.we.cjwords.common.bean.StoryGroup;
import com.we.cjwords.common.bean.Word;
import com.we.cjwords.util.AppPaths;
import com.we.cjwords.util.CommonUtils;
import com.we.cjwords.util.ImageLoader;
import com.we.cjwords.util.PreferenceHelper;
import com.we.cjwords.view.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself, so onClick dispatches every registered tap by view id.
 */
public class SmallCyclesActivityB extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra holding the 1-based menu number to show; onPause rewrites it on this activity's
     * own intent so a resume returns to the same menu.
     */
    public static String KEY = "key";
    public static String COURSE_ID_EXTRA = "course_id";
    public static String MENU_NUM_EXTRA = "menunum";
    /**
     * Preference key for the saved position, stored as course#menu#page#word, for example
     * "c7#3#2#4".
     */
    public static String HISTORY_KEY = "history2b";
    private Context context;
    private TextView firstPageView;
    private TextView titleView;
    private CircleImageView courseImage;
    private ImageView backgroundImage;
    private TextView pageIndicator;
    private RecyclerView wordRecyclerView;
    private TextView directoryButton;
    private MediaPlayer mediaPlayer = null;
    private RelativeLayout lastButton;
    private RelativeLayout nextButton;
    private RelativeLayout hornLayout;
    private LinearLayout loadingLayout;
    private RelativeLayout reloadLayout;
    private ApiClient.ApiService apiService;
    /**
     * Current menu number, 1-based; it is also the name of the menu's audio subfolder under
     * courseDir. It stays -1 until restoreState reads the KEY extra.
     */
    private int key = -1;
    private String courseId = "";
    private String courseName;
    /**
     * Highest menu nextPage may move to, read once in onCreate; -1 when MENU_NUM_EXTRA is missing.
     */
    private int maxMenuNum = -1;
    /**
     * Groups of the menu being loaded or shown; every group reply replaces this list with a new
     * one from parseGroups.
     */
    private List<StoryGroup> groups = new ArrayList<>();
    /**
     * The list last passed to showPage; because loadPage assigns a new list to groups, this still
     * holds the shown menu's groups for handleLoadFailure to fall back to.
     */
    private List<StoryGroup> shownGroups = new ArrayList<>();
    /**
     * Words of the shown group; the same list object is handed to WordAdapter, so showPage refills
     * it in place.
     */
    private List<Word> currentWords = new ArrayList<>();
    private ImageView playButton;
    /**
     * 1-based page within the current menu; page n shows groups.get(n - 1), one group per page.
     */
    private int pageIndex = 1;
    /**
     * True while the play button is in its playing state for the story audio.
     */
    private boolean playingStory = false;
    /**
     * Whether the word loop should go on; playWord stops at its next step once this is false.
     */
    private boolean autoPlaying = false;
    /**
     * Milliseconds into the story audio to resume from; onPrepared seeks there for story audio,
     * and any page change resets it to 0.
     */
    private int storyPosition = 0;
    private Handler handler = new Handler();
    private WordAdapter wordAdapter;
    /**
     * Index in currentWords of the word auto-play is on; it is saved with the position and reset
     * to 0 when the loop ends or the page changes.
     */
    private int wordIndex = 0;
    private GridLayoutManager gridLayoutManager;
    /**
     * 0 means the next playWord call highlights and plays the word; 1 means it waits pageDelay and
     * then moves to the next word.
     */
    private int playStep = 0;
    /**
     * Delay in milliseconds from playing a word (step 0) to scheduling the wait (step 1); 0
     * schedules step 1 at once.
     */
    private int wordDelay = 0;
    /**
     * Wait in milliseconds of step 1; it starts at 1000 and playAudio replaces it with each
     * prepared word audio's duration.
     */
    private int pageDelay = 1000;
    private String savedState = "";
    private int savedMenuNum = -1;
    /**
     * Archive URL from the last successful reply ("recourse"); loadPage downloads it when the
     * menu's files are not on disk.
     */
    private String resourceUrl = "";
    /**
     * Total page count across all menus, from the reply's "s2b" field, shown after the slash in
     * the page indicator.
     */
    private int totalPages;
    /**
     * Page number counted across all menus, e.g. page 2 of menu 3 is 12 when pageSize is 5.
     */
    private int globalPageIndex = 1;
    private String audioName = "";
    private File file;
    /**
     * Listing of the current menu's audio folder (path); playWord plays a word's audio only if its
     * file name is listed here, and File.list() leaves it null while the folder doesn't exist.
     */
    private String[] fileNames;
    private String path = "";
    /**
     * Set only until the first horn tap, which relists the folder before the loop starts.
     */
    private boolean firstClick = true;
    /**
     * Course resource folder ending in "/"; a menu's audio lives in courseDir + menu number, e.g.
     * courseDir + "3" for menu 3.
     */
    private String courseDir = "";
    private String savedCourseId = "";
    /**
     * Pages per menu from "s2b_page_num", used to turn a menu page into globalPageIndex.
     */
    private int pageSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smallcycles_activity_b);
        context = this;
        apiService = new ApiClient().createService();
        maxMenuNum = getIntent().getIntExtra(MENU_NUM_EXTRA, -1);
        courseId = getIntent().getStringExtra(COURSE_ID_EXTRA);
        courseName = getIntent().getStringExtra("course_name");
        // Built from the course id once per activity instance; a later intent with another course
        // id does not change it.
        courseDir = AppPaths.ROOT_PATH + File
                .separator + courseId + "/" + AppPaths.RESOURCE_DIR + "/";
        // Views are bound here once; the first load waits for onResume, which runs after onCreate.
        initView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the restoreState run by the following onResume reads the
        // new KEY extra instead of the original one.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets key and pageIndex first, since loadPage below reads them and mode 2 keeps the
        // restored page.
        restoreState();
        // 加载故事文件
        loadPage(key, 2);
    }

    /**
     * Restores the last position from the "course#menu#page#word" preference. If that entry is for
     * another menu or course, the position goes back to page 1, word 0. The menu number always
     * comes from the intent's KEY extra (onPause puts the menu shown there), and it is -1 if the
     * extra is missing.
     */
    private void restoreState() {
        key = getIntent().getIntExtra(KEY, -1);
        savedState = PreferenceHelper.getString(context, HISTORY_KEY, "");
        // A value such as "c7#3#2#4" gives course c7, menu 3, page 2, word 4; without a '#' the
        // fields keep the values they already hold.
        if (!"".equals(savedState) && savedState.contains("#")) {
            savedCourseId = savedState.split("#")[0];
            savedMenuNum = Integer.valueOf(savedState.split("#")[1]);
            pageIndex = Integer.valueOf(savedState.split("#")[2]);
            wordIndex = Integer.valueOf(savedState.split("#")[3]);
        }
        if (key != savedMenuNum || !courseId.equals(savedCourseId)) {
            wordIndex = 0;
            pageIndex = 1;
        }
    }

    private void initView() {
        firstPageView = (TextView) findViewById(R.id.tv_first_page);
        firstPageView.setVisibility(View.VISIBLE);
        findViewById(R.id.relyout_return).setOnClickListener(this);
        pageIndicator = (TextView) findViewById(R.id.pageBtn);
        titleView = (TextView) findViewById(R.id.title_name);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.s2b_name));
        hornLayout = (RelativeLayout) findViewById(R.id.rel_horn);

        hornLayout.setOnClickListener(this);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);

        reloadLayout = (RelativeLayout) findViewById(R.id.relyout_reloaddata);
        findViewById(R.id.tv_reloaddata).setOnClickListener(this);

        directoryButton = (TextView) findViewById(R.id.directoryBtn);
        directoryButton.setOnClickListener(this);

        lastButton = (RelativeLayout) findViewById(R.id.lastBtn);
        nextButton = (RelativeLayout) findViewById(R.id.nextBtn);

        lastButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        courseImage = (CircleImageView) findViewById(R.id.image_course);
        backgroundImage = (ImageView) findViewById(R.id.iv_bg);
        playButton = (ImageView) findViewById(R.id.iv_play);
        playButton.setOnClickListener(this);

        wordRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        gridLayoutManager = new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false); // 只有一列
        wordRecyclerView.setLayoutManager(gridLayoutManager);
        wordRecyclerView.setNestedScrollingEnabled(false);
        wordAdapter = new WordAdapter(context);
        // The adapter starts with no words; showPage gives it the shown group's list.
        wordRecyclerView.setAdapter(wordAdapter);
    }

    /**
     * Fetches the groups for one menu and makes sure its audio files are on disk, then shows a
     * page. The prev and next buttons stay unclickable until showPage or handleLoadFailure runs,
     * which prevents a second page change while a load is still running.
     */
    private void loadPage(int menuNum, int mode) {
        // The loading panel stays up until a page is shown or handleLoadFailure hides it.
        loadingLayout.setVisibility(View.VISIBLE);
        reloadLayout.setVisibility(View.GONE);
        lastButton.setClickable(false);
        nextButton.setClickable(false);
        // The menu number is sent as a string; Retrofit on Android runs these callbacks on the
        // main thread, so they can change views.
        apiService.getCycleWords(courseId, menuNum + "").enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // A null or empty body is a failure; a body whose success flag isn't "true" parses
                // to no groups and also reaches handleLoadFailure further down.
                if (response.body() != null && !"".equals(response.body())) {
                    // parseGroups runs before the lines below because it refreshes resourceUrl,
                    // totalPages and pageSize, which they read.
                    groups = parseGroups(response.body());
                    String resourceName = "";
                    // The archive name is the URL's last path segment, e.g. "a/b/menu3.zip" gives
                    // "menu3.zip"; with no URL it stays empty.
                    if (!"".equals(resourceUrl)) {
                        String[] urls = resourceUrl.split("/");
                        resourceName = urls[urls.length - 1];
                    }
                    // path and fileNames are fields, so playWord and the horn tap later use this
                    // menu's listing.
                    path = courseDir + menuNum;
                    file = new File(path);
                    fileNames = file.list();
                    // First case: the archive is already in the course resource folder, so at most
                    // an unzip is needed before showing the page.
                    if (AppPaths.exists(courseId + "/" + AppPaths.RESOURCE_DIR + "/" + resourceName)) { // 目录下存在资源包
                        // A complete menu is expected to hold five groups times two files each;
                        // fewer files, or no directory yet, means the archive is unzipped (again)
                        // and the directory listed afresh. A reply without groups unzips nothing:
                        // a failed one leaves the shown menu's archive name.
                        if (groups.size() > 0 && (fileNames == null || fileNames.length < groups.size() * 5 * 2)) { // 资源未完全下载
                            AppPaths.unzip(courseDir + resourceName, courseId + "/" + AppPaths.RESOURCE_DIR + "/" + menuNum);
                            fileNames = file.list();
                        }
                        if (groups != null && groups.size() > 0) {
                            loadingLayout.setVisibility(View.GONE);
                            reloadLayout.setVisibility(View.GONE);
                            // Mode 0 leaves globalPageIndex as is, since previousPage has already
                            // lowered it by one.
                            if (mode == 0) {
                                // Mode 0 comes from going back past the first page of a menu, so
                                // it opens that menu's last page, its last group (a page shows
                                // one group). Mode 1 comes from going forward and opens page 1. Mode
                                // 2, used on resume and reload, keeps the restored pageIndex.
                                pageIndex = groups.size();
                            } else if (mode == 1) {
                                pageIndex = 1;
                                // With pageSize 5, page 1 of menu 3 is global page (3 - 1) * 5 + 1
                                // = 11.
                                globalPageIndex = (menuNum - 1) * pageSize + pageIndex;
                            } else {
                                // Mode 2 keeps the restored page, e.g. page 2 of menu 3 with
                                // pageSize 5 gives 12.
                                globalPageIndex = (menuNum - 1) * pageSize + pageIndex;
                            }
                            showPage(pageIndex);
                            // The horn and directory controls appear only once a page has been
                            // shown.
                            hornLayout.setVisibility(View.VISIBLE);
                            directoryButton.setVisibility(View.VISIBLE);
                        } else {
                            handleLoadFailure(mode);
                        }
                    } else { // 下载资源
                        // Second case: the archive is not on disk. The page is shown without a
                        // download when there is no archive URL or the menu folder exists, and its
                        // listing is absent or holds at least ten files per group, e.g. 40 for 4
                        // groups.
                        if (("".equals(resourceUrl) || AppPaths.exists(courseId + "/" + AppPaths.RESOURCE_DIR + "/" + menuNum))
                                && (fileNames == null || fileNames.length >= groups.size() * 5 * 2)) {
                            if (groups != null && groups.size() > 0) {
                                loadingLayout.setVisibility(View.GONE);
                                reloadLayout.setVisibility(View.GONE);
                                if (mode == 0) {
                                    pageIndex = groups.size();
                                } else if (mode == 1) {
                                    pageIndex = 1;
                                    globalPageIndex = (menuNum - 1) * pageSize + pageIndex;
                                } else {
                                    globalPageIndex = (menuNum - 1) * pageSize + pageIndex;
                                }
                                showPage(pageIndex);
                                hornLayout.setVisibility(View.VISIBLE);
                                directoryButton.setVisibility(View.VISIBLE);
                            } else {
                                handleLoadFailure(mode);
                            }
                        } else {
                            // Copied into a final local because resourceName is reassigned and the
                            // anonymous callbacks below need a final value.
                            final String finalResourceName = resourceName;
                            // The page is shown right after the download response, without waiting
                            // for the write and unzip, so audio files may still be missing; the
                            // unzip and the first horn tap reread the directory listing for this
                            // reason.
                            apiService.downloadResource(resourceUrl).enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    // The body is written only when present; the page below is
                                    // shown in either case.
                                    if (!"".equals(response.body()) && response.body() != null) {
                                        AppPaths
                                                .downloadFile(response.body(), finalResourceName, courseId + "/" + AppPaths
                                                        .RESOURCE_DIR, new FileCallback() {
                                                    @Override
                                                    public void onSuccess(Object object) {
                                                        onFile((File) object);
                                                    }

                                                    @Override
                                                    public void onError(Throwable ex) {

                                                    }

                                                    public void onFile(File file) {
                                                        // Unzips into the menu's folder and refreshes
                                                        // fileNames, so playWord can find files that arrive
                                                        // after the page is shown.
                                                        AppPaths.unzip(file.getAbsolutePath(), courseId + "/" + AppPaths.RESOURCE_DIR + "/" + menuNum);
                                                        fileNames = new File(path).list();
                                                    }
                                                });
                                    }
                                    if (groups != null && groups.size() > 0) {
                                        loadingLayout.setVisibility(View.GONE);
                                        reloadLayout.setVisibility(View.GONE);
                                        if (mode == 0) {
                                            pageIndex = groups.size();
                                        } else if (mode == 1) {
                                            pageIndex = 1;
                                            globalPageIndex = (menuNum - 1) * pageSize + pageIndex;
                                        } else {
                                            globalPageIndex = (menuNum - 1) * pageSize + pageIndex;
                                        }
                                        showPage(pageIndex);
                                        hornLayout.setVisibility(View.VISIBLE);
                                        directoryButton.setVisibility(View.VISIBLE);
                                    } else {
                                        handleLoadFailure(mode);
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    // A failed download rolls back or offers a reload like a
                                    // failed group request, even though the groups were already
                                    // parsed.
                                    handleLoadFailure(mode);
                                }
                            });
                        }
                    }
                } else {
                    handleLoadFailure(mode);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // The group request itself failed; handleLoadFailure chooses by mode between
                // undoing the page change and offering a reload.
                handleLoadFailure(mode);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lastBtn:
                previousPage();
                break;
            case R.id.nextBtn:
                nextPage();
                break;
            case R.id.tv_reloaddata:
                // Retries the current menu in mode 2, which keeps pageIndex.
                loadPage(key, 2);
                break;
            case R.id.iv_play:
                // Nothing to play before a menu's groups have loaded.
                if (groups.isEmpty()) break;
                // Tapping play stops word auto-play; playWord returns at its next step once this
                // flag is false.
                autoPlaying = false;
                // playAudio prepares the story in the background and its onPrepared seeks to
                // storyPosition, so a paused story continues where it stopped.
                if (!playingStory) {
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_smallcycle));
                    playAudio(groups.get(pageIndex - 1).getStoryaudiopath(), "storyAudio", false);
                } else {
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_smallcycle));
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                        // The paused position is kept; the next tap makes a new player, since
                        // playAudio releases this one, and seeks back to it.
                        storyPosition = mediaPlayer.getCurrentPosition();
                    }
                }
                playingStory = !playingStory;
                break;
            case R.id.directoryBtn:
                // Stores the zero-based menu index, e.g. menu 3 is written as "s2b#2", before
                // opening DirectoryActivity and closing this screen.
                PreferenceHelper.setString(context, DirectoryActivity.currItemKey, "s2b#" + (key - 1));
                Intent directoryIntent = new Intent(context, DirectoryActivity.class);
                directoryIntent.putExtra("course_id", courseId);
                directoryIntent.putExtra("course_name", courseName);
                startActivity(directoryIntent);
                finish();
                overridePendingTransition(R.anim.act_enter_up_in, R.anim.act_exit_down_out);
                break;
            case R.id.relyout_return:
                finish();
                break;
            case R.id.rel_horn:
                // Only the first tap relists the folder; later taps use fileNames as loadPage or
                // the unzip last left it.
                if (firstClick) {
                    file = new File(path);
                    fileNames = file.list();
                }
                // Taps that CommonUtils.isRateLimited(1500) reports are dropped without toggling;
                // firstClick is cleared either way.
                if (!CommonUtils.isRateLimited(1500)) {
                    // Each accepted tap toggles auto-play. Starting pauses the story and keeps its
                    // position, then playWord begins at wordIndex; stopping makes playWord cancel
                    // all pending steps.
                    autoPlaying = !autoPlaying;
                    if (autoPlaying) {
                        showToast("开始");
                        playingStory = false;
                        playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_smallcycle));
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            storyPosition = mediaPlayer.getCurrentPosition();
                        }
                    } else {
                        showToast("暂停");
                    }
                    playWord(wordIndex);
                }
                firstClick = false;
                break;
        }
    }

    /**
     * Runs one step of word auto-play and re-enters itself through handler.postDelayed,
     * alternating playStep 0 and 1. With three words the steps run: play word 0, wait, play word
     * 1, wait, play word 2, wait, then wordIndex goes back to 0 and autoPlaying turns false. Every
     * stop goes through removeCallbacksAndMessages, which drops the pending step.
     */
    private void playWord(int position) {
        if (!autoPlaying) {
            handler.removeCallbacksAndMessages(null);
            return;
        }
        // An index outside currentWords posts nothing, so the loop ends there.
        if (position < currentWords.size() && position >= 0) {
            switch (playStep) {
            case 0:
                if (wordAdapter != null) {
                    // setSelectedPosition only stores the index, hence the explicit redraw.
                    wordAdapter.setSelectedPosition(position);
                    wordAdapter.notifyDataSetChanged();
                }
                String currentAudio = currentWords.get(position).getS2b_audio();
                // Only the last path segment of the word's s2b audio is used; it is played from
                // this menu's folder (courseDir + key) if fileNames lists it, otherwise the step
                // goes on silently.
                if (!"".equals(currentAudio)) {
                    String[] audios = currentAudio.split("/");
                    if (audios.length > 0) {
                        audioName = audios[audios.length - 1];
                        boolean audioExist = false;
                        if (fileNames != null) {
                            audioExist = Arrays.asList(fileNames).contains(audioName);
                        }
                        String audioPath = courseDir + key + "/" + audioName;
                        if (audioExist) {
                            // needSync true prepares the local file on this thread before
                            // playAudio returns.
                            playAudio(audioPath, "video", true);
                        }
                    }
                }
                // Step 1 is scheduled whether or not any audio was found.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playStep = 1;
                        playWord(wordIndex);
                    }
                }, wordDelay);
                break;
            case 1:
                // Waiting pageDelay lets the word's audio finish before the next word, since
                // playAudio sets it to that audio's duration once prepared.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playStep = 0;
                        wordIndex++;
                        if (wordIndex < currentWords.size()) {
                            playWord(wordIndex);
                        } else {
                            // Past the last word the loop resets to word 0 and stops.
                            wordIndex = 0;
                            autoPlaying = false;
                            handler.removeCallbacksAndMessages(null);
                        }
                    }
                }, pageDelay);
                break;
            }
        }
    }

    public void previousPage() {
        // pageIndex is lowered first; a result of 0 means the step crossed into the previous menu.
        pageIndex--;
        // Any page change stops the audio and the auto-play loop and resets all playback state.
        releasePlayer();
        storyPosition = 0;
        wordIndex = 0;
        playStep = 0;
        playingStory = false;
        autoPlaying = false;
        if (wordAdapter != null) {
            // The highlight moves to the first word; it is redrawn when showPage hands the adapter
            // its words.
            wordAdapter.setSelectedPosition(wordIndex);
        }
        // Example: on menu 1 page 1, pageIndex becomes 0 and key 0, which is clamped back to menu
        // 1 page 1 with a toast; on menu 3 page 1, key becomes 2 and loadPage mode 0 opens menu
        // 2's last page.
        if (pageIndex <= 0) {
            key--;
            if (key <= 0) {
                key = 1;
                pageIndex = 1;
                showToast("亲，已经是第一页了哦！");
            } else {
                globalPageIndex--;
                loadPage(key, 0);
            }
        } else {
            globalPageIndex--;
            showPage(pageIndex);
        }
        playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_smallcycle));
    }

    public void nextPage() {
        pageIndex++;
        releasePlayer();
        wordIndex = 0;
        playStep = 0;
        storyPosition = 0;
        playingStory = false;
        autoPlaying = false;
        if (wordAdapter != null) {
            wordAdapter.setSelectedPosition(wordIndex);
        }
        // Past the last group the step moves to the next menu; beyond maxMenuNum the menu is
        // clamped and the page set back to the last group, with a toast.
        if (pageIndex > groups.size()) {
            key++;
            if (key > maxMenuNum) {
                key = maxMenuNum;
                pageIndex = groups.size();
                showToast("亲，没有了哦！");
            } else {
                // Mode 1 opens the new menu at page 1 once its groups arrive.
                pageIndex = 1;
                globalPageIndex++;
                loadPage(key, 1);
            }
        } else {
            globalPageIndex++;
            showPage(pageIndex);
        }
        playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_smallcycle));
    }

    /**
     * Shows group pageIndex of groups (pageIndex must lie in 1..groups.size()) and re-enables
     * paging. It records groups as shownGroups for handleLoadFailure, refills currentWords from
     * the group's words, passes them on through showWords and writes the indicator as
     * globalPageIndex/totalPages, e.g. "12/40".
     */
    public void showPage(int pageIndex) {
        shownGroups = groups;
        currentWords.clear();
        currentWords.addAll(groups.get(pageIndex - 1).getWords());
        showWords(currentWords, pageIndex - 1);
        pageIndicator.setText(globalPageIndex + "/" + totalPages);
        lastButton.setClickable(true);
        nextButton.setClickable(true);
    }

    /**
     * pageIndex here is zero-based and picks the group whose image is loaded into courseImage; the
     * adapter keeps the passed list reference.
     */
    public void showWords(List<Word> currentWords, int pageIndex) {
        ImageLoader.getInstance().loadImage(context, groups.get(pageIndex).getImg(), courseImage);
        if (wordAdapter != null) {
            wordAdapter.setWords(currentWords);
        }
    }

    /**
     * Modes 0 and 1 undo the menu change that previousPage or nextPage started and keep the shown
     * page; mode 2, from a resume or a reload, shows the reload panel and leaves the state as it
     * is.
     */
    public void handleLoadFailure(int mode) {
        if (mode == 0 || mode == 1) {
            loadingLayout.setVisibility(View.GONE);
            reloadLayout.setVisibility(View.GONE);
            // The groups, menu, page, counter and audio folder go back to the page still shown, and
            // the paging buttons work again.
            groups = shownGroups;
            if (mode == 1) {
                // A forward move that fails falls back to the last page of the current menu,
                // its last group.
                key--;
                pageIndex = groups.size();
                globalPageIndex--;
            } else {
                // A failed move back from page 1 of menu 3 restores key 3, page 1 and the global
                // page previousPage lowered.
                key++;
                pageIndex = 1;
                globalPageIndex++;
            }
            // The folder listing is reread for the restored menu, so playWord looks in that menu's
            // folder.
            path = courseDir + key;
            fileNames = new File(path).list();
            lastButton.setClickable(true);
            nextButton.setClickable(true);
            showToast("网络出错了，请检查网络设置");
        } else {
            if (loadingLayout != null && reloadLayout != null) {
                loadingLayout.setVisibility(View.GONE);
                reloadLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds one StoryGroup per entry of the reply's "result" array, each holding the words of its
     * "groupword" array; missing keys become "" or 0. On success it also sets resourceUrl,
     * totalPages and pageSize; when "success" isn't "true" they keep their old values, and
     * errorcode 400 opens showLoginConflictDialog. Malformed JSON is logged and the groups built
     * before the error are returned, so the result may be empty but is not null.
     */
    public List<StoryGroup> parseGroups(String jsonData) {
        List<StoryGroup> groups = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            String success = jsonObject.has("success") ? jsonObject.getString("success") : "";
            if ("true".equals(success)) {
                String total = jsonObject.has("totalgroup") ? jsonObject.getString("totalgroup") : "";
                resourceUrl = jsonObject.has("recourse") ? jsonObject.getString("recourse") : "";
                totalPages = jsonObject.has("s2b") ? jsonObject.getInt("s2b") : 0;
                pageSize = jsonObject.has("s2b_page_num") ? jsonObject.getInt("s2b_page_num") : 0;
                JSONArray result = jsonObject.has("result") ? jsonObject.getJSONArray("result") : null;
                if (result != null && result.length() > 0) {
                    String images;
                    String groupid;
                    String wordId;
                    String audio;
                    // 没有单词的分组得到空的单词列表
                    List<Word> words = null;
                    for (int i = 0; i < result.length(); i++) {
                        StoryGroup group = new StoryGroup();
                        JSONObject groupObject = (JSONObject) result.get(i);
                        groupid = groupObject.has("groupid") ? groupObject.getString("groupid") : "";
                        String bankid = groupObject.has("bankid") ? groupObject.getString("bankid") : "";
                        images = groupObject.has("image") ? groupObject.getString("image") : "";
                        audio = groupObject.has("audio") ? groupObject.getString("audio") : "";
                        group.setGroupid(groupid);
                        group.setBankid(bankid);
                        group.setImg(images);
                        group.setStoryaudiopath(audio);
                        JSONArray groupword = groupObject.has("groupword") ? groupObject.getJSONArray("groupword") : null;
                        // A new list for every group, so no two groups share a word list.
                        words = new ArrayList<>();
                        if (groupword != null && groupword.length() > 0) {
                            for (int j = 0; j < groupword.length(); j++) {
                                JSONObject wordObject = (JSONObject) groupword.get(j);
                                Word word = new Word();
                                wordId = wordObject.has("id") ? wordObject.getString("id") : "";
                                String audiopath = wordObject.has("audiopath") ? wordObject.getString("audiopath") : "";
                                String s2a_audio = wordObject.has("s2a_audio") ? wordObject.getString("s2a_audio") : "";
                                String s2b_audio = wordObject.has("s2b_audio") ? wordObject.getString("s2b_audio") : "";
                                String backwardpath = wordObject.has("backwardpath") ? wordObject.getString("backwardpath") : "";
                                String pos = wordObject.has("pos") ? wordObject.getString("pos") : "";
                                String pronunciation = wordObject.has("pronunciation") ? wordObject.getString("pronunciation") : "";
                                String soundmark = wordObject.has("soundmark") ? wordObject.getString("soundmark") : "";
                                String syllable = wordObject.has("syllable") ? wordObject.getString("syllable") : "";
                                String translate = wordObject.has("translate") ? wordObject.getString("translate") : "";
                                String hanzi = wordObject.has("word") ? wordObject.getString("word") : "";
                                word.setId(wordId);
                                word.setAudiopath(audiopath);
                                word.setS2a_audio(s2a_audio);
                                word.setS2b_audio(s2b_audio);
                                word.setBackwardpath(backwardpath);
                                word.setPos(pos);
                                word.setPronunciation(pronunciation);
                                word.setSoundmark(soundmark);
                                word.setSyllable(syllable);
                                word.setTranslate(translate);
                                word.setWord(hanzi);
                                words.add(word);
                            }
                        }
                        group.setWords(words);
                        groups.add(group);
                    }
                }
            } else {
                int errorCode = jsonObject.has("errorcode") ? jsonObject.getInt("errorcode") : 0;
                if (errorCode == 400) {
                    showLoginConflictDialog(errorCode);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return groups;
    }

    /**
     * Plays one source in a fresh MediaPlayer, releasing the previous one first so only one sound
     * plays at a time. needSync true prepares synchronously, false in the background. The tag
     * "storyAudio" seeks to storyPosition on prepare and resets the play button on completion; any
     * other tag is word audio, whose duration becomes pageDelay and whose completion on the last
     * word ends auto-play. An IOException is only logged.
     */
    public void playAudio(String audioFileName, final String tag, boolean needSync) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(audioFileName);
            if (needSync) {
                mediaPlayer.prepare();
            } else {
                mediaPlayer.prepareAsync();
            }
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.setLooping(false);
                    if ("storyAudio".equals(tag)) {
                        // Starting the story cancels any pending auto-play step.
                        handler.removeCallbacksAndMessages(null);
                        mediaPlayer.seekTo(storyPosition);
                    } else {
                        pageDelay = mediaPlayer.getDuration();
                    }
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if ("storyAudio".equals(tag)) {
                        storyPosition = 0;
                        playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_smallcycle));
                        playingStory = false;
                    } else {
                        // Finishing the last word's audio ends auto-play at once and cancels its
                        // pending wait.
                        if (wordIndex == currentWords.size() - 1) {
                            handler.removeCallbacksAndMessages(null);
                            wordIndex = 0;
                            playStep = 0;
                            autoPlaying = false;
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
        // Both flags drop so no auto-play step continues and the play button shows its idle state
        // on return.
        autoPlaying = false;
        playingStory = false;
        playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_smallcycle));
        // The same zero-based directory entry the directory button writes.
        PreferenceHelper.setString(context, DirectoryActivity.currItemKey, "s2b#" + (key - 1));
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            storyPosition = mediaPlayer.getCurrentPosition();
        }
        handler.removeCallbacksAndMessages(null);
        // A wordIndex that ran past the last word is saved as 0.
        if (wordIndex == currentWords.size()) {
            wordIndex = 0;
        }
        // Saved in the course#menu#page#word form restoreState splits.
        PreferenceHelper.setString(context, HISTORY_KEY,
                courseId + "#" + key + "#" + pageIndex + "#" + wordIndex);
        // restoreState reads the menu from the intent on resume, so it keeps the menu shown now.
        getIntent().putExtra(KEY, key);

        // The player is released rather than kept paused; storyPosition, read above, lets a new
        // player resume the story.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releasePlayer also clears pending Handler steps, so no playWord runs after this.
        context = null;
        apiService = null;
        releasePlayer();
    }

    /**
     * Cancels every pending Handler callback, including auto-play steps, and frees the player;
     * page changes and onDestroy use it.
     */
    private void releasePlayer() {
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * One-column list of the shown words with one row highlighted at selectedPosition, -1 for
     * none; setWords keeps the caller's list rather than copying it.
     */
    private class WordAdapter extends RecyclerView.Adapter {
        private Context context;
        private List<Word> words = new ArrayList<>();
        private int selectedPosition = -1;

        public WordAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View contentView = View.inflate(context, R.layout.item_smallcycleb, null);
            return new WordViewHolder(contentView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof WordViewHolder) {
                WordViewHolder viewHolder = (WordViewHolder) holder;
                viewHolder.bindWord(position);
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

        /**
         * Only stores the index; callers redraw through notifyDataSetChanged or setWords.
         */
        private void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        private class WordViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout backgroundLayout;
            private TextView wordView;
            private TextView soundmarkView;
            private TextView translateView;

            public WordViewHolder(View itemView) {
                super(itemView);
                soundmarkView = (TextView) itemView.findViewById(R.id.tv_sunmark);
                translateView = (TextView) itemView.findViewById(R.id.tv_translate);
                wordView = (TextView) itemView.findViewById(R.id.tv_word);
                backgroundLayout = (LinearLayout) itemView.findViewById(R.id.ll_bg);
            }

            private void bindWord(int position) {
                if (words.size() > 0) {
                    if (selectedPosition == position) {
                        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.color_f4fcff));
                    } else {
                        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    }
                    soundmarkView.setText(words.get(position).getSoundmark());
                    // Part of speech and translation are joined with no separator.
                    translateView.setText(words.get(position).getPos() + words.get(position).getTranslate());
                    String syllable = words.get(position).getSyllable();

                    SpannableString sps;
                    // A "*" pair marks a highlighted span and a "~" pair a second one; the marks
                    // are removed before display. Example: "a*bc*d~ef~" splits on "*" into
                    // ["a","bc","d~ef~"], shows "abcdef", colors "bc" at 1..3 and, from the "~"
                    // split ["abcd","ef"], "ef" at 4..6.
                    if (syllable.contains("*")) {
                        String[] starParts = syllable.split("\\*");
                        syllable = syllable.replace("*", "");
                        String[] tildeParts = new String[0];
                        if (syllable.contains("~")) {
                            tildeParts = syllable.split("~");
                            syllable = syllable.replace("~", "");
                        }
                        sps = new SpannableString(syllable);
                        String firstPart = starParts[1];
                        // Positions come from indexOf on the stripped text, so each span lands on
                        // the first occurrence of its text.
                        int start = syllable.indexOf(firstPart);
                        int end = syllable.indexOf(firstPart) + firstPart.length();
                        sps.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_48b6e7)), start, end,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (tildeParts.length > 1) {
                            String secondPart = tildeParts[1];
                            start = syllable.indexOf(secondPart);
                            end = syllable.indexOf(secondPart) + secondPart.length();
                            sps.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_48b6e7)), start, end,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        // Text without marks is drawn entirely in the plain color.
                        sps = new SpannableString(syllable);
                        sps.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_6c6c6c)), 0, syllable.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    wordView.setText(sps);
                }
            }
        }
    }
}
