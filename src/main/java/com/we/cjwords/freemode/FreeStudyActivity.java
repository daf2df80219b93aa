/*
 * Runs a study screen for one course: it fetches the word groups for a numbered key from the
 * server, shows them COUNT groups to a page in a RecyclerView, and plays each word's audio clip in
 * turn from local storage. loadKeyData posts the request, and its callback adds the groups to
 * wordList, records the key's group count in keyWordCounts and renders the page through
 * showCurrentPage. It then fetches missing clips, either one at a time or as an archive unzipped
 * into courseId/S1_DIR/key. The page buttons move pageIndex within wordList and, at either end,
 * step key and load the next key. The horn toggle drives playback through onResume and onPause,
 * and startAudio moves from one word to the next through completion listeners or delayed posts.
 */
package com.we.cjwords.freemode;

import okhttp3.RequestBody;
import okhttp3.MultipartBody;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.we.cjwords.ApiClient;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.base.FileCallback;
import com.we.cjwords.common.adapter.StudyWordAdapter;
import com.we.cjwords.common.bean.ListResponse;
import com.we.cjwords.common.bean.WordGroup;
import com.we.cjwords.util.AppPaths;
import com.we.cjwords.util.Logger;
import com.we.cjwords.util.NetworkUtil;
import com.we.cjwords.util.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FreeStudyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set to this activity in onCreate and set to null in onDestroy; the load callback tests it to
     * drop replies that arrive late.
     */
    private Context context;
    private ApiClient.ApiService apiService;

    /**
     * Holds every group loaded so far across keys, in key order: a later key is appended and an
     * earlier one is inserted at the front, so pageIndex indexes this combined list.
     */
    private List<WordGroup> wordList = new ArrayList<>();
    /**
     * Holds the flattened words of the groups on the current page; the adapter shows this list and
     * position indexes into it.
     */
    private List<WordGroup.WordItem> pageWords = new ArrayList<>();

    private StudyWordAdapter wordAdapter;

    /**
     * Carries the delayed skip-to-next-word posts from startAudio; it is cleared on each page
     * render, on pause and on destroy.
     */
    private Handler handler = new Handler();
    private MediaPlayer mediaPlayer;

    private ImageView leftImage, toggleButton;
    private TextView titleView;
    private RecyclerView wordRecyclerView;
    private TextView pageButton, lastButton, nextButton;
    private LinearLayout loadingLayout;
    private RelativeLayout reloadLayout;
    private TextView directoryButton;
    /**
     * Page number within wordList, at COUNT groups per page.
     */
    private int pageIndex = 0;
    /**
     * True means no playback; every key load and page render sets it back to true, so the horn
     * must be tapped again.
     */
    private boolean isPaused = true;
    /**
     * Index into pageWords of the word now playing or waiting.
     */
    private int position = 0;
    /**
     * The key last requested; it starts from the KEY extra and moves by one at either end of the
     * list.
     */
    private int key = -1;
    private int totalKeyCount = 0;
    private String courseId = "";
    /**
     * Path relative to AppPaths.ROOT_PATH, in the form courseId/S1_DIR; each key's clips sit in a
     * subfolder named by the key.
     */
    private String filePath = "";
    private int COUNT = 5;

    public static String KEY = "key";
    public static String COURSE_ID_EXTRA = "course_id";
    public static String MENU_NUM_EXTRA = "menunum";

    /**
     * Group count per loaded key. The TreeMap keeps keys ascending, which matches the order of
     * wordList and lets computeCurrentKey walk it; containsKey also stops a key from being fetched
     * twice.
     */
    private Map<Integer, Integer> keyWordCounts = new TreeMap<>();

    /**
     * Set by a successful load and cleared just before the next key is requested, so extra
     * page-end taps do nothing while a load is pending.
     */
    private boolean isSuccessfulUpdate = false;
    /**
     * Set by a network failure; the next page-end tap then clears it and retries the load.
     */
    private boolean isUpdateFailed = false;

    /**
     * Total page count as sent by the server, shown after the slash in the page label.
     */
    private String totalPage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_study);
        context = this;
        apiService = new ApiClient().createService();
        // The extras give the key bound, the course and the starting key; a missing KEY extra
        // gives key 0.
        totalKeyCount = getIntent().getIntExtra(MENU_NUM_EXTRA, 0);
        Logger.log("key:=" + getIntent().getIntExtra(KEY, 0));
        courseId = getIntent().getStringExtra(COURSE_ID_EXTRA);
        key = getIntent().getIntExtra(KEY, 0);
        // initView must run first because loadKeyData immediately shows and hides the overlay
        // layouts it looks up.
        initView();
        loadKeyData();
    }

    /**
     * Requests the groups for the current key, merges them into wordList and then makes sure the
     * key's audio clips exist on disk.
     */
    private void loadKeyData() {
        loadingLayout.setVisibility(View.VISIBLE);
        reloadLayout.setVisibility(View.GONE);
        // Recomputed on each load, so it follows the course id read in onCreate.
        filePath = courseId + File.separator + AppPaths.S1_DIR;
        isPaused = true;
        // Releases any player left from the previous key so its clip stops before the new words
        // show.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Both values go as plain multipart form parts, with the key sent as its decimal text.
        apiService.getS1ContentDetail(RequestBody.create(MultipartBody.FORM, key + ""), RequestBody.create(MultipartBody.FORM, courseId))
                .enqueue(new Callback<ListResponse<WordGroup>>() {
                    @Override
                    public void onResponse(Call<ListResponse<WordGroup>> call, Response<ListResponse<WordGroup>> response) {
                        // A reply that comes after the screen is closed finds the service gone.
                        if (context == null) return;
                        if (response.body() != null && response.body().getSuccess()) {
                            totalPage = response.body().getTotalPage();
                            isSuccessfulUpdate = true;
                            // Recording the count before the merge lets computeCurrentKey and the
                            // paging methods see this key at once.
                            keyWordCounts.put(key, response.body().getResult().size());
                            // The comparison is against the starting key from the intent: a later
                            // key is appended, the starting key itself is appended on first load,
                            // and an earlier key is prepended.
                            if (key > getIntent().getIntExtra(KEY, 0)) {
                                wordList.addAll(response.body().getResult());
                                // Moves forward one page so the groups just appended come into
                                // view.
                                pageIndex++;
                            } else if (key == getIntent().getIntExtra(KEY, 0)) {
                                wordList.addAll(response.body().getResult());
                            } else {
                                wordList.addAll(0, response.body().getResult());
                                // Prepending shifts the indexes of the groups already loaded, so
                                // the page is reset to size / COUNT - 1; for example, 10 prepended
                                // groups give 10 / 5 - 1 = 1, the page holding groups 5 to 9, the
                                // last page of the new key.
                                pageIndex = response.body().getResult().size() / COUNT;
                                pageIndex--;
                            }
                            showCurrentPage();
                            // The clips are written to this key's folder even if the user pages on
                            // to another key before they arrive.
                            final int loadedKey = key;
                            // Lists the key's clip folder; list() returns null when the folder
                            // does not exist yet.
                            String[] fileList = new File(AppPaths.ROOT_PATH + File.separator + filePath + File.separator + key).list();
                            // A file count equal to the number of groups is taken as a complete
                            // download, so the overlays are hidden and nothing is fetched.
                            if (fileList != null && fileList.length == response.body().getResult().size()) {
                                loadingLayout.setVisibility(View.GONE);
                                reloadLayout.setVisibility(View.GONE);
                            } else if (fileList != null && fileList.length >= response.body().getResult().size() * 4 / 5) {
                                loadingLayout.setVisibility(View.GONE);
                                reloadLayout.setVisibility(View.GONE);
                                // Download only the audio files still missing locally
                                for (final WordGroup item : response.body().getResult()) {
                                    for (final WordGroup.WordItem wordItem : item.getGroupword()) {
                                        // Spaces are stripped before the last path segment is
                                        // taken, so the name matches how startAudio builds the
                                        // local file name.
                                        String audioUrl = wordItem.getAudio().replace(" ", "");
                                        final String name = audioUrl.substring(audioUrl.lastIndexOf("/") + 1);
                                        if (!Arrays.asList(fileList).contains(name)) {
                                            apiService.downloadResource(audioUrl)
                                                    .enqueue(new Callback<ResponseBody>() {
                                                        @Override
                                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                            if (response.body() != null) {
                                                                AppPaths.downloadFile(response.body(), name,
                                                                        filePath + File.separator + loadedKey, null);
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                                                        }
                                                    });
                                        }
                                    }
                                }
                            } else if (response.body().getResource() != null) {
                                String resourceUrl = response.body().getResource();
                                final String name = resourceUrl.substring(resourceUrl.lastIndexOf("/") + 1);
                                apiService.downloadResource(resourceUrl)
                                        .enqueue(new Callback<ResponseBody>() {
                                            @Override
                                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                if (response.body() != null) {
                                                    AppPaths.downloadFile(response.body(), name,
                                                            filePath, new FileCallback() {
                                                                @Override
                                                                public void onSuccess(Object object) {
                                                                    handleDownloaded((File) object);
                                                                }

                                                                public void handleDownloaded(File file) {
                                                                    AppPaths.unzip(file.getAbsolutePath(), filePath + File.separator + loadedKey);
                                                                    loadingLayout.setVisibility(View.GONE);
                                                                    reloadLayout.setVisibility(View.GONE);
                                                                }

                                                                @Override
                                                                public void onError(Throwable t) {
                                                                    loadingLayout.setVisibility(View.GONE);
                                                                    showToast(t.getMessage());
                                                                }
                                                            });
                                                } else {
                                                    loadingLayout.setVisibility(View.GONE);
                                                    if (wordList.size() == 0) {
                                                        reloadLayout.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                loadingLayout.setVisibility(View.GONE);
                                                if (wordList.size() == 0) {
                                                    reloadLayout.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                            } else {
                                loadingLayout.setVisibility(View.GONE);
                            }
                        } else {
                            // An error code of "400" opens the login conflict dialog instead of
                            // the reload view, and the loading view is left as it is.
                            if (response.body() != null && TextUtils.equals(response.body().getErrorcode(), "400")) {
                                showLoginConflictDialog(400);
                            } else {
                                loadingLayout.setVisibility(View.GONE);
                                if (wordList.size() == 0) {
                                    reloadLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ListResponse<WordGroup>> call, Throwable throwable) {
                        // Lets the next page-end tap retry this same key.
                        isUpdateFailed = true;
                        loadingLayout.setVisibility(View.GONE);
                        // The reload view appears only when nothing is loaded, so a failure while
                        // paging keeps the current words on screen.
                        if (wordList.size() == 0) {
                            reloadLayout.setVisibility(View.VISIBLE);
                        }
                        if (!NetworkUtil.isNetworkAvailable(getApplication())) {
                            showToast("请打开网络");
                        }
                    }
                });
    }

    private void initView() {
        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
        reloadLayout = (RelativeLayout) findViewById(R.id.relyout_reloaddata);
        findViewById(R.id.tv_reloaddata).setOnClickListener(this);
        findViewById(R.id.relyout_return).setOnClickListener(this);
        findViewById(R.id.rel_horn).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_first_page).setVisibility(View.VISIBLE);
        leftImage = (ImageView) findViewById(R.id.left_image);
        toggleButton = (ImageView) findViewById(R.id.iv_toggle_btn);
        titleView = (TextView) findViewById(R.id.title_name);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText("一步三回头");
        toggleButton.setVisibility(View.VISIBLE);
        toggleButton.setImageDrawable(context.getResources().getDrawable(R.drawable.bg_horn));
        toggleButton.setVisibility(View.VISIBLE);
        toggleButton.setOnClickListener(this);
        wordRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        lastButton = (TextView) findViewById(R.id.lastBtn);
        nextButton = (TextView) findViewById(R.id.nextBtn);
        pageButton = (TextView) findViewById(R.id.pageBtn);
        directoryButton = (TextView) findViewById(R.id.directoryBtn);
        lastButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        directoryButton.setOnClickListener(this);
        directoryButton.setVisibility(View.VISIBLE);
        // One adapter instance lives for the whole screen; showCurrentPage swaps its word list
        // instead of making a new adapter.
        wordAdapter = new StudyWordAdapter(context, false);
        wordRecyclerView.setAdapter(wordAdapter);
        wordRecyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lastBtn:
                goToPrevious();
                break;
            case R.id.nextBtn:
                goToNext();
                break;
            case R.id.tv_reloaddata:
                loadKeyData();
                break;
            case R.id.directoryBtn:
                Intent intent = new Intent(context, DirectoryActivity.class);
                // Stores the key of the current page, minus one, with an "s1#" prefix, the same
                // value onDestroy writes, before leaving for the directory.
                PreferenceHelper.setString(context, DirectoryActivity.currItemKey, "s1#" + (computeCurrentKey() - 1));
                if (getIntent().getStringExtra(COURSE_ID_EXTRA) != null) {
                    intent.putExtra(COURSE_ID_EXTRA, getIntent().getStringExtra(COURSE_ID_EXTRA));
                }
                if (getIntent().getStringExtra("course_name") != null) {
                    intent.putExtra("course_name", getIntent().getStringExtra("course_name"));
                }
                startActivity(intent);
                // Finishes this screen, so the directory replaces it rather than sitting above it.
                finish();
                break;
            case R.id.relyout_return:
                finish();
                break;
            case R.id.iv_toggle_btn:
                // Playback may toggle only when both overlays are hidden, so it cannot start while
                // clips are still downloading.
                if (reloadLayout.getVisibility() == View.GONE && loadingLayout.getVisibility() == View.GONE) {
                    if (wordAdapter.getItemCount() != 0) {
                        if (isPaused) {
                            isPaused = false;
                            // Calls the lifecycle methods directly: onResume starts or resumes
                            // playback once isPaused is false, and onPause pauses the player and
                            // cancels pending skips.
                            onResume();
                            showToast("start");
                        } else {
                            isPaused = true;
                            onPause();
                            showToast("pause");
                        }
                    }
                } else {
                    showToast("请稍等");
                }
                break;
        }
    }

    private void goToPrevious() {
        // Moves back one page while the current page lies inside the loaded list.
        if (pageIndex > 0 && pageIndex * COUNT < wordList.size()) {
            pageIndex--;
            showCurrentPage();
        } else {
            if (pageIndex * COUNT >= wordList.size()) {
                pageIndex = pageIndex - 2;
                showCurrentPage();
            } else {
                // At the start of the list, an earlier key is loaded, but only after the last load
                // succeeded.
                if (isSuccessfulUpdate) {
                    if (key > 1 && key < totalKeyCount) {
                        key--;
                        // A key already in keyWordCounts is not fetched again; key still moves.
                        if (!keyWordCounts.containsKey(key)) {
                            isSuccessfulUpdate = false;
                            loadKeyData();
                        }
                    } else {
                        if (!keyWordCounts.containsKey(1)) {
                            // Reaches back to the key before the one the current page belongs to,
                            // provided key 1 has not been loaded yet.
                            key = computeCurrentKey() - 1;
                            loadKeyData();
                        } else {
                            showToast("没有上一页");
                        }
                    }
                } else if (isUpdateFailed) {
                    isUpdateFailed = false;
                    loadKeyData();
                }
            }
        }
    }

    private void goToNext() {
        // Moves forward while the next page still starts inside wordList; for 12 groups, page 1
        // can advance because 2 * 5 = 10 < 12.
        if (pageIndex >= 0 && (pageIndex + 1) * COUNT < wordList.size()) {
            pageIndex++;
            showCurrentPage();
        } else {
            if (pageIndex < 0) {
                pageIndex = pageIndex + 2;
                showCurrentPage();
            } else {
                Logger.log("key: " + key + " page: " + pageIndex + " size: " + wordList.size() + " isSuccessfulUpdate:" + isSuccessfulUpdate);
                // At the end of the list, the next key is loaded while key is below totalKeyCount
                // and the last load succeeded.
                if (isSuccessfulUpdate) {
                    if (key >= 1 && key < totalKeyCount) {
                        key++;
                        if (!keyWordCounts.containsKey(key)) {
                            isSuccessfulUpdate = false;
                            loadKeyData();
                        }
                    } else {
                        showToast("没有下一页");
                    }
                } else if (isUpdateFailed) {
                    isUpdateFailed = false;
                    loadKeyData();
                }
            }
        }
    }

    /**
     * Renders the page at pageIndex and resets playback to its first word; pending skips and the
     * player are cleared so audio from the old page cannot continue.
     */
    private void showCurrentPage() {
        Logger.log("page:" + pageIndex + "  wordList:" + wordList.size());
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // A negative pageIndex renders nothing, and the old page stays shown.
        if (pageIndex >= 0) {
            Logger.log(buildPageLabel());
            pageButton.setText(buildPageLabel());
            pageWords.clear();
            // Reads up to COUNT groups; the last page of the list may hold fewer.
            for (int i = pageIndex * COUNT; i < pageIndex * COUNT + COUNT && i < wordList.size(); i++) {
                pageWords.addAll(wordList.get(i).getGroupword());
            }
            wordAdapter.setWords(pageWords);
            // Playback restarts from the first word with no row highlighted and isPaused set, so
            // the horn has to be tapped again.
            position = 0;
            handler.removeCallbacksAndMessages(null);
            wordAdapter.setSelectedPosition(-1);
            isPaused = true;
        }
    }

    private String buildPageLabel() {
        Logger.log("key:" + key + "   page:" + pageIndex + "   totalKey:" + totalKeyCount + "   -=-=:" + getIntent().getIntExtra(KEY, 1));
        // Label is pageIndex + 1 + (min(starting key, key) - 1) * 6 over totalPage; for starting
        // key 3, key 3 and pageIndex 0 it gives 1 + 2 * 6 = 13, shown as "13/" followed by
        // totalPage.
        return pageIndex + 1 + (Math.min(getIntent().getIntExtra(KEY, 1), key) - 1) * 6 + "/" + totalPage;
    }

    /**
     * Finds the key owning the current page by adding up group counts in ascending key order until
     * the sum passes the page's first group index. For keys 2 with 10 groups and 3 with 8 and
     * pageIndex 2, the index is 10: after key 2 the sum is 10, which does not pass it, and after
     * key 3 it is 18, so 3 is returned. An empty map or an index past all counts returns key.
     */
    private int computeCurrentKey() {
        int index = pageIndex * COUNT;
        int sum = 0;
        for (int loadedKey : keyWordCounts.keySet()) {
            sum += keyWordCounts.get(loadedKey);
            if (sum > index) {
                return loadedKey;
            }
        }
        return key;
    }

    /**
     * Plays the word at position and highlights its row; when the clip ends or is skipped,
     * position moves on and this method calls itself, until the bounds check ends the chain after
     * the last word.
     */
    private void startAudio() {
        if (position < 0 || position >= pageWords.size()) return;
        // Redraws the row before it so its highlight clears.
        if (position - 1 >= 0 && position - 1 < pageWords.size()) {
            wordAdapter.notifyItemChanged(position - 1);
        }
        wordAdapter.setSelectedPosition(position);
        wordAdapter.notifyItemChanged(position);
        // At the first word, the last row is also redrawn to clear a highlight left from an
        // earlier run of the page.
        if (position == 0) {
            wordAdapter.notifyItemChanged(pageWords.size() - 1);
        }
        String audioUrl = pageWords.get(position).getAudio();
        // Resolves to courseId/S1_DIR/key/fileName for the key the page belongs to, the same
        // folder the downloads and unzip write to.
        String audioPath = filePath + File.separator + computeCurrentKey() + File.separator + audioUrl.substring(audioUrl.lastIndexOf("/") + 1).replace(" ", "");
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // A file the player cannot open counts as missing.
        if (AppPaths.exists(audioPath) && (mediaPlayer = MediaPlayer.create(context, Uri.parse(AppPaths.ROOT_PATH + File.separator + audioPath))) != null) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    position++;
                    startAudio();
                }
            });
        } else {
            long delay;
            // With no usable clip, the wait comes from the last symbol's symbol_point in seconds,
            // times 1000; for example, 2.5 gives 2500 ms, and a word with no symbols waits 1000
            // ms.
            if (!pageWords.get(position).getSymbol().isEmpty()) {
                int size = pageWords.get(position).getSymbol().size();
                delay = (long) (pageWords.get(position).getSymbol().get(size - 1).getSymbol_point() * 1000);
            } else {
                delay = 1000L;
            }
            showToast(pageWords.get(position).getWord() + "音频不存在");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    position++;
                    startAudio();
                }
            }, delay);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback resumes only when the horn has set isPaused to false; a normal return to the
        // screen after it was paused stays silent.
        if (!isPaused) {
            if (mediaPlayer != null) {
                // The kept player restarts its clip from the beginning, not from where it was
                // paused, and the completion listener is set again to continue the chain.
                mediaPlayer.seekTo(0);
                wordAdapter.notifyItemChanged(position);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        position++;
                        startAudio();
                    }
                });
            } else {
                startAudio();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            // Pauses without releasing, so onResume can restart the same player.
            mediaPlayer.pause();
        }
        // Cancels a pending skip so the chain does not advance while paused.
        handler.removeCallbacksAndMessages(null);
        wordAdapter.stopAnimations();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves the current key, minus one, for DirectoryActivity, the same value the directory
        // button writes.
        PreferenceHelper.setString(context, DirectoryActivity.currItemKey, "s1#" + (computeCurrentKey() - 1));
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        handler.removeCallbacksAndMessages(null);
        // Clearing context makes any load reply that arrives later return at once.
        context = null;
        apiService = null;
    }
}
