/*
 * Shows a paged pronunciation review for one course. Each key's content is fetched from the server
 * as JSON, parsed into units of words, and shown ten units per page in a two-page ViewPager, one
 * grid listing words and one listing syllables, five per row. Before a key is shown, its audio
 * archive is found on disk, unzipped, or downloaded and unzipped into a per-key folder, and the
 * folder listing in localFiles decides which clips can play. The horn button drives a
 * Handler-timed loop that plays each word's clip and highlights its cell. Progress (course, key,
 * page, word) is saved on pause and restored on resume.
 */
package com.we.cjwords.freemode;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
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
import com.we.cjwords.common.bean.Sentence;
import com.we.cjwords.common.bean.StoryGroup;
import com.we.cjwords.common.bean.Word;
import com.we.cjwords.util.AppPaths;
import com.we.cjwords.util.CommonUtils;
import com.we.cjwords.util.PreferenceHelper;
import com.we.cjwords.view.CustomViewPager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PronunciationReviewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Built in onCreate and cleared in onDestroy; both the content fetch and the archive download
     * in loadContent go through it.
     */
    private ApiClient.ApiService apiService;

    public static String KEY = "key";
    public static String COURSE_ID_EXTRA = "course_id";
    public static String MENU_NUM_EXTRA = "menunum";
    /**
     * Preference key holding the resume state that onPause writes and restoreProgress reads back.
     */
    public static String HISTORY_KEY = "historys3a";
    /**
     * Folder holding each key's downloaded archive; the unzipped clips of a key sit in the
     * subfolder named by that key number.
     */
    private String audioRoot = "";
    /**
     * Units of the key being loaded or shown; each parse replaces the whole list, even a parse
     * that yields nothing.
     */
    private List<StoryGroup> units = new ArrayList<>();
    /**
     * Units of the page last drawn by showPage; showError copies them back into units when a
     * paging load fails.
     */
    private List<StoryGroup> shownUnits = new ArrayList<>();
    /**
     * Flattened words of the current page only; both grid adapters hold this same list instance,
     * and playback indexes into it.
     */
    private List<Word> words = new ArrayList<>();
    private Context context;
    /**
     * Index into words of the clip being played or next to play; it also picks the highlighted row
     * (wordIndex / 5 + 1) and cell (wordIndex % 5).
     */
    private int wordIndex = 0;
    /**
     * Static, so the player is shared by every instance of this activity; playAudio and
     * releasePlayer stop and release it before dropping it.
     */
    private static MediaPlayer mediaPlayer = null;
    /**
     * Step of the playback loop: 0 starts the current word's clip, 1 waits endDelay and then moves
     * to the next word.
     */
    private int playState = 0;
    private int pageNum = 1;
    /**
     * Toggled by the horn button; playSequence stops scheduling steps as soon as it is false.
     */
    private boolean playing = false;
    private TextView titleView;
    private RelativeLayout hornLayout;
    private RelativeLayout returnLayout;
    private TextView pageText;
    private RecyclerView wordRecycler;
    private GridLayoutManager wordLayoutManager;
    private WordPageAdapter wordAdapter;
    private RecyclerView transRecycler;
    private GridLayoutManager transLayoutManager;
    private WordPageAdapter transAdapter;
    private CustomViewPager viewPager;
    private LinearLayout loadingLayout;
    private RelativeLayout reloadLayout;
    private File file;
    private String audioName = "";

    /**
     * Delay in milliseconds between starting a clip and entering the wait step.
     */
    private int startDelay = 0;
    /**
     * Wait in milliseconds after a clip before the next word; the prepared listener in playAudio
     * overwrites it with the clip's duration.
     */
    private int endDelay = 1000;
    /**
     * Carries every playback step; clearing its callbacks is how paging, pausing and destroy stop
     * the loop.
     */
    private Handler handler = new Handler();
    private int maxPageSize = 15;
    private RelativeLayout nextButton;
    private RelativeLayout lastButton;
    /**
     * Page total from the last successful parse, shown after globalPage in the page label.
     */
    private int totalPage;
    /**
     * Row labels for the grid; its ten entries match the cap of ten word rows in
     * WordPageAdapter.getItemCount.
     */
    private String[] ordinals = {"first", "second", "third", "forth", "fifth", "sixth", "seventh", "eighth", "ninth", "tenth"};
    /**
     * Key sent to the server for the content on screen, starting at 1, the floor goPrevious
     * enforces; maxKey is the highest key goNext may reach and savedKey the key found in the
     * stored history.
     */
    private int key = -1;
    private int savedKey = -1;
    private int maxKey = -1;
    private String courseid = "";
    private TextView directoryButton;
    /**
     * Units on a trailing partial page (units.size() % 10); 0 means the last page is full, which
     * changes where goNext stops.
     */
    private int lastPageSize = 0;
    private String savedState = "";
    private String courseName;
    /**
     * Server path of the key's audio archive from the last parse; its last path segment is used as
     * the archive's file name.
     */
    private String resource = "";
    /**
     * Clip folder of the key last loaded, that is audioRoot followed by the key number.
     */
    private String path = "";
    /**
     * Makes the first horn press list the clip folder again before playing.
     */
    private boolean firstClick = true;
    private String savedCourseId = "";
    /**
     * Page number across keys shown in the page label, counting three pages per key.
     */
    private int globalPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pronunciation_review_activity);

        context = this;

        this.apiService = new ApiClient().createService();

        courseid = getIntent().getStringExtra(COURSE_ID_EXTRA);
        // Starting key; restoreProgress reads it again from the intent on every resume.
        key = getIntent().getIntExtra(KEY, -1);
        maxKey = getIntent().getIntExtra(MENU_NUM_EXTRA, -1);
        courseName = getIntent().getStringExtra("course_name");
        // Clips for a key live in this root plus the key number, e.g. key 3 under a/3, which
        // loadContent and showError build from here.
        audioRoot = AppPaths.ROOT_PATH + File.separator + courseid + "/" + AppPaths.RESOURCE_DIR + "/a/";

        // Builds the pager and both grids before any content arrives; onResume then triggers the
        // first load.
        initView();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the KEY extra that restoreProgress reads in the following
        // onResume comes from the new launch.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        restoreProgress();
        // Mode 2 keeps the pageNum set by restoreProgress; mode 0 jumps to the key's last
        // page and mode 1 to page 1. On failure, mode 2 shows the reload panel, while modes 0 and
        // 1 only show a toast.
        loadContent(key, 2);

    }

    private void restoreProgress() {
        key = getIntent().getIntExtra(KEY, -1);
        // 历史记录格式：课程id#key#页码#单词位置
        savedState = PreferenceHelper.getString(context, HISTORY_KEY, "");

        // The stored fields are read by position; a state without '#' leaves savedCourseId,
        // savedKey, pageNum and wordIndex as they were, which on first use means savedKey -1 and
        // an empty course id.
        if(!"".equals(savedState)) {
            if(this.savedState.contains("#")) {
                savedCourseId = this.savedState.split("#")[0];
                savedKey = Integer.valueOf(savedState.split("#")[1]);
                pageNum = Integer.valueOf(savedState.split("#")[2]);
                wordIndex = Integer.valueOf(savedState.split("#")[3]);
            }
        }

        // The saved page and word apply only when the stored course and key match the ones being
        // opened; otherwise the view starts at page 1, word 0.
        if(key != savedKey || !courseid.equals(savedCourseId)) {
            wordIndex = 0;
            pageNum = 1;
        }

        // Counts three pages per key, e.g. key 2 on page 1 gives global page 4 and key 1 on page 3
        // gives 3.
        globalPage = (key - 1) * 3 + pageNum;

    }

    private void initView() {
        findViewById(R.id.tv_first_page).setVisibility(View.VISIBLE);
        returnLayout = (RelativeLayout) findViewById(R.id.relyout_return);
        returnLayout.setOnClickListener(this);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
        reloadLayout = (RelativeLayout) findViewById(R.id.relyout_reloaddata);
        hornLayout = (RelativeLayout) findViewById(R.id.rel_horn);
        findViewById(R.id.tv_reloaddata).setOnClickListener(this);
        pageText = (TextView) findViewById(R.id.pageBtn);
        directoryButton = (TextView) findViewById(R.id.directoryBtn);
        directoryButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_name);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.s3a_name));
        hornLayout.setOnClickListener(this);
        bottomBarBg = (RelativeLayout) findViewById(R.id.bottom_btn_bg);
        lastButton = (RelativeLayout) findViewById(R.id.lastBtn);
        nextButton = (RelativeLayout) findViewById(R.id.nextBtn);
        lastButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        point1 = (TextView) findViewById(R.id.tv_point1);
        point2 = (TextView) findViewById(R.id.tv_point2);
        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        viewPager.setPagingEnabled(true);
        pageViews = new ArrayList<>();

        // Two placeholder views tagged "loading" fill the pager slots until setupWordPage and
        // setupTransPage swap in the real pages; the tag is how those methods and the adapter
        // recognise a slot still waiting.
        View loadingview1 = View.inflate(context, R.layout.loading, null);
        View loadingview2 = View.inflate(context, R.layout.loading, null);

        loadingview1.setTag("loading");
        loadingview2.setTag("loading");

        pageViews.add(loadingview1);
        pageViews.add(loadingview2);

        setupPager();
    }

    private void setupPager() {
        // The adapter must be set before setupWordPage and setupTransPage run, because they call
        // viewPager.getAdapter().notifyDataSetChanged().
        LoadingPagerAdapter pagerAdapter = new LoadingPagerAdapter();

        viewPager.setPagingEnabled(true);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());

        setupWordPage();
        setupTransPage();

    }

    /**
     * Steps back one page and resets playback to the first word; a page within the current key is
     * redrawn from units without a fetch.
     */
    public void goPrevious() {

        pageNum --;
        wordIndex = 0;
        playState = 0;
        playing = false;

        // Moving back past page 1 loads the previous key with mode 0, which opens that key on its
        // last page, a trailing partial page included.
        if (pageNum <= 0) {
            key --;
            // Key 1 is the floor: key and page 1 are put back and only a toast is shown, with
            // globalPage left unchanged.
            if(key <= 0) {
                key = 1;
                pageNum = 1;
                showToast("亲，已经是第一页了哦！");
            } else {
                // Pending playback steps are dropped so no step from the old page runs while the
                // next key loads.
                handler.removeCallbacksAndMessages(null);
                globalPage --;
                loadContent(key, 0);
            }
        } else {
            globalPage --;
            handler.removeCallbacksAndMessages(null);
            showPage(pageNum);
        }

    }

    /**
     * Steps forward one page and resets playback; past the key's last page it loads the next key,
     * up to maxKey.
     */
    public void goNext() {
        pageNum ++;
        wordIndex = 0;
        playState = 0;
        playing = false;

        // With a full last page the key has units.size() / 10 pages, e.g. 20 units give 2; with a
        // partial one it has one more, e.g. 25 units give 3.
        if(lastPageSize == 0) {
            if(pageNum > units.size() / 10) {
                key ++;
                // Beyond maxKey the key and its last page are put back and only a toast is shown;
                // wordIndex and playback stay reset and globalPage is unchanged.
                if(key > maxKey) {
                    key = maxKey;
                    pageNum = units.size() / 10;
                    showToast("亲，没有了哦！");
                } else {
                    handler.removeCallbacksAndMessages(null);
                    pageNum = 1;
                    globalPage ++;
                    loadContent(key, 1);
                }

            } else {
                globalPage ++;
                handler.removeCallbacksAndMessages(null);
                showPage(pageNum);
            }
        } else {
            if(pageNum > units.size() / 10 + 1) {
                key ++;
                if(key > maxKey) {
                    key = maxKey;
                    pageNum = units.size() / 10 + 1;
                    showToast("亲，没有了哦！");
                } else {
                    handler.removeCallbacksAndMessages(null);
                    pageNum = 1;
                    globalPage ++;
                    loadContent(key, 1);
                }
            } else {
                globalPage ++;
                handler.removeCallbacksAndMessages(null);
                showPage(pageNum);

            }
        }

    }

    /**
     * Fetches one key's content and, once units are parsed, makes sure the key's clips are on disk
     * before showing the page; pageKey is the key requested, which may differ from the one on
     * screen until the reply arrives.
     */
    private void loadContent(int pageKey,final int mode) {
        loadingLayout.setVisibility(View.VISIBLE);
        reloadLayout.setVisibility(View.GONE);

        // Paging is disabled until showPage or showError re-enables it, so a second load cannot
        // start while this one is in flight.
        lastButton.setClickable(false);
        nextButton.setClickable(false);
        Map params = new HashMap<>();

        // The multipart form carries the key, the course id and the service name; the reply body
        // arrives as a string that parseUnits reads as JSON.
        params.put("key", RequestBody.create(MultipartBody.FORM, "" + pageKey));
        params.put("course_id", RequestBody.create(MultipartBody.FORM, courseid));
        params.put("service", RequestBody.create(MultipartBody.FORM, "main.s3aContentDetail"));

        apiService.postServiceForm(params).enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                // A null or empty body skips parsing and goes straight to showError with the same
                // mode.
                if (response.body() != null && !"".equals(response.body())) {
                    // parseUnits also sets resource and totalPage, which the steps below and
                    // showPage use.
                    units = parseUnits(response.body());
                    String audioname = "";

                    // audioname is the archive's file name, e.g. a resource of one/two/pack.zip
                    // gives pack.zip; with no resource it stays empty.
                    if(!"".equals(resource)) {
                        String[] tempArr = resource.split("/");
                        audioname = tempArr[tempArr.length - 1];
                    }

                    // localFiles now lists the requested key's folder, or is null when that folder
                    // does not exist; playback checks clip names against it.
                    path = audioRoot + pageKey;
                    file = new File(path);
                    localFiles = file.list();

                    // First case: the archive is already on disk, so at most a local unzip is
                    // needed.
                    if (AppPaths.exists(courseid + "/" + AppPaths.RESOURCE_DIR + "/a/" + audioname)) {
                        // Five local files per unit is the threshold for a complete unpack; fewer,
                        // or no folder yet, means the archive is unpacked (again) and listed afresh.
                        // A reply without units unpacks nothing: a failed one leaves the shown
                        // key's archive name.
                        if (units.size() > 0 && (localFiles == null || localFiles.length < units.size() * 5)) {
                            AppPaths.unzip(audioRoot + audioname, courseid + "/" + AppPaths.RESOURCE_DIR + "/a/" + pageKey);
                            localFiles = file.list();
                        }

                        if (units != null && units.size() > 0) {
                            loadingLayout.setVisibility(View.GONE);
                            reloadLayout.setVisibility(View.GONE);
                            // e.g. 25 units leave 5 on the last page, 20 units leave 0.
                            lastPageSize = units.size() % 10;

                            // (units.size() + 9) / 10 rounds up, e.g. 25 units give page 3 and 20
                            // give page 2.
                            if(mode == 0 ) {
                                pageNum = (units.size() + 9) / 10;
                            } else if (mode == 1) {
                                pageNum = 1;
                            }

                            showPage(pageNum);
                            hornLayout.setVisibility(View.VISIBLE);
                            directoryButton.setVisibility(View.VISIBLE);
                        } else {
                            showError(mode);
                        }
                    } else if(!"".equals(resource) && !AppPaths.exists(courseid + "/" + AppPaths.RESOURCE_DIR + "/a/" + pageKey) || (localFiles != null && localFiles.length < units.size() * 5)) {
                        final String fileName = audioname;
                        apiService.downloadResource(resource).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (!"".equals(response.body()) && response.body() != null) {
                                    // Save and unzip run through a callback, and the page below is
                                    // shown without waiting for them; the unzip lists the shown
                                    // key's folder again.
                                    AppPaths.downloadFile(response.body(), fileName, courseid + "/" + AppPaths.RESOURCE_DIR + "/a", new FileCallback() {
                                        @Override
                                        public void onSuccess(Object result) {
                                            onDownloaded((File) result);
                                        }

                                        public void onDownloaded(File file) {
                                            AppPaths.unzip(file.getAbsolutePath(), courseid + "/" + AppPaths.RESOURCE_DIR + "/a/" + pageKey);
                                            localFiles = new File(path).list();
                                        }

                                        @Override
                                        public void onError(Throwable t) {

                                        }
                                    });

                                }

                                if (units != null && units.size() > 0) {
                                    loadingLayout.setVisibility(View.GONE);
                                    reloadLayout.setVisibility(View.GONE);
                                    lastPageSize = units.size() % 10;

                                    if(mode == 0 ) {
                                        pageNum = (units.size() + 9) / 10;
                                    } else if (mode == 1) {
                                        pageNum = 1;
                                    }

                                    showPage(pageNum);
                                    hornLayout.setVisibility(View.VISIBLE);
                                    directoryButton.setVisibility(View.VISIBLE);
                                } else {
                                    showError(mode);
                                }

                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                // A failed download goes through showError with the load's mode,
                                // just as a failed content fetch does.
                                showError(mode);
                            }


                        });
                    } else if (units != null && units.size() > 0) {
                        loadingLayout.setVisibility(View.GONE);
                        reloadLayout.setVisibility(View.GONE);
                        lastPageSize = units.size() % 10;

                        if(mode == 0 ) {
                            pageNum = (units.size() + 9) / 10;
                        } else if (mode == 1) {
                            pageNum = 1;
                        }

                        showPage(pageNum);
                        hornLayout.setVisibility(View.VISIBLE);
                        directoryButton.setVisibility(View.VISIBLE);
                    } else {
                        showError(mode);
                    }

                } else {
                    showError(mode);
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showError(mode);
            }

        });
    }

    /**
     * Rebuilds words for one page of ten units and hands it to both grids; targetPageNum is
     * 1-based and must lie within the key's pages, since a non-last page reads ten units, e.g.
     * page 2 reads units 10 to 19.
     */
    public void showPage(int targetPageNum) {
        // Recorded as the last drawn units so showError can restore them after a failed paging
        // load.
        shownUnits = units;
        words.clear();

        // The page after the last full ten units takes whatever remains, e.g. page 3 of 25 units
        // covers units 20 to 24.
        if(targetPageNum == units.size() / 10 + 1 ) {

            for (int j = (targetPageNum - 1) * 10; j <= units.size() - 1; j++) {

                for (int k = 0; k < units.get(j).getWords().size(); k++) {

                    words.add(units.get(j).getWords().get(k));

                }
            }
        } else {

            for (int j = (targetPageNum - 1) * 10; j <= targetPageNum * 10 - 1 ; j++) {

                for (int k = 0; k <= units.get(j).getWords().size() - 1; k++) {

                    words.add(units.get(j).getWords().get(k));

                }
            }

        }

        updateAdapters(words);
        // The label shows the cross-key page number, not pageNum, over the server's totalPage.
        pageText.setText(globalPage + "/" + totalPage);
        // Re-enables the paging buttons that loadContent disabled.
        lastButton.setClickable(true);
        nextButton.setClickable(true);
    }


    /**
     * Both adapters get the same list instance, so when showPage clears and refills words both
     * grids see the change on their next bind.
     */
    public void updateAdapters(List<Word> words) {
        if (wordAdapter != null) {
            wordAdapter.setWords(words);
        }

        if (transAdapter != null) {
            transAdapter.setWords(words);
        }
    }

    /**
     * Modes 0 and 1 come from paging, so the current page stays on screen, its units, key, page
     * numbers and audio folder are put back, paging works again and only a toast is shown. Other
     * modes show the reload panel.
     */
    public void showError(int mode) {
        if(mode == 0 || mode == 1) {
            loadingLayout.setVisibility(View.GONE);
            reloadLayout.setVisibility(View.GONE);
            units = shownUnits;
            // Mode 1 follows goNext, which raised the key and set page 1, so the key is lowered
            // and the previous key's last page restored, e.g. 25 units give page 3; mode 0 follows
            // goPrevious and is undone the other way, back to page 1 of the next key.
            if (mode == 1) {
                key--;
                pageNum = (units.size() + 9) / 10;
                globalPage--;
            } else {
                key++;
                pageNum = 1;
                globalPage++;
            }
            path = audioRoot + key;
            localFiles = new File(path).list();
            lastButton.setClickable(true);
            nextButton.setClickable(true);
            showToast("网络出错了，请检查网络设置");
        }  else if (loadingLayout != null && reloadLayout != null) {
            loadingLayout.setVisibility(View.GONE);
            reloadLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflated once and kept; setupWordPage reuses it when the pager asks again.
     */
    private View wordPageView;

    /**
     * Puts the word grid in pager slot 0, swapping out the placeholder only if that slot still
     * holds it, then gives the grid a new layout manager and a new WordPageAdapter.
     */
    private void setupWordPage() {
        if (wordPageView == null) {
            wordPageView = View.inflate(context, R.layout.pronuncition_review_page, null);
        }

        if (wordPageView != null) {
            if ("loading".equals(pageViews.get(0).getTag())) {
                // The placeholder is removed and replaced in pageViews; notifyDataSetChanged makes
                // the pager ask getItemPosition, which reports loading-tagged views as gone, so
                // the slot is rebuilt from pageViews with the real page.
                viewPager.removeView(pageViews.get(0));
                pageViews.set(0, wordPageView);
                viewPager.getAdapter().notifyDataSetChanged();
            }

            wordRecycler = (RecyclerView) wordPageView.findViewById(R.id.recyclerView);
            // Four spans per grid row: the header at position 0 takes two and every other item
            // one.
            wordLayoutManager = new GridLayoutManager(context, 4);
            wordLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position == 0 ? 2 : 1;
                }
            });
            wordRecycler.setLayoutManager(wordLayoutManager);
            wordRecycler.setNestedScrollingEnabled(false);
            wordAdapter = new WordPageAdapter(context, "word");
            wordRecycler.setAdapter(wordAdapter);

        }

    }


    /**
     * Same steps as setupWordPage for slot 1, with an adapter of type "trans" that shows syllables
     * instead of words.
     */
    private void setupTransPage() {

        if (transPageView == null) {
            transPageView = View.inflate(context, R.layout.pronuncition_review_page, null);
        }

        if (transPageView != null) {

            if ("loading".equals(pageViews.get(1).getTag())) {
                viewPager.removeView(pageViews.get(1));
                pageViews.set(1, transPageView);
                viewPager.getAdapter().notifyDataSetChanged();
            }

            transRecycler = (RecyclerView) transPageView.findViewById(R.id.recyclerView);
            transLayoutManager = new GridLayoutManager(context, 4);

            transLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position == 0 ? 2 : 1;
                }
            });

            transRecycler.setLayoutManager(transLayoutManager);
            transRecycler.setNestedScrollingEnabled(false);
            transAdapter = new WordPageAdapter(context, "trans");
            transRecycler.setAdapter(transAdapter);

        }
    }



    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.lastBtn:
                goPrevious();
                break;
            case R.id.nextBtn:
                goNext();
                break;
            // Reload uses mode 2, so a second failure shows the reload panel again instead of
            // rolling back any paging.
            case R.id.tv_reloaddata:
                loadingLayout.setVisibility(View.VISIBLE);
                reloadLayout.setVisibility(View.GONE);
                loadContent(key,2);
                break;
            case R.id.directoryBtn:
                // Stores the current key as key - 1 after "s3a#" under
                // DirectoryActivity.currItemKey, opens DirectoryActivity for this course and
                // finishes this activity.
                PreferenceHelper.setString(context, DirectoryActivity.currItemKey, "s3a#" + (key - 1));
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

                // The first horn press relists the clip folder, so clips unzipped after the page
                // was shown can be found.
                if(firstClick) {
                   file = new File(path);
                    localFiles = file.list();
                }

                // While CommonUtils.isRateLimited(1500) returns true the press is ignored;
                // otherwise it flips playing and calls playSequence, which starts from wordIndex
                // or, when now off, clears the pending steps.
                if(!CommonUtils.isRateLimited(1500)) {
                    playing = !playing;

                    if (playing) {
                        showToast("开始");
                    } else {
                        showToast("暂停");
                    }

                    playSequence(wordIndex);
                }

                firstClick = false;
                break;
        }

    }

    /**
     * File names in the shown key's clip folder, or null when the folder is missing; a word's clip
     * plays only if its name is listed here.
     */
    private String[] localFiles;

    /**
     * One step of the playback loop, re-entered through handler.postDelayed: state 0 refreshes
     * both grids so the highlight follows wordIndex, starts the word's clip if found and schedules
     * state 1 after startDelay; state 1 schedules, after endDelay, the move to the next word. The
     * scheduled steps read wordIndex, not index.
     */
    private void playSequence(final int index) {

        if (!playing) {
            handler.removeCallbacksAndMessages(null);
        } else {
            // An index outside words, as on an empty page, ends the loop without scheduling
            // anything, while playing stays true.
            if (index >= words.size() || index < 0) {
                return;
            }

            switch (playState) {
                case 0:
                    if(wordAdapter != null && transAdapter != null) {
                        wordAdapter.notifyDataSetChanged();
                        transAdapter.notifyDataSetChanged();
                    }

                    String audioURL = words.get(index).getAudiopath();

                    // Only the last path segment of the word's audio path is used, looked up in
                    // the key's folder, e.g. a path of x/y/apple.mp3 plays audioRoot, then the
                    // key, then /apple.mp3.
                    if(!"".equals(audioURL)) {
                        String[] tempArr = audioURL.split("/");

                        if(tempArr.length > 0) {
                            audioName = tempArr[tempArr.length - 1];

                            boolean isFileFound = false;

                            if(localFiles != null) {
                                isFileFound = Arrays.asList(localFiles).contains(audioName);
                            }

                            String fileURL = audioRoot + key + "/" + audioName;

                            // A clip not listed in localFiles is skipped without notice, and the
                            // timing still advances to the next word.
                            if(isFileFound) {
                                playAudio(fileURL);
                            }

                        }

                    }

                    // With startDelay 0 the switch to state 1 is posted at once and does not wait
                    // for the clip to finish.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playState = 1;
                            playSequence(wordIndex);
                        }
                    }, startDelay);

                    break;
                case 1:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playState = 0;
                            // After the last word the loop resets to word 0 and turns playing off,
                            // so the next horn press starts the page from the top.
                            wordIndex++;
                            if (wordIndex < words.size()) {
                                playSequence(wordIndex);
                            } else {
                                wordIndex = 0;
                                playing = false;
                                handler.removeCallbacksAndMessages(null);
                            }
                        }
                    }, endDelay);

                    break;

            }
        }

    }

    /**
     * Plays one clip from a local file path, first stopping and releasing any player held in the
     * static field so this field never drives two clips at once.
     */
    public void playAudio(String fileURL) {

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);//播放音乐流的类型
            mediaPlayer.setDataSource(fileURL);
            // prepare() loads the file synchronously; an IOException is printed and that clip does
            // not play, while the loop in playSequence keeps its timing.
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // 装载完毕回调
                    mediaPlayer.setLooping(false);
                    mediaPlayer.start();
                    // State-1 steps posted after this point wait this many milliseconds.
                    endDelay = mediaPlayer.getDuration();
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns the reply JSON into units: each element of "result" becomes a StoryGroup, its
     * "groupword" entries Words and their "sentences" Sentences, with missing string fields set to
     * empty strings. It also sets resource and totalPage. A reply whose "success" is not "true"
     * yields an empty list, and an errorcode of 400 there opens the login conflict dialog. On a
     * JSONException the units parsed so far are returned.
     */
    public List<StoryGroup> parseUnits(String data) {
        List<StoryGroup> units = new ArrayList<>();
        StoryGroup myUnit = null;
        String group;
        String bankid;
        String image;
        String audio;
        JSONObject rootObject;

        try {
            rootObject = new JSONObject(data);
            String success = "";

            if(rootObject.has("success")) {
                success = rootObject.getString("success");
            }

            if("true".equals(success)) {
                // totalPage is zeroed so a reply without it shows 0 rather than the previous key's
                // total.
                totalPage = 0;
                JSONArray resultArray = null;
                JSONArray groupArray = null;

                if (rootObject.has("totalgroup")) {
                    rootObject.getString("totalgroup");
                }

                // A reply without resource clears it, so audioname in loadContent stays empty.
                if (rootObject.has("resource")) {
                    resource = rootObject.getString("resource");
                } else {
                    resource = "";
                }

                if (rootObject.has("totalPage")) {
                    totalPage = rootObject.getInt("totalPage");
                }

                if (rootObject.has("result")) {
                    resultArray = rootObject.getJSONArray("result");
                }

                if (resultArray != null && resultArray.length() > 0) {

                    // Each unit gets its own list, empty when it has no groupword entries.
                    List<Word> words = null;

                    for (int i = 0; i < resultArray.length(); i++) {

                        myUnit = new StoryGroup();
                        JSONObject objectUnit = (JSONObject) resultArray.get(i);

                        if (objectUnit.has("groupid")) {
                            group = objectUnit.getString("groupid");
                        } else {
                            group = "";
                        }

                        myUnit.setGroupid(group);

                        if (objectUnit.has("bankid")) {
                            bankid = objectUnit.getString("bankid");
                        } else {
                            bankid = "";
                        }

                        myUnit.setBankid(bankid);

                        if (objectUnit.has("image")) {
                            image = objectUnit.getString("image");
                        } else {
                            image = "";
                        }

                        myUnit.setImg(image);

                        if (objectUnit.has("audio")) {
                            audio = objectUnit.getString("audio");
                        } else {
                            audio = "";
                        }

                        myUnit.setStoryaudiopath(audio);

                        if (objectUnit.has("groupword")) {
                            groupArray = objectUnit.getJSONArray("groupword");
                        } else {
                            groupArray = null;
                        }

                        words = new ArrayList<>();
                        if (groupArray != null && groupArray.length() > 0) {

                            Word word = null;

                            for (int j = 0; j < groupArray.length(); j++) {

                                JSONObject objectWord = (JSONObject) groupArray.get(j);
                                word = new Word();

                                if (objectWord.has("id")) {
                                    word.setId(objectWord.getString("id"));
                                } else {
                                    word.setId("");
                                }

                                if (objectWord.has("audio")) {
                                    word.setAudiopath(objectWord.getString("audio"));
                                } else {
                                    word.setAudiopath("");
                                }

                                if (objectWord.has("backwardpath")) {
                                    word.setBackwardpath(objectWord.getString("backwardpath"));
                                } else {
                                    word.setBackwardpath("");
                                }

                                if (objectWord.has("pos")) {
                                    word.setPos(objectWord.getString("pos"));
                                } else {
                                    word.setPos("");
                                }

                                if (objectWord.has("pronunciation")) {
                                    word.setPronunciation(objectWord.getString("pronunciation"));
                                } else {
                                    word.setPronunciation("");
                                }

                                if (objectWord.has("soundmark")) {
                                    word.setSoundmark(objectWord.getString("soundmark"));
                                } else {
                                    word.setSoundmark("");
                                }

                                if (objectWord.has("syllable")) {
                                    word.setSyllable(objectWord.getString("syllable"));
                                } else {
                                    word.setSyllable("");
                                }

                                if (objectWord.has("translate")) {
                                    word.setTranslate(objectWord.getString("translate"));
                                } else {
                                    word.setTranslate("");
                                }

                                if (objectWord.has("word")) {
                                    word.setWord(objectWord.getString("word"));
                                } else {
                                    word.setWord("");
                                }

                                JSONArray sentenceArray = null;

                                if (objectWord.has("sentences")) {
                                    sentenceArray = objectWord.getJSONArray("sentences");
                                }

                                if (sentenceArray != null && sentenceArray.length() > 0) {

                                    Sentence sentence = null;

                                    List<Sentence> sentences = new ArrayList<>();

                                    for (int k = 0; k < sentenceArray.length(); k++) {
                                        sentence = new Sentence();
                                        JSONObject sentenceObject = (JSONObject) sentenceArray.get(k);

                                        if (sentenceObject.has("sentence")) {
                                            sentence.setSentence(sentenceObject.getString("sentence"));
                                        } else {
                                            sentence.setSentence("");
                                        }

                                        if (sentenceObject.has("translate")) {
                                            sentence.setTranslate(sentenceObject.getString("translate"));
                                        } else {
                                            sentence.setTranslate("");
                                        }

                                        sentences.add(sentence);
                                    }

                                    word.setSentences(sentences);

                                }

                                words.add(word);

                            }

                        }

                        myUnit.setWords(words);

                        units.add(myUnit);
                    }

                }

            } else {
                int errorCode = 0;

                if(rootObject.has("errorcode")) {
                    errorCode = rootObject.getInt("errorcode");
                }

                // Only code 400 is acted on; any other error leaves an empty list, which
                // loadContent reports through showError.
                if(errorCode == 400) {
                    showLoginConflictDialog(errorCode);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return units;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // With playing off and the handler cleared, the loop is idle when the activity comes back;
        // the horn must be pressed again.
        playing = false;
        PreferenceHelper.setString(context, DirectoryActivity.currItemKey, "s3a#" + (key - 1));
        // The state comes from the current fields, e.g. course c1 on key 2, page 3, word 7 is
        // stored as c1#2#3#7.
        PreferenceHelper.setString(context, HISTORY_KEY, courseid + "#" + key + "#" + pageNum + "#" + wordIndex);
        // restoreProgress reads the key from the intent on resume, so it keeps the key shown now.
        getIntent().putExtra(KEY, key);
        handler.removeCallbacksAndMessages(null);

        if(wordIndex == words.size()) {
            wordIndex = 0;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // releasePlayer also empties the handler first, so no playback step runs after destroy.
        releasePlayer();
        context = null;
        apiService = null;
    }

    private void releasePlayer() {
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private RelativeLayout bottomBarBg;
    private TextView point1;
    private TextView point2;
    private ArrayList<View> pageViews;

    /**
     * Moves the two dot indicators to the selected pager page and builds a page lazily if its slot
     * still holds a placeholder.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // Position 0 is the word grid and 1 the syllable grid; shape_circle_card marks the
            // selected page's dot and shape_quan the other.
            if (position == 0) {
                point1.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_circle_card));
                point2.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_quan));

                bottomBarBg.setVisibility(View.VISIBLE);

            } else {
                point1.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_quan));
                point2.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_circle_card));

                bottomBarBg.setVisibility(View.VISIBLE);

            }

            // A swipe to a slot still holding its placeholder builds that page now.
            if (position == 0 && "loading".equals(pageViews.get(position).getTag())) {
                setupWordPage();
            } else if (position == 1 && "loading".equals(pageViews.get(position).getTag())) {
                setupTransPage();
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Serves pageViews as the pager's pages, adding and removing those same views rather than
     * creating new ones.
     */
    private class LoadingPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Placeholders report POSITION_NONE, so after notifyDataSetChanged the pager drops
            // them and instantiates the slot again from pageViews, which by then holds the real
            // page; other views keep their position.
            if ("loading".equals(((View) object).getTag())) {
                return POSITION_NONE;
            } else {
                return super.getItemPosition(object);
            }
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pageViews.get(position));
            return pageViews.get(position);
        }
    }

    private View transPageView;

    /**
     * Grid of a header cell followed by rows of five words; type "trans" shows each word's
     * syllable with coloured parts, any other type shows the word text.
     */
    private class WordPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_FIRST = 0;
        private final int VIEW_TYPE_WORD = 1;
        /**
         * After setWords this is the activity's words list itself, not a copy.
         */
        private List<Word> words = new ArrayList<>();
        private String type;
        private Context context;

        private WordPageAdapter(Context context, String type) {

            this.type = type;
            this.context = context;

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == VIEW_TYPE_FIRST ?
                    new NumberHolder(View.inflate(context, R.layout.item_proreview_first, null)) :
                    new WordRowHolder(View.inflate(context, R.layout.proreview_item_word, null));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof NumberHolder) {
                ((NumberHolder) holder).setNumber();
            } else if (holder instanceof WordRowHolder) {
                ((WordRowHolder) holder).bindRow(position);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? VIEW_TYPE_FIRST : VIEW_TYPE_WORD;
        }

        @Override
        public int getItemCount() {
            // Counts whole groups of five, n = words.size() / 5: n of 0 gives no items at all, n
            // from 1 to 9 gives the header plus n rows, and 10 or more gives the cap of 11. E.g.
            // 23 words give n = 4 and 5 items, so rows come only from complete groups of five.
            return words.size() / 5 > 0 ? words.size() / 5 > 1 ? words.size() / 5 < 10 ? words.size() / 5 + 1 : 11 : 2 : 0;
        }

        public void setWords(List<Word> words) {
            // A null list is ignored and the previous words stay.
            if (words != null) {
                this.words = words;
                notifyDataSetChanged();
            }
        }


        /**
         * One grid row of five word cells with their backgrounds; row position p shows words (p -
         * 1) * 5 to (p - 1) * 5 + 4, e.g. row 2 shows words 5 to 9.
         */
        private class WordRowHolder extends RecyclerView.ViewHolder {

            TextView firstLabel;
            TextView word1View;
            TextView word2View;
            TextView word3View;
            TextView word4View;
            TextView word5View;


            RelativeLayout bg1;
            RelativeLayout bg2;
            RelativeLayout bg3;
            RelativeLayout bg4;
            RelativeLayout bg5;


            private WordRowHolder(View view) {
                super(view);
                firstLabel = (TextView) view.findViewById(R.id.first);

                word1View = (TextView) view.findViewById(R.id.word1);
                word2View = (TextView) view.findViewById(R.id.word2);
                word3View = (TextView) view.findViewById(R.id.word3);
                word4View = (TextView) view.findViewById(R.id.word4);
                word5View = (TextView) view.findViewById(R.id.word5);

                bg1 = (RelativeLayout) view.findViewById(R.id.rel_bg1);
                bg2 = (RelativeLayout) view.findViewById(R.id.rel_bg2);
                bg3 = (RelativeLayout) view.findViewById(R.id.rel_bg3);
                bg4 = (RelativeLayout) view.findViewById(R.id.rel_bg4);
                bg5 = (RelativeLayout) view.findViewById(R.id.rel_bg5);
            }

            private void bindRow(int position) {

                // Row 1 is labelled with ordinals[0] and row 10 with ordinals[9]; position 0 is
                // the header and binds through NumberHolder instead.
                if (position > 0) {
                    firstLabel.setText("the " + ordinals[position - 1] + " group");
                }

                // e.g. wordIndex 7 highlights row 2 (7 / 5 + 1) and its third cell (7 % 5 = 2).
                int offset = wordIndex % 5;

                // In the playing row the five cells are whitened, then the cell being played is
                // tinted; every other row is all white.
                if (wordIndex / 5 + 1 == position && playing) {
                    bg1.setBackgroundColor(getResources().getColor(R.color.white));
                    bg2.setBackgroundColor(getResources().getColor(R.color.white));
                    bg3.setBackgroundColor(getResources().getColor(R.color.white));
                    bg4.setBackgroundColor(getResources().getColor(R.color.white));
                    bg5.setBackgroundColor(getResources().getColor(R.color.white));

                    if (offset == 0) {
                        bg1.setBackgroundColor(getResources().getColor(R.color.color_f4fcff));
                    } else if (offset == 1) {
                        bg2.setBackgroundColor(getResources().getColor(R.color.color_f4fcff));
                    } else if (offset == 2) {
                        bg3.setBackgroundColor(getResources().getColor(R.color.color_f4fcff));
                    } else if (offset == 3) {
                        bg4.setBackgroundColor(getResources().getColor(R.color.color_f4fcff));
                    } else if (offset == 4) {
                        bg5.setBackgroundColor(getResources().getColor(R.color.color_f4fcff));
                    } else {
                        bg1.setBackgroundColor(getResources().getColor(R.color.white));
                        bg2.setBackgroundColor(getResources().getColor(R.color.white));
                        bg3.setBackgroundColor(getResources().getColor(R.color.white));
                        bg4.setBackgroundColor(getResources().getColor(R.color.white));
                        bg5.setBackgroundColor(getResources().getColor(R.color.white));
                    }
                } else {
                    bg1.setBackgroundColor(getResources().getColor(R.color.white));
                    bg2.setBackgroundColor(getResources().getColor(R.color.white));
                    bg3.setBackgroundColor(getResources().getColor(R.color.white));
                    bg4.setBackgroundColor(getResources().getColor(R.color.white));
                    bg5.setBackgroundColor(getResources().getColor(R.color.white));
                }

                if (type.equals("trans")) {

                    if (words.size() > 0) {
                        // Rows counted by getItemCount each hold five words, so the five reads
                        // from the row's first index stay within words.
                        if (position * 5 - 5 + 4 <= words.size()) {
                            SpannableString str1 = buildSyllable(words.get(position * 5 - 5).getSyllable());
                            word1View.setText(str1);
                            SpannableString str2 = buildSyllable(words.get(position * 5 - 5 + 1).getSyllable());
                            word2View.setText(str2);
                            SpannableString str3 = buildSyllable(words.get(position * 5 - 5 + 2).getSyllable());
                            word3View.setText(str3);
                            SpannableString str4 = buildSyllable(words.get(position * 5 - 5 + 3).getSyllable());
                            word4View.setText(str4);
                            SpannableString str5 = buildSyllable(words.get(position * 5 - 5 + 4).getSyllable());
                            word5View.setText(str5);
                        }
                    }

                } else {

                    if (words.size() > 0) {
                        if (position * 5 - 5 + 4 <= words.size()) {
                            String word1 = words.get(position * 5 - 5).getWord();
                            word1View.setText(word1);
                            String word2 = words.get(position * 5 - 5 + 1).getWord();
                            word2View.setText(word2);
                            String word3 = words.get(position * 5 - 5 + 2).getWord();
                            word3View.setText(word3);
                            String word4 = words.get(position * 5 - 5 + 3).getWord();
                            word4View.setText(word4);
                            String word5 = words.get(position * 5 - 5 + 4).getWord();
                            word5View.setText(word5);
                        }
                    }

                }

            }

            /**
             * Returns null for an empty syllable. Text with '*' has every '*' and '~' removed; the
             * segment after the first '*' and the segment after the first '~' are coloured, each
             * found at its first occurrence in the cleaned text. E.g. "ab*cd*e~f~g" becomes
             * "abcdefg" with "cd" and "f" coloured. '~' is handled only in text that also has '*';
             * other text is coloured whole in the plain colour.
             */
            private SpannableString buildSyllable(String syllable) {
                SpannableString result = null;

                if (!"".equals(syllable)) {
                    if (syllable.contains("*")) {
                        String[] tildeParts;
                        String firstPart = syllable.split("\\*")[1];
                        String tempSyllable = syllable.replace("*", "");
                        tildeParts = new String[0];

                        if (tempSyllable.contains("~")) {
                            tildeParts = tempSyllable.split("~");
                            tempSyllable = tempSyllable.replace("~", "");
                        }

                        result = new SpannableString(tempSyllable);

                        int firstStart = tempSyllable.indexOf(firstPart);
                        int firstEnd = tempSyllable.indexOf(firstPart) + firstPart.length();

                        result.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_48b6e7)), firstStart, firstEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        if (tildeParts.length > 1) {
                            String secondPart = tildeParts[1];
                            int secondStart = tempSyllable.indexOf(secondPart);
                            int secondEnd = tempSyllable.indexOf(secondPart) + secondPart.length();

                            result.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_48b6e7)), secondStart, secondEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                    } else {
                        result = new SpannableString(syllable);
                        result.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_6c6c6c)), 0, syllable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                }

                return result;
            }
        }

        /**
         * Header cell showing the page number within the current key (pageNum), read afresh each
         * time the adapter rebinds it.
         */
        private class NumberHolder extends RecyclerView.ViewHolder {
            TextView numberText;

            private NumberHolder(View view) {
                super(view);
                numberText = (TextView) view.findViewById(R.id.text_number);
            }

            private void setNumber() {
                numberText.setText(pageNum + "");
            }
        }
    }
}
