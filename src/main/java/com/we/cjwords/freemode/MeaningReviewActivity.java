/*
 * Shows a word-review screen for one numbered key of a course, ten word groups per page.
 * loadContent posts the key and course id, and parseGroups turns the JSON reply into StoryGroup
 * and Word lists. It also makes sure the key's audio zip is unzipped into its own folder, then
 * showPage flattens the current ten groups into words. Both ViewPager pages share that list: a
 * grid of five-word rows, and a list with each group's image, story audio button, translations and
 * colored syllables. A Handler drives playSequence word by word through wordIndex and wordStep.
 * onPause saves course, key, page and word index, which restoreState reads back in onResume before
 * the next load.
 */
package com.we.cjwords.freemode;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MultipartBody;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.we.cjwords.ApiClient;
import com.we.cjwords.ApiClient.ApiService;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.base.FileCallback;
import com.we.cjwords.common.bean.Sentence;
import com.we.cjwords.common.bean.StoryGroup;
import com.we.cjwords.common.bean.Word;
import com.we.cjwords.util.AppPaths;
import com.we.cjwords.util.CommonUtils;
import com.we.cjwords.util.ImageLoader;
import com.we.cjwords.util.PreferenceHelper;
import com.we.cjwords.view.CircleImageView;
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

public class MeaningReviewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra holding the numbered key sent to the server; restoreState reads it with -1 as
     * default, and onPause writes the key being shown back into it.
     */
    public static String KEY = "key";

    /**
     * Intent extra with the course id; it goes into the request and into every folder path under
     * courseDir.
     */
    public static String KEY_COURSE_ID = "course_id";

    /**
     * Intent extra giving the highest key; goNext never moves key above it.
     */
    public static String KEY_MENU_NUM = "menunum";

    /**
     * Preference key for the saved position, stored as "courseid#key#page#wordIndex".
     */
    public static String HISTORY_KEY = "historys3b";

    /**
     * Pager page 0, the grid of word rows; it takes the place of the first loading placeholder.
     */
    private View wordPage;

    /**
     * Pager page 1, the list of story rows with images, translations and syllables.
     */
    private View listPage;

    /**
     * Backing list for PagePagerAdapter; it starts with two views tagged "loading" that
     * setupWordPage and setupListPage replace.
     */
    private ArrayList<View> pages;

    /**
     * bottomBar holds the previous/next buttons and is visible only while pager page 0 is
     * selected.
     */
    private RelativeLayout lastButton, nextButton, bottomBar;

    private CustomViewPager viewPager;

    /**
     * Two dot indicators; the selected page's dot gets the filled circle drawable.
     */
    private TextView point1View, point2View;

    private RecyclerView wordRecycler;

    private GridLayoutManager wordLayoutManager;

    private WordGroupAdapter wordGroupAdapter;

    private RelativeLayout returnLayout;

    private RelativeLayout hornLayout;

    private String courseName;

    private ApiService apiService;

    private Context context;

    /**
     * groups holds the parsed groups of the key being loaded; shownGroups keeps the list last
     * passed to showPage, so handleNetworkError can put it back when a page change fails.
     */
    private List<StoryGroup> groups = new ArrayList<>();
    private List<StoryGroup> shownGroups = new ArrayList<>();

    /**
     * Flat list of the words on the current page, five per group; both adapters hold this same
     * list object, which showPage clears and refills.
     */
    private List<Word> words = new ArrayList<>();

    /**
     * Index into words of the word being played and highlighted; it is saved in the history and
     * restored on resume.
     */
    private int wordIndex = 0;

    /**
     * Playback step: 0 highlights and plays the word, then schedules step 1; step 1 waits
     * audioDelay and moves to the next word.
     */
    private int wordStep = 0;

    /**
     * One-based page of ten groups within the current key.
     */
    private int currentPage = 1;

    /**
     * True while a story audio plays; a second click on the same row's background pauses it.
     */
    private boolean storyPlaying = false;

    /**
     * True while the horn's word-by-word playback runs; each playSequence step checks it.
     */
    private boolean playing = false;

    /**
     * Delay in milliseconds between starting a word's audio and scheduling the wait of step 1.
     */
    private int firstDelay = 0;

    //发音间隔时间，等于单词发音的时长
    private int audioDelay = 1 * 1000;

    /**
     * Position in milliseconds where the story audio resumes; it is set on pause, used by seekTo
     * once prepared, and reset to 0 on completion.
     */
    private int playbackPosition = 0;

    /**
     * Every delayed playback step is posted here; removeCallbacksAndMessages(null) cancels them on
     * paging, pausing and story playback.
     */
    private Handler handler = new Handler();

    private WordPageAdapter wordPageAdapter;

    /**
     * Offset in pixels that SpacingItemDecoration puts around each grid cell.
     */
    private int itemSpacing = 15;

    /**
     * Total page count from the reply's "totalPage", shown after the slash in the page indicator.
     */
    private int totalPages;

    /**
     * One player shared by word and story audio; playAudio stops and releases the previous one
     * before creating a new one, so only one clip plays at a time.
     */
    private static MediaPlayer mediaPlayer = null;

    private TextView pageView, directoryView;

    private TextView titleView;

    private LinearLayout loadingLayout;

    private RelativeLayout reloadLayout;

    private ListView listView;

    private GridLayoutManager listLayoutManager;

    /**
     * Base folder of the course's unzipped audio; key n's files go to courseDir + n.
     */
    private String courseDir = "";

    /**
     * Names of the files in the current key's folder; playSequence plays a word only when its file
     * name is in this array.
     */
    private String[] cachedFiles;

    /**
     * Labels for the grid rows; bindWordRow reads entry position - 1, so positions 1 to 10 are
     * covered.
     */
    private String[] ordinalNames = new String[]{"first", "second", "third", "forth", "fifth", "sixth",
            "seventh", "eighth", "ninth", "tenth"};

    /**
     * Current key; goPrevious keeps it at least 1, and goNext keeps it at most maxKey.
     */
    private int key = 0;

    /**
     * Key read from the saved history; when it differs from key, the saved page and word index are
     * dropped.
     */
    private int savedKey = 0;

    private int maxKey = 0;

    private String courseid = "";

    private File file;

    /**
     * groups.size() % 10, the number of groups on a partly filled last page; 0 means the last page
     * is full, which changes how goNext counts pages.
     */
    private int lastPageCount = 0;

    private String savedHistory = "";

    //课程资源路径
    private String path = "";

    //数据资源网络路径
    private String resourceUrl = "";

    /**
     * Last path segment of the word audio being played; it is matched against cachedFiles.
     */
    private String audioFileName = "";

    /**
     * True until the horn's first press, which lists the current key's folder again before
     * playing.
     */
    private boolean firstHornClick = true;

    /**
     * Row of the list whose story button shows the pause icon; -1 when no row has been clicked
     * since the last page change.
     */
    private int playingIndex = -1;

    /**
     * When true, bindRow shows the play icon on every row, whatever playingIndex says.
     */
    private boolean storyPaused = false;

    /**
     * Story audio path of the row last clicked.
     */
    String storyAudioPath = "";

    /**
     * Compared with storyAudioPath, so a click on the same row pauses instead of restarting, and a
     * click on another row starts that row's story.
     */
    String lastStoryAudioPath = "";

    private String savedCourseId = "";//存储课程Id，判断缓存课程是否同一课程

    private boolean pendingFlag = false;

    private int globalPage = 1;//实际的页码，显示在底部

    private int mIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meaning_review_activity);
        // The adapters and listeners below read this field, which is reset to null in onDestroy.
        context = this;
        apiService = new ApiClient().createService();
        courseid = getIntent().getStringExtra(KEY_COURSE_ID);
        key = getIntent().getIntExtra(KEY, 0);
        maxKey = getIntent().getIntExtra(KEY_MENU_NUM, 0);
        courseName = getIntent().getStringExtra("course_name");
        // For course id "12", this is ROOT_PATH + "/12/" + S3_DIR + "/b/"; loadContent appends the
        // key for the unzip folder.
        courseDir = AppPaths.ROOT_PATH + File.separator + courseid + "/" + AppPaths.S3_DIR + "/b/";
        // Only the views are built here; data is loaded in onResume, so loading runs again each
        // time the screen comes back.
        initView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps the new intent so the next restoreState reads its key and not the old one.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        storyPaused = false;
        // restoreState must run first, so currentPage and wordIndex are set before
        // loadContent(key, 2) shows the kept page.
        restoreState();
        loadContent(key, 2);
    }

    private void restoreState() {
        // The key comes from the intent again, which onPause refreshes with the key last shown.
        key = getIntent().getIntExtra(KEY, -1);
        savedHistory = PreferenceHelper.getString
                (context, HISTORY_KEY, "");
        if (!"".equals(savedHistory) && savedHistory.contains("#")) {
            savedCourseId = savedHistory.split("#")[0];
            // The saved string needs at least four "#"-separated parts, and the last three must be
            // integers, or the split index or Integer.valueOf throws.
            savedKey = Integer.valueOf(savedHistory.split("#")[1]);
            currentPage = Integer.valueOf(savedHistory.split("#")[2]);
            wordIndex = Integer.valueOf(savedHistory.split("#")[3]);
        }
        // For history "c7#3#2#4" with intent key 3 in course c7, page 2 and word 4 are kept and
        // globalPage is 2*3+2 = 8; with key 4, page and index reset and globalPage is 3*3+1 = 10.
        if (key != savedKey || !courseid.equals(savedCourseId)) {
            wordIndex = 0;
            currentPage = 1;
        }
        globalPage = (key - 1) * 3 + currentPage; //每页3小页
    }

    private void initView() {
        findViewById(R.id.tv_first_page).setVisibility(View.VISIBLE);
        returnLayout = (RelativeLayout) findViewById(R.id.relyout_return);
        returnLayout.setOnClickListener(this);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
        reloadLayout = (RelativeLayout) findViewById(R.id.relyout_reloaddata);
        findViewById(R.id.tv_reloaddata).setOnClickListener(this);
        hornLayout = (RelativeLayout) findViewById(R.id.rel_horn);
        directoryView = (TextView) findViewById(R.id.directoryBtn);
        directoryView.setOnClickListener(this);
        pageView = (TextView) findViewById(R.id.pageBtn);
        titleView = (TextView) findViewById(R.id.title_name);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.s3b_name));
        hornLayout.setOnClickListener(this);
        findViewById(R.id.directoryBtn).setOnClickListener(this);
        bottomBar = (RelativeLayout) findViewById(R.id.bottom_btn_bg);
        lastButton = (RelativeLayout) findViewById(R.id.lastBtn);
        nextButton = (RelativeLayout) findViewById(R.id.nextBtn);
        lastButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        point1View = (TextView) findViewById(R.id.tv_point1);
        point2View = (TextView) findViewById(R.id.tv_point2);
        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        viewPager.setPagingEnabled(true);
        pages = new ArrayList<>();
        // Placeholders are tagged "loading" so getItemPosition returns POSITION_NONE for them and
        // the pager rebuilds that slot once a real page replaces it.
        View loadingPage = View.inflate(context, R.layout.loading, null);
        View loadingPage2 = View.inflate(context, R.layout.loading, null);
        loadingPage.setTag("loading");
        loadingPage2.setTag("loading");
        pages.add(loadingPage);
        pages.add(loadingPage2);
        setupPages();
    }

    private void setupPages() {
        // The adapter must be set before setupWordPage and setupListPage, which call
        // viewPager.getAdapter().notifyDataSetChanged().
        PagePagerAdapter adapter = new PagePagerAdapter();
        viewPager.setPagingEnabled(true);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        setupWordPage();
        setupListPage();
    }

    /**
     * 加载课程数据
     */
    private void loadContent(int id, final int flag) {
        //显示加载界面
        loadingLayout.setVisibility(View.VISIBLE);
        // Shows the loading panel until one of the callbacks below shows a page or calls
        // handleNetworkError.
        reloadLayout.setVisibility(View.GONE);
        //防止页码没获取到就点击底部按钮，导致出错
        lastButton.setClickable(false);
        nextButton.setClickable(false);
        // flag picks the page shown after loading: 0 comes from goPrevious and opens the last
        // ten-group page (30 groups give page 3, 23 give page 3), 1 opens page 1, 2 keeps
        // currentPage.
        Map params = new HashMap<>();
        // The request is a multipart form of three text parts: key, course_id and the service
        // name; the reply body arrives as a String.
        params.put("key", RequestBody.create(MultipartBody.FORM, id + ""));
        params.put("course_id", RequestBody.create(MultipartBody.FORM, courseid));
        String service = "main.s3bContentDetail";
        params.put("service", RequestBody.create(MultipartBody.FORM, service));
        Call<String> call = apiService.postServiceForm(params);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // A null or empty body is treated like a network failure and handled by
                // handleNetworkError with the same flag.
                if (response.body() != null && !"".equals(response.body())) {
                    // Besides the list, parseGroups sets resourceUrl and totalPages; a reply that
                    // fails to parse gives an empty list.
                    groups = parseGroups(response.body());
                    String zipName = "";
                    // The zip name is the last segment of resourceUrl, for example "k3.zip" from
                    // ".../res/k3.zip"; with no resource URL it stays empty.
                    if (!"".equals(resourceUrl)) {
                        String arr[] = resourceUrl.split("/");
                        zipName = arr[arr.length - 1];
                    }
                    String resPath = courseid + "/" + AppPaths.S3_DIR + "/b/" + zipName;
                    path = courseDir + id;
                    file = new File(path);
                    // File.list returns null when the key's folder does not exist yet.
                    cachedFiles = file.list();
                    // There are three cases: the zip is already saved, so it is unzipped again if
                    // files are short; the zip and folder are both missing, so it is downloaded;
                    // otherwise the groups are shown with whatever files exist.
                    if (AppPaths.exists(resPath)) {
                        //考虑到会有新数据的情况; a reply without groups unzips nothing (a
                        // failed one leaves the shown key's zip name)
                        if (groups.size() > 0 && (cachedFiles == null ||
                                cachedFiles.length < groups.size() * 5)) {
                            AppPaths.unzip(courseDir + zipName, courseid + "/"
                                    + AppPaths.S3_DIR + "/b/" + id);
                            cachedFiles = file.list();
                        }
                        if (groups != null && groups.size() > 0) {
                            loadingLayout.setVisibility(View.GONE);
                            reloadLayout.setVisibility(View.GONE);
                            // For example, 23 groups give 3 here and 30 groups give 0.
                            lastPageCount = groups.size() % 10;
                            if (flag == 0) { //点回上一页
                                currentPage = (groups.size() + 9) / 10;
                            } else if (flag == 1) { //点下一页
                                currentPage = 1;
                            }
                            showPage(currentPage);
                            hornLayout.setVisibility(View.VISIBLE);
                            directoryView.setVisibility(View.VISIBLE);
                        } else {
                            // A reply with no groups counts as a failed load for this flag.
                            handleNetworkError(flag);
                        }
                    } else if(!"".equals(resourceUrl) && !AppPaths.exists(courseid + "/" + AppPaths.S3_DIR +
                            "/b/" + id)){
                        final String finalZipName = zipName;
                        // The groups are shown in this callback right after the body is handed to
                        // downloadFile; cachedFiles is listed again only in onFileReady, so words
                        // become playable once that has run.
                        apiService.downloadResource(resourceUrl).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                // The body is checked before use; with no body nothing is saved,
                                // but the parsed groups are still shown below.
                                if (!"".equals(response.body()) && response.body() != null) {
                                    AppPaths.downloadFile(response.body(), finalZipName,
                                            courseid + "/" + AppPaths.S3_DIR + "/b", new FileCallback() {
                                        @Override
                                        public void onSuccess(Object object) {
                                            onFileReady((File) object);
                                        }

                                        public void onFileReady(File file) {
                                            String zipPath = file.getAbsolutePath();
                                            AppPaths.unzip(zipPath, courseid + "/" + AppPaths.S3_DIR
                                                    + "/b/" + id);
                                            // The shown key's folder is listed again, as the horn's first press does.
                                            cachedFiles = new File(path).list();
                                        }

                                        @Override
                                        public void onError(Throwable cause) {

                                        }
                                    });
                                }
                                if (groups != null && groups.size() > 0) {
                                    loadingLayout.setVisibility(View.GONE);
                                    reloadLayout.setVisibility(View.GONE);
                                    lastPageCount = groups.size() % 10;
                                    if (flag == 0) { //点回上一页
                                        currentPage = (groups.size() + 9) / 10;
                                    } else if (flag == 1) { //点下一页
                                        currentPage = 1;
                                    }
                                    showPage(currentPage);
                                    hornLayout.setVisibility(View.VISIBLE);
                                    directoryView.setVisibility(View.VISIBLE);
                                } else {
                                    handleNetworkError(flag);
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                // A failed download rolls the page change back even though the
                                // groups were parsed.
                                handleNetworkError(flag);
                            }
                        });
                    } else {
                        // This case is reached when no resource URL came back or the key's folder
                        // already exists; the groups are shown from what is on disk.
                        if (groups != null && groups.size() > 0) {
                            loadingLayout.setVisibility(View.GONE);
                            reloadLayout.setVisibility(View.GONE);
                            lastPageCount = groups.size() % 10;
                            if (flag == 0) { //点回上一页
                                currentPage = (groups.size() + 9) / 10;
                            } else if (flag == 1) { //点下一页
                                currentPage = 1;
                            }
                            showPage(currentPage);
                            hornLayout.setVisibility(View.VISIBLE);
                            directoryView.setVisibility(View.VISIBLE);
                        } else {
                            handleNetworkError(flag);
                        }
                    }

                } else {
                    handleNetworkError(flag);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                handleNetworkError(flag);
            }
        });
    }

    /**
     * 底部显示页码
     *
     * @param currentPage
     */
    public void showPage(int currentPage) {
        // The list shown is recorded here so handleNetworkError can restore it; globalPage is not
        // changed here, so callers update it first.
        shownGroups = groups;
        words.clear();
        // This branch takes the partly filled last page: with 23 groups, page 3 takes groups 20 to
        // 22, while page 1 takes groups 0 to 9 in the other branch.
        if (currentPage == groups.size() / 10 + 1) {
            for (int i = (currentPage - 1) * 10; i <= groups.size() - 1; i++) {
                for (int j = 0; j < groups.get(i).getWords().size(); j++) {
                    words.add(groups.get(i).getWords().get(j));
                }
            }
        } else {
            for (int i = (currentPage - 1) * 10; i <= currentPage * 10 - 1; i++) {
                for (int j = 0; j < groups.get(i).getWords().size(); j++) {
                    words.add(groups.get(i).getWords().get(j));
                }
            }
        }
        setWordsToAdapters(words);
        // For key 2 and page 3 with three pages per key, this shows "6/" followed by the server's
        // totalPage.
        pageView.setText(globalPage + "/" + totalPages);
        // The bottom buttons are re-enabled here, and by handleNetworkError when a page change
        // fails.
        lastButton.setClickable(true);
        nextButton.setClickable(true);
    }

    /**
     * 给相应Adapter设置数据并刷新
     *
     * @param words
     */
    public void setWordsToAdapters(List<Word> words) {
        if (wordGroupAdapter != null) {
            wordGroupAdapter.setWords(words);
        }
        if (wordPageAdapter != null) {
            wordPageAdapter.setWords(words);
        }
    }

    /**
     * 初始化加载和断网时的界面
     *
     * @param flag
     */
    public void handleNetworkError(int flag) {
        //发生异常时，flag=1加载首页，2停留在当前页
        // A failed page change puts the groups, key, page numbers and audio folder back to the
        // page still shown and makes paging work again.
        if (flag == 0 || flag == 1) {
            loadingLayout.setVisibility(View.GONE);
            reloadLayout.setVisibility(View.GONE);
            groups = shownGroups;
            if (flag == 1) {
                // For flag 1, goNext had raised key and globalPage and set page 1, so they step
                // back and the page becomes the restored list's last, e.g. 23 groups give 3. For
                // flag 0, goPrevious had lowered them, so they step up to page 1. showPage is not
                // called, so the words on screen stay.
                key--;
                currentPage = (groups.size() + 9) / 10;
                globalPage--;
            } else {
                key++;
                currentPage = 1;
                globalPage++;
            }
            path = courseDir + key;
            // The folder listing must match the restored key, or playSequence would look for files
            // in the other key's folder.
            cachedFiles = new File(path).list();
            lastButton.setClickable(true);
            nextButton.setClickable(true);
            showToast("网络出错了，请检查网络设置");
        } else {
            // Flag 2 comes from resume or reload; it shows the reload panel, whose button calls
            // loadContent(key, 2) again.
            if (loadingLayout != null && reloadLayout != null) {
                loadingLayout.setVisibility(View.GONE);
                reloadLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupWordPage() {
        if (wordPage == null) {
            wordPage = View.inflate(context, R.layout.pronuncition_review_page, null);
        }
        if (wordPage != null) {
            // The swap happens only while slot 0 still holds the placeholder, so a later call
            // keeps the same view.
            if ("loading".equals(pages.get(0).getTag())) {
                viewPager.removeView(pages.get(0));
                pages.set(0, wordPage);
                viewPager.getAdapter().notifyDataSetChanged();
            }
            wordRecycler = (RecyclerView) wordPage.findViewById(R.id.recyclerView);
            // A four-column grid; adapter position 0, the page-number header, spans two columns,
            // and each word row spans one.
            wordLayoutManager = new GridLayoutManager(context, 4);
            wordLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (position == 0) {
                        return 2;
                    } else {
                        return 1;
                    }
                }
            });
            wordRecycler.setLayoutManager(wordLayoutManager);
            wordRecycler.setNestedScrollingEnabled(false);
            // A new decoration is added on each call, so each cell gets itemSpacing on the left,
            // right and bottom.
            wordRecycler.addItemDecoration(new SpacingItemDecoration(itemSpacing));
            wordGroupAdapter = new WordGroupAdapter(context);
            wordRecycler.setAdapter(wordGroupAdapter);
        }
    }

    private void setupListPage() {
        if (listPage == null) {
            listPage = View.inflate(context, R.layout.listview_page, null);
        }
        if (listPage != null) {
            // As on page 0, the placeholder is replaced only once, and the pager refreshes so the
            // list view is attached.
            if ("loading".equals(pages.get(1).getTag())) {
                viewPager.removeView(pages.get(1));
                pages.set(1, listPage);
                viewPager.getAdapter().notifyDataSetChanged();
            }
            listView = (ListView) listPage.findViewById(R.id.listview);
            listLayoutManager = new GridLayoutManager(context, 1);
            // The ListView gets its rows from this adapter, which setWordsToAdapters feeds.
            wordPageAdapter = new WordPageAdapter();
            listView.setAdapter(wordPageAdapter);
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks from the back button, paging buttons, reload, directory and horn all come through
        // this switch.
        switch (view.getId()) {
            case R.id.lastBtn:
                goPrevious();
                break;
            case R.id.nextBtn:
                goNext();
                break;
            case R.id.relyout_return:
                finish();
                break;
            case R.id.tv_reloaddata:
                loadingLayout.setVisibility(View.VISIBLE);
                reloadLayout.setVisibility(View.GONE);
                // Reload keeps the current page by passing flag 2.
                loadContent(key, 2);
                break;
            case R.id.directoryBtn:
                // DirectoryActivity gets "s3b#" and the zero-based key, e.g. "s3b#2" for key 3;
                // this screen then finishes, so it does not stay behind the directory.
                PreferenceHelper.setString(context, DirectoryActivity.currItemKey,
                        "s3b" + "#" + (key - 1));
                Intent intent = new Intent(context, DirectoryActivity.class);
                intent.putExtra("course_id", courseid);
                intent.putExtra("course_name", courseName);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.act_enter_up_in, R.anim.act_exit_down_out);
                break;
            case R.id.rel_horn:
                // On the first press the current key's folder is listed again, so files unzipped
                // after the last listing can be found.
                if (firstHornClick) {
                    file = new File(path);
                    cachedFiles = file.list();
                }
                //防止频繁点击
                if (!CommonUtils.isRateLimited(1500)) {
                    // The press toggles word playback; when CommonUtils.isRateLimited(1500)
                    // returns true, only firstHornClick is cleared.
                    playing = !playing;
                    if (playing) {
                        showToast("开始");
                        storyPlaying = false;
                        // Starting word playback pauses any story audio, keeps its position for a
                        // later resume, and sets storyPaused so every row shows the play icon.
                        storyPaused = true;
                        wordPageAdapter.notifyDataSetChanged();
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            playbackPosition = mediaPlayer.getCurrentPosition();
                        }
                    } else {
                        showToast("暂停");
                    }
                    // This is called in both cases: when playing it starts from the saved
                    // wordIndex, and when stopped it cancels pending steps.
                    playSequence(wordIndex);
                }
                firstHornClick = false;
                break;
            default:
                break;
        }
    }

    /**
     * 底部返回上页按钮监听
     */
    public void goPrevious() {
        // The word position and playback are reset before the page changes, so the new page starts
        // from its first word.
        currentPage--;
        wordIndex = 0;
        wordStep = 0;
        playing = false;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        playingIndex = -1;
        // For example, page 1 of key 4 becomes page 0, so key 3 is loaded and opened on its last
        // page; at key 1 the page stays 1, a toast is shown, and globalPage is not changed.
        if (currentPage <= 0) {
            key--;
            if (key <= 0) {
                key = 1;
                currentPage = 1;
                showToast("亲，已经是第一页了哦！");
            } else {
                globalPage--;
                //handler中发送延时消息，需在页面切换时移除
                handler.removeCallbacksAndMessages(null);
                // Flag 0 makes loadContent open the previous key on its last ten-group page.
                loadContent(key, 0);
            }
        } else {
            globalPage--;
            handler.removeCallbacksAndMessages(null);
            showPage(currentPage);
        }
    }

    /**
     * 底部前往下页按钮监听
     */
    public void goNext() {
        currentPage++;
        wordIndex = 0;
        wordStep = 0;
        playing = false;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        playingIndex = -1;
        // When the last page is full, the key has groups.size() / 10 pages; otherwise it has one
        // more, e.g. 30 groups give 3 pages and 23 groups also give 3.
        if (lastPageCount == 0) {
            if (currentPage > groups.size() / 10) {
                key++;
                // Past the last key, the page goes back to the final page of this key and only a
                // toast is shown; globalPage is not changed.
                if (key > maxKey) {
                    key = maxKey;
                    currentPage = groups.size() / 10;
                    showToast("亲，没有了哦！");
                } else {
                    handler.removeCallbacksAndMessages(null);
                    currentPage = 1;
                    globalPage++;
                    // Flag 1 makes loadContent open page 1 of the new key, and makes
                    // handleNetworkError step back if loading fails.
                    loadContent(key, 1);
                }
            } else {
                globalPage++;
                handler.removeCallbacksAndMessages(null);
                showPage(currentPage);
            }
        } else {
            if (currentPage > groups.size() / 10 + 1) {
                key++;
                if (key > maxKey) {
                    key = maxKey;
                    currentPage = groups.size() / 10 + 1;
                    showToast("亲，没有了哦！");
                } else {
                    handler.removeCallbacksAndMessages(null);
                    currentPage = 1;
                    globalPage++;
                    loadContent(key, 1);
                }
            } else {
                globalPage++;
                handler.removeCallbacksAndMessages(null);
                showPage(currentPage);
            }
        }
    }

    /**
     * 发音
     *
     * @param pos
     */
    private void playSequence(int pos) {
        // Each call runs one step and posts the next step to handler, so the chain ends when
        // playing is false, the index leaves words, or all posted steps are removed.
        if (!playing) {
            handler.removeCallbacksAndMessages(null);
        } else {
            // An index outside words returns without posting, which also ends the chain.
            if (pos >= words.size() || pos < 0) {
                return;
            }
            switch (wordStep) {
                case 0:
                    // Refreshing both adapters moves the highlight to wordIndex before its audio
                    // starts.
                    if (wordGroupAdapter != null && wordPageAdapter != null) {
                        wordGroupAdapter.notifyDataSetChanged();
                        wordPageAdapter.notifyDataSetChanged();
                    }
                    String audioPath = words.get(pos).getAudiopath();
                    if (!"".equals(audioPath)) {
                        String audioArr[] = audioPath.split("/");
                        if (audioArr.length > 0) {
                            audioFileName = audioArr[audioArr.length - 1];
                            boolean audioFlag = false;
                            if (cachedFiles != null) {
                                audioFlag = Arrays.asList(cachedFiles).contains(audioFileName);
                            }
                            // For key 3 and file "apple.mp3", the path is courseDir +
                            // "3/apple.mp3"; a file missing from cachedFiles is skipped, but the
                            // timing steps still run.
                            final String audioFileWithPath = courseDir + key + "/" + audioFileName;
                            if (audioFlag) {
                                playAudio(audioFileWithPath, "video", true);
                            }
                        }
                    }
                    // After firstDelay the chain moves to step 1 for the same word.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wordStep = 1;
                            playSequence(wordIndex);
                        }
                    }, firstDelay);
                    break;
                case 1:
                    // Step 1 waits audioDelay, which playAudio set to the last word clip's
                    // duration, then moves wordIndex on; after the last word, e.g. index 49 of 50,
                    // it resets to 0 and stops.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wordStep = 0;
                            wordIndex++;
                            if (wordIndex < words.size()) {
                                playSequence(wordIndex);
                            } else {
                                wordIndex = 0;
                                playing = false;
                                handler.removeCallbacksAndMessages(null);
                            }
                        }
                    }, audioDelay);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 音频播放
     */
    public void playAudio(String filePath, final String audioType, boolean prepareSync) {
        // Any player still present is stopped and released first, so a word clip replaces a story
        // and the other way round.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(filePath);
            // Word clips pass true and use blocking prepare(); story audio passes false and
            // prepares asynchronously.
            if (prepareSync) {
                mediaPlayer.prepare();
            } else {
                mediaPlayer.prepareAsync();
            }

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.setLooping(false);
                    // Story audio removes pending word steps and resumes at playbackPosition,
                    // which is 0 for a fresh start.
                    if ("storyAudio".equals(audioType)) {
                        handler.removeCallbacksAndMessages(null);
                        mediaPlayer.seekTo(playbackPosition);
                    } else {
                        // For word clips, audioDelay takes the clip's duration in milliseconds, so
                        // step 1 waits as long as the word plays.
                        audioDelay = mediaPlayer.getDuration();
                    }
                    mediaPlayer.start();
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // At the end of a story the position resets to 0 and all rows go back to the
                    // play icon.
                    if ("storyAudio".equals(audioType)) {
                        playbackPosition = 0;
                        storyPaused = true;
                        wordPageAdapter.notifyDataSetChanged();
                        storyPlaying = false;
                    } else {
                        // When the last word's clip ends, pending steps are removed and playback
                        // state resets to the first word.
                        if (wordIndex == words.size() - 1) {
                            handler.removeCallbacksAndMessages(null);
                            //播放完成时重置状态
                            wordIndex = 0;
                            wordStep = 0;
                            playing = false;
                        }
                    }
                }
            });

        } catch (IOException e) {
            // If setDataSource or prepare fails, the exception is only printed and the new player
            // stays unstarted.
            e.printStackTrace();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Story and word playback are marked stopped before the position is saved.
        storyPaused = true;
        wordPageAdapter.notifyDataSetChanged();
        playing = false;
        storyPlaying = false;
        PreferenceHelper.setString(context, DirectoryActivity.currItemKey,
                "s3b" + "#" + (key - 1));
        // For course c7, key 3, page 2 and word 4, this stores "c7#3#2#4", which restoreState
        // splits on "#".
        PreferenceHelper.setString(context, HISTORY_KEY,
                courseid + "#" + key + "#" + currentPage + "#" + wordIndex);
        // restoreState reads the key from the intent on resume, so it keeps the key shown now.
        getIntent().putExtra(KEY, key);
        handler.removeCallbacksAndMessages(null);
        if (wordIndex == words.size()) {
            wordIndex = 0;
        }
        // The shared static player is released, so no audio keeps playing after the screen is
        // left.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Serves the two views in pages: instantiateItem adds the view at the position to the pager
     * and returns it as the key, and isViewFromObject compares by identity.
     */
    private class PagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Placeholders report POSITION_NONE, so notifyDataSetChanged makes the pager drop them
            // and call instantiateItem, which picks up the replacement view.
            if ("loading".equals(((View) object).getTag())) {
                return POSITION_NONE;
            } else {
                return super.getItemPosition(object);
            }
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pages.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pages.get(position));
            return pages.get(position);
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Page 0 gets the filled dot and shows the paging buttons; page 1 hides them.
            if (position == 0) {
                point1View.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_circle_card));
                point2View.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_quan));
                bottomBar.setVisibility(View.VISIBLE);
            } else {
                point1View.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_quan));
                point2View.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_circle_card));
                bottomBar.setVisibility(View.GONE);
            }
            //加载数据，首次切换页时进行赋值
            if (position == 0 && "loading".equals(pages.get(position).getTag())) {
                setupWordPage();
            } else if (position == 1 && "loading".equals(pages.get(position).getTag())) {
                setupListPage();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * 解析数据，生成数据列表
     * 错误码：400
     *
     * @param json
     * @return
     */
    public List<StoryGroup> parseGroups(String json) {
        // Reads success, totalgroup, resource, totalPage and a result array of groups; each group
        // has groupid, bankid, image, audio and groupword words, with optional sentences. A
        // missing key becomes "" or 0. A JSONException returns the groups parsed before it.
        List<StoryGroup> storyGroupList = new ArrayList<>();
        JSONArray resultArray;
        try {
            JSONObject rootObject = new JSONObject(json);
            String success = rootObject.has("success") ? rootObject.getString("success") : "";
            // Only the string "true" counts as success; anything else goes to the error-code
            // branch.
            if ("true".equals(success)) {
                String totalCount = rootObject.has("totalgroup") ? rootObject.getString("totalgroup") : "";
                resourceUrl = rootObject.has("resource") ? rootObject.getString("resource") : "";
                totalPages = rootObject.has("totalPage") ? rootObject.getInt("totalPage") : 0;
                if (rootObject.has("result")) {
                    resultArray = rootObject.getJSONArray("result");
                } else {
                    resultArray = null;
                }
                if (resultArray != null && resultArray.length() > 0) {
                    List<Word> wordList = null;
                    for (int i = 0; i < resultArray.length(); i++) {
                        StoryGroup group = new StoryGroup();
                        JSONObject result = (JSONObject) resultArray.get(i);
                        String groupId = result.has("groupid") ? result.getString("groupid") : "";
                        group.setGroupid(groupId);
                        String bankId = result.has("bankid") ? result.getString("bankid") : "";
                        group.setBankid(bankId);
                        String pic = result.has("image") ? result.getString("image") : "";
                        group.setImg(pic);
                        String audio = result.has("audio") ? result.getString("audio") : "";
                        group.setStoryaudiopath(audio);
                        JSONArray wordArray;
                        if (result.has("groupword")) {
                            wordArray = result.getJSONArray("groupword");
                        } else {
                            wordArray = null;
                        }
                        JSONObject wordObj;
                        // Each group gets a new list, so a group without groupword still has an
                        // empty, non-null words list.
                        wordList = new ArrayList<>();
                        if (wordArray != null && wordArray.length() > 0) {
                            for (int j = 0; j < wordArray.length(); j++) {
                                wordObj = (JSONObject) wordArray.get(j);
                                Word word = new Word();
                                String wordId = wordObj.has("id") ? wordObj.getString("id") : "";
                                word.setId(wordId);
                                String audioPath = wordObj.has("audio") ? wordObj.getString("audio") : "";
                                word.setAudiopath(audioPath);
                                String storyPath = wordObj.has("backwardpath") ? wordObj.getString("backwardpath") : "";
                                word.setBackwardpath(storyPath);
                                String pos = wordObj.has("pos") ? wordObj.getString("pos") : "";
                                word.setPos(pos);
                                String pronuncition = wordObj.has("pronunciation") ? wordObj.getString("pronunciation") : "";
                                word.setPronunciation(pronuncition);
                                String soundMark = wordObj.has("soundmark") ? wordObj.getString("soundmark") : "";
                                word.setSoundmark(soundMark);
                                String syllable = wordObj.has("syllable") ? wordObj.getString("syllable") : "";
                                word.setSyllable(syllable);
                                String translation = wordObj.has("translate") ? wordObj.getString("translate") : "";
                                word.setTranslate(translation);
                                String wordTxt = wordObj.has("word") ? wordObj.getString("word") : "";
                                word.setWord(wordTxt);
                                JSONArray sentenceArray;
                                if (wordObj.has("sentences")) {
                                    sentenceArray = wordObj.getJSONArray("sentences");
                                } else {
                                    sentenceArray = null;
                                }
                                if (sentenceArray != null && sentenceArray.length() > 0) {
                                    List<Sentence> sentencesList = new ArrayList<>();
                                    for (int k = 0; k < sentenceArray.length(); k++) {
                                        Sentence sentence = new Sentence();
                                        JSONObject sentenceObj = (JSONObject) sentenceArray.get(k);
                                        String sentenceTxt = sentenceObj.has("sentence") ? sentenceObj.getString("sentence") : "";
                                        sentence.setSentence(sentenceTxt);
                                        String sentenceTranslation = sentenceObj.has("translate") ? sentenceObj.getString("translate") : "";
                                        sentence.setTranslate(sentenceTranslation);
                                        sentencesList.add(sentence);
                                    }
                                    word.setSentences(sentencesList);
                                }
                                wordList.add(word);
                            }
                        }
                        group.setWords(wordList);
                        storyGroupList.add(group);
                    }
                }
            } else {
                int errorcode = rootObject.has("errorcode") ? rootObject.getInt("errorcode") : 0;
                // Error code 400 opens the dialog from showLoginConflictDialog; other codes just
                // return the empty list.
                if (errorcode == 400) {
                    showLoginConflictDialog(errorcode);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return storyGroupList;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        context = null;
        apiService = null;
    }

    /**
     * Grid adapter: position 0 is a header with the page number, and each following position shows
     * five words of one group.
     */
    private class WordGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;

        private final int TYPE_FIRST = 0;

        private final int TYPE_WORD = 1;

        private List<Word> words = new ArrayList<>();

        private WordGroupAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RecyclerView.ViewHolder holder;
            if (viewType == TYPE_FIRST) {
                View firstView = View.inflate(context, R.layout.item_proreview_first, null);
                holder = new NumberViewHolder(firstView);
            } else {
                View view = inflater.inflate(R.layout.proreview_item_word, parent, false);
                holder = new WordViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof NumberViewHolder) {
                ((NumberViewHolder) holder).bindNumber();
            } else if (holder instanceof WordViewHolder) {
                ((WordViewHolder) holder).bindWordRow(position);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The first item is always the header; every other position is a word row.
            return position == 0 ? TYPE_FIRST : TYPE_WORD;
        }

        @Override
        public int getItemCount() {
            // 50 words give 10 rows plus the header, so 11; 23 words give 4 + 1 = 5; 7 words give
            // 2; fewer than 5 words give no items, not even the header.
            if (words.size() / 5 > 0) {
                if (words.size() / 5 <= 1) {
                    return 2;
                } else if (words.size() / 5 < 10) {
                    return words.size() / 5 + 1;
                } else {
                    return 11;
                }
            } else {
                return 0;
            }
        }

        /**
         * 设置单词数据源
         *
         * @param words
         */
        public void setWords(List<Word> words) {
            // A null list is ignored; otherwise the adapter keeps the caller's list object and
            // redraws.
            if (words != null) {
                this.words = words;
                notifyDataSetChanged();
            }
        }

        private class NumberViewHolder extends RecyclerView.ViewHolder {

            TextView numberText;

            private NumberViewHolder(View numberView) {
                super(numberView);
                numberText = (TextView) numberView.findViewById(R.id.text_number);
            }

            private void bindNumber() {
                // The header shows currentPage, the page within the key, not globalPage.
                numberText.setText(currentPage + "");
            }
        }

        private class WordViewHolder extends RecyclerView.ViewHolder {

            TextView firstLabel, word1View, word2View, word3View, word4View, word5View;

            RelativeLayout rowBg1, rowBg2, rowBg3, rowBg4, rowBg5;

            private WordViewHolder(View wordView) {
                super(wordView);
                firstLabel = (TextView) wordView.findViewById(R.id.first);
                word1View = (TextView) wordView.findViewById(R.id.word1);
                word2View = (TextView) wordView.findViewById(R.id.word2);
                word3View = (TextView) wordView.findViewById(R.id.word3);
                word4View = (TextView) wordView.findViewById(R.id.word4);
                word5View = (TextView) wordView.findViewById(R.id.word5);
                rowBg1 = (RelativeLayout) wordView.findViewById(R.id.rel_bg1);
                rowBg2 = (RelativeLayout) wordView.findViewById(R.id.rel_bg2);
                rowBg3 = (RelativeLayout) wordView.findViewById(R.id.rel_bg3);
                rowBg4 = (RelativeLayout) wordView.findViewById(R.id.rel_bg4);
                rowBg5 = (RelativeLayout) wordView.findViewById(R.id.rel_bg5);
            }

            /**
             * Position p shows words (p - 1) * 5 to (p - 1) * 5 + 4, so position 3 shows words 10
             * to 14, from the third group.
             */
            private void bindWordRow(int position) {
                if (position > 0) {
                    firstLabel.setText("the " + ordinalNames[position - 1] + " group");
                }
                if (words.size() > 0) {
                    int standard = (position - 1) * 5;
                    // The five cells are filled only if the row's index range fits this check;
                    // otherwise the holder keeps what it showed before.
                    if (standard + 4 <= words.size()) {
                        String word1 = words.get(standard).getWord();
                        word1View.setText(word1);
                        String word2 = words.get(standard + 1).getWord();
                        word2View.setText(word2);
                        String word3 = words.get(standard + 2).getWord();
                        word3View.setText(word3);
                        String word4 = words.get(standard + 3).getWord();
                        word4View.setText(word4);
                        String word5 = words.get(standard + 4).getWord();
                        word5View.setText(word5);
                        // wordIndex 7 lights the third cell of position 2, and only while playing
                        // is set; the row's other cells are white.
                        int rowIndex = wordIndex % 5;
                        if (wordIndex / 5 + 1 == position && playing) {
                            rowBg1.setBackgroundColor(getResources().getColor(R.color.white));
                            rowBg2.setBackgroundColor(getResources().getColor(R.color.white));
                            rowBg3.setBackgroundColor(getResources().getColor(R.color.white));
                            rowBg4.setBackgroundColor(getResources().getColor(R.color.white));
                            rowBg5.setBackgroundColor(getResources().getColor(R.color.white));
                            if (rowIndex == 0) {
                                rowBg1.setBackgroundColor(getResources().getColor(R.color.color_f4fcff));
                            } else if (rowIndex == 1) {
                                rowBg2.setBackgroundColor(getResources().getColor(R.color.color_f4fcff));
                            } else if (rowIndex == 2) {
                                rowBg3.setBackgroundColor(getResources().getColor(R.color.color_f4fcff));
                            } else if (rowIndex == 3) {
                                rowBg4.setBackgroundColor(getResources().getColor(R.color.color_f4fcff));
                            } else if (rowIndex == 4) {
                                rowBg5.setBackgroundColor(getResources().getColor(R.color.color_f4fcff));
                            } else {
                                rowBg1.setBackgroundColor(getResources().getColor(R.color.white));
                                rowBg2.setBackgroundColor(getResources().getColor(R.color.white));
                                rowBg3.setBackgroundColor(getResources().getColor(R.color.white));
                                rowBg4.setBackgroundColor(getResources().getColor(R.color.white));
                                rowBg5.setBackgroundColor(getResources().getColor(R.color.white));
                            }
                        } else {
                            rowBg1.setBackgroundColor(getResources().getColor(R.color.white));
                            rowBg2.setBackgroundColor(getResources().getColor(R.color.white));
                            rowBg3.setBackgroundColor(getResources().getColor(R.color.white));
                            rowBg4.setBackgroundColor(getResources().getColor(R.color.white));
                            rowBg5.setBackgroundColor(getResources().getColor(R.color.white));
                        }
                    }
                }

            }

        }
    }

    /**
     * Applies the same pixel offset around each grid cell, so cells are spaced evenly.
     */
    private class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        /**
         * spacing=间距量
         *
         * @param spacing
         */
        private SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
            // Top offset is added only when parent.getChildAdapterPosition(view) returns 0; left, right and bottom
            // always get spacing.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = spacing;
            }
        }

    }

    /**
     * List adapter with one row per group, showing the group's image, story button and five words.
     */
    private class WordPageAdapter extends BaseAdapter {

        private List<Word> words = new ArrayList<>();

        /**
         * 设置单词数据源
         *
         * @param words
         */
        public void setWords(List<Word> words) {
            if (words != null) {
                this.words = words;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            // 50 words give 10 rows, 23 give 4, 7 give 1, and fewer than 5 give 0; the list never
            // has more than 10 rows.
            return words.size() / 5 > 0 ? (words.size() / 5 > 1 ? (words.size()
                    / 5 < 10 ? words.size() / 5
                    : 10) : 1) : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RowViewHolder holder;
            // A new row view is inflated only when there is no recycled one; its holder is kept in
            // the view's tag, so recycled rows skip the lookups.
            if (convertView == null) {
                holder = new RowViewHolder();
                convertView = inflater.inflate(R.layout.meanreview_item, null);
                holder.playButton = (ImageView) convertView.findViewById(R.id.iv_play);
                holder.rowBgImage = (ImageView) convertView.findViewById(R.id.iv_bg);
                holder.courseImage = (CircleImageView) convertView.findViewById(R.id.image_course);
                holder.translate1View = (TextView) convertView.findViewById(R.id.translate1);
                holder.translate2View = (TextView) convertView.findViewById(R.id.translate2);
                holder.translate3View = (TextView) convertView.findViewById(R.id.translate3);
                holder.translate4View = (TextView) convertView.findViewById(R.id.translate4);
                holder.translate5View = (TextView) convertView.findViewById(R.id.translate5);
                holder.word1View = (TextView) convertView.findViewById(R.id.word1);
                holder.word2View = (TextView) convertView.findViewById(R.id.word2);
                holder.word3View = (TextView) convertView.findViewById(R.id.word3);
                holder.word4View = (TextView) convertView.findViewById(R.id.word4);
                holder.word5View = (TextView) convertView.findViewById(R.id.word5);
                holder.rowBg1 = (RelativeLayout) convertView.findViewById(R.id.rel_bg1);
                holder.rowBg2 = (RelativeLayout) convertView.findViewById(R.id.rel_bg2);
                holder.rowBg3 = (RelativeLayout) convertView.findViewById(R.id.rel_bg3);
                holder.rowBg4 = (RelativeLayout) convertView.findViewById(R.id.rel_bg4);
                holder.rowBg5 = (RelativeLayout) convertView.findViewById(R.id.rel_bg5);
                convertView.setTag(holder);
            } else {
                holder = (RowViewHolder) convertView.getTag();
            }
            bindRow(words, position, holder);
            return convertView;
        }
    }

    /**
     * Row r shows words r * 5 to r * 5 + 4 and group (currentPage - 1) * 10 + r; on page 2, row 3
     * uses group 13 and words 15 to 19.
     */
    private void bindRow(final List<Word> words, final int rowIndex, final RowViewHolder holder) {
        if (words.size() > 0) {
            int standard = rowIndex * 5;
            if (standard + 4 <= words.size()) {
                ImageLoader.getInstance().loadImage(context, groups.get((currentPage - 1) * 10 + rowIndex)
                        .getImg(), holder.courseImage);
                // The row's background click toggles its story audio; clicking a different row
                // first clears storyPlaying, so that row starts from position 0 and does not
                // pause.
                holder.rowBgImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        storyAudioPath = groups.get((currentPage - 1) * 10 + rowIndex).getStoryaudiopath();
                        // Clicking a story stops the word sequence; the next playSequence call
                        // then cancels its pending steps.
                        playing = false;
                        storyPaused = false;
                        if (!lastStoryAudioPath.equals(storyAudioPath)) {
                            storyPlaying = false;
                            wordPageAdapter.notifyDataSetChanged();
                        }
                        if (!"".equals(storyAudioPath)) {
                            playingIndex = rowIndex;
                            if (!storyPlaying) {
                                // Stories prepare asynchronously, and onPrepared seeks to
                                // playbackPosition before starting.
                                playAudio(storyAudioPath, "storyAudio", false);
                                holder.playButton.setImageDrawable(getResources().getDrawable
                                        (R.drawable.pause_meanreview));
                            } else {
                                holder.playButton.setImageDrawable(getResources().getDrawable
                                        (R.drawable.play_meanreview));
                                if (mediaPlayer != null) {
                                    mediaPlayer.pause();
                                    playbackPosition = mediaPlayer.getCurrentPosition();
                                }
                            }
                            storyPlaying = !storyPlaying;
                            lastStoryAudioPath = storyAudioPath;
                        }
                    }
                });
                // Only the clicked row shows the pause icon, but storyPaused turns every row back
                // to play.
                if (playingIndex == rowIndex) {
                    holder.playButton.setImageDrawable(getResources().getDrawable
                            (R.drawable.pause_meanreview));
                } else {
                    holder.playButton.setImageDrawable(getResources().getDrawable
                            (R.drawable.play_meanreview));
                }
                if (storyPaused) {
                    holder.playButton.setImageDrawable(getResources().getDrawable
                            (R.drawable.play_meanreview));
                }
                // The part of speech is put directly in front of the translation, so "n." and
                // "fruit" show as "n.fruit".
                String translation1 = words.get(standard).getPos() + words.get(standard).getTranslate();
                holder.translate1View.setText(translation1);
                SpannableString sStr1 = buildSyllableSpan(words.get(standard).getSyllable());
                holder.word1View.setText(sStr1);
                String translation2 = words.get(standard + 1).getPos() + words.get(standard + 1).getTranslate();
                holder.translate2View.setText(translation2);
                SpannableString sStr2 = buildSyllableSpan(words.get(standard + 1).getSyllable());
                holder.word2View.setText(sStr2);
                String translation3 = words.get(standard + 2).getPos() + words.get(standard + 2).getTranslate();
                holder.translate3View.setText(translation3);
                SpannableString sStr3 = buildSyllableSpan(words.get(standard + 2).getSyllable());
                holder.word3View.setText(sStr3);
                String translation4 = words.get(standard + 3).getPos() + words.get(standard + 3).getTranslate();
                holder.translate4View.setText(translation4);
                SpannableString sStr4 = buildSyllableSpan(words.get(standard + 3).getSyllable());
                holder.word4View.setText(sStr4);
                String translation5 = words.get(standard + 4).getPos() + words.get(standard + 4).getTranslate();
                holder.translate5View.setText(translation5);
                SpannableString sStr5 = buildSyllableSpan(words.get(standard + 4).getSyllable());
                holder.word5View.setText(sStr5);
                int highlightIndex = wordIndex % 5;
                // List row r highlights when wordIndex / 5 equals r, while the grid adds one for
                // its header. Here the playing flag is not checked, and only the cell before the
                // highlighted one is reset to white.
                if (wordIndex / 5 == rowIndex) {
                    if (highlightIndex == 0) {
                        holder.rowBg1.setBackgroundColor(getResources().getColor(R.color.color_f4fcff));
                    } else if (highlightIndex == 1) {
                        holder.rowBg1.setBackgroundColor(getResources().getColor(R.color.white));
                        holder.rowBg2.setBackgroundColor(getResources().getColor(R.color.color_f4fcff));
                    } else if (highlightIndex == 2) {
                        holder.rowBg2.setBackgroundColor(getResources().getColor(R.color.white));
                        holder.rowBg3.setBackgroundColor(getResources().getColor(R.color.color_f4fcff));
                    } else if (highlightIndex == 3) {
                        holder.rowBg3.setBackgroundColor(getResources().getColor(R.color.white));
                        holder.rowBg4.setBackgroundColor(getResources().getColor(R.color.color_f4fcff));
                    } else if (highlightIndex == 4) {
                        holder.rowBg4.setBackgroundColor(getResources().getColor(R.color.white));
                        holder.rowBg5.setBackgroundColor(getResources().getColor(R.color.color_f4fcff));
                    }
                } else {
                    holder.rowBg1.setBackgroundColor(getResources().getColor(R.color.white));
                    holder.rowBg2.setBackgroundColor(getResources().getColor(R.color.white));
                    holder.rowBg3.setBackgroundColor(getResources().getColor(R.color.white));
                    holder.rowBg4.setBackgroundColor(getResources().getColor(R.color.white));
                    holder.rowBg5.setBackgroundColor(getResources().getColor(R.color.white));
                }
            }
        }
    }

    /**
     * Colors a word's syllable text. The part after the first "*" in blue, and with "~" also the
     * part after the first "~": "a~pp~*le*" shows "apple" with "le" at 3 to 5 and "pp" at 1 to 3
     * colored. Without "*", all text is gray. An empty input returns null.
     */
    private SpannableString buildSyllableSpan(String syllable) {
        SpannableString spannableStr = null;
        String firstDesList[] = new String[0];
        String keyDes = "";
        if (!"".equals(syllable)) {
            if (syllable.contains("*")) {
                String desArray[] = syllable.split("\\*");
                keyDes = desArray[1];
                syllable = syllable.replace("*", "");
                if (syllable.contains("~")) {
                    firstDesList = syllable.split("~");
                    syllable = syllable.replace("~", "");
                }
                spannableStr = new SpannableString(syllable);
                // indexOf finds the first match, so a key part that also appears earlier in the
                // word colors the earlier copy.
                int start = syllable.indexOf(keyDes);
                int end = syllable.indexOf(keyDes) + keyDes.length();
                spannableStr.setSpan(new ForegroundColorSpan(context.getResources()
                        .getColor(R.color.color_48b6e7)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (firstDesList.length > 1) {
                    String keyDes2 = firstDesList[1];
                    int start2 = syllable.indexOf(keyDes2);
                    int end2 = syllable.indexOf(keyDes2) + keyDes2.length();
                    spannableStr.setSpan(new ForegroundColorSpan(context.getResources()
                            .getColor(R.color.color_48b6e7)), start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                spannableStr = new SpannableString(syllable);
                spannableStr.setSpan(new ForegroundColorSpan(context.getResources()
                        .getColor(R.color.color_6c6c6c)), 0, syllable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableStr;
    }

    /**
     * Holds the lookups of one list row: the image and story button, and five word cells, each
     * with its translation, syllable text and background.
     */
    private class RowViewHolder {

        /**
         * 5个单词音节父窗口
         */
        RelativeLayout rowBg1, rowBg2, rowBg3, rowBg4, rowBg5;

        /**
         * 释义与音节1,2,3,4,5
         */
        TextView translate1View, translate2View, translate3View, translate4View, translate5View,
                word1View, word2View, word3View, word4View, word5View;

        /**
         * 播放故事
         */
        ImageView playButton, rowBgImage;

        /**
         * 课程图片
         */
        CircleImageView courseImage;

    }

}
