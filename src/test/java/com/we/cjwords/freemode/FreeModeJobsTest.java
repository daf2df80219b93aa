/*
 * Drives the free-mode screens of course 1 end to end under Robolectric. Each test opens the
 * directory or a screen, taps tabs, rows and buttons, and waits on the main looper until the page
 * counter, a list or a file reaches the expected state. The helpers find lists by their adapter's
 * class name, send real touch events, read texts and background colours, and move the looper clock
 * forward to follow clip playback. Tests turn the server from TestHost offline or swap one named
 * service through edit() to force failed loads, trimmed replies and missing zips, and each swap is
 * undone in a finally block.
 */
package com.we.cjwords.freemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.we.cjwords.R;
import com.we.cjwords.TestHost;
import com.we.cjwords.user.UserInfoManager;
import com.we.cjwords.util.AppPaths;
import com.we.cjwords.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.CourseData;
import stubserver.Media;
import stubserver.Reply;
import stubserver.Service;
import stubserver.StandInServer;

/**
 * The free-mode jobs, from the course directory as the home page opens it, against the stand-in's
 * course 1 (40 words in 8 groups of 5).
 */
@RunWith(RobolectricTestRunner.class)
public class FreeModeJobsTest {

    /**
     * Media sources recorded by TestHost; tests read its last element as the clip that most
     * recently began playing.
     */
    private List<DataSource> played;

    @Before
    public void setUp() throws Exception {
        // Start the host before anything else, because signUp and media() both run against it;
        // tests that call start() again use the returned server to switch it offline or swap
        // services.
        TestHost.start();
        TestHost.signUp();
        played = TestHost.media();
        // Cleared here, and again before taps that follow closely on one another, so every test
        // starts with no earlier tap on record.
        TestHost.forgetLastTap();
    }

    /**
     * Builds the directory through its full create-start-resume cycle with the course id and name
     * the home page passes, and returns the live activity.
     */
    static DirectoryActivity directory() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DirectoryActivity.class)
                .putExtra("course_id", "1").putExtra("course_name", "大学英语四级核心词");
        return Robolectric.buildActivity(DirectoryActivity.class, intent).setup().get();
    }

    private static final int[] TABS = {R.id.rely_btn1, R.id.rely_btn2, R.id.rely_btn3, R.id.rely_btn4, R.id.rely_btn5};
    private static final String[] LISTS = {"S1Adapter", "S2aAdapter", "S3aAdapter", "S2bAdapter", "S3bAdapter"};

    /** Taps a tab (0 s1, 1 s2a, 2 s3a, 3 s2b, 4 s3b) and waits for its list to fill. */
    static RecyclerView page(Activity dir, int tab) throws Exception {
        // Clicking the tab switches the pager; the list is then looked up anew on each poll,
        // because the pager may not have built that page yet.
        dir.findViewById(TABS[tab]).performClick();
        // A one-slot array lets the lambda below store the list it found, since a lambda can only
        // capture effectively final locals.
        RecyclerView[] list = new RecyclerView[1];
        // The wait needs both a match and at least one laid-out child, so an adapter that is set
        // but whose data has not arrived keeps the wait going.
        TestHost.waitFor(() -> (list[0] = find(dir.findViewById(R.id.viewpager), LISTS[tab])) != null
                && list[0].getChildCount() > 0);
        return list[0];
    }

    /**
     * Depth-first, pre-order search that matches on the adapter's simple class name and returns
     * the first match. A null adapter is skipped, and the result is null if nothing in the tree
     * matches.
     */
    static RecyclerView find(View view, String adapter) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null
                && ((RecyclerView) view).getAdapter().getClass().getSimpleName().equals(adapter)) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i), adapter);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects the text of every TextView under the view, in child order. A TextView is not
     * searched further, and views of any other kind add nothing.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** A finger's tap on the list's row at this adapter position. */
    static void tap(RecyclerView list, int position) {
        // The row must already be laid out; if the holder at this position is off screen,
        // findViewHolderForAdapterPosition returns null and this line throws.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // Aims at the row's centre in the list's own coordinates. For a row from 0 to 100 wide and
        // from 40 to 80 high, that is (50, 60).
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up event 50 ms apart at the same point go through the list's touch
        // handling the way a finger would, rather than calling performClick on the row.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Looks the id up from the window's decor view, so any view in the activity can be found by
     * this id.
     */
    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void directoryShowsFiveTabsAndOpensEntries() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DirectoryActivity.class)
                .putExtra("course_id", "1").putExtra("course_name", "大学英语四级核心词");
        // shown again after another screen: the lists load again, and a tap still opens one screen
        DirectoryActivity dir = Robolectric.buildActivity(DirectoryActivity.class, intent).setup().pause().resume().get();
        // The s1 tab splits the 40 words into two keys, words 1-30 and 31-40. The s2 tabs split
        // the 8 groups into 1-5 and 6-8, and the s3 tabs hold a single key over all 8 groups.
        assertEquals(List.of("1-30", "31-40"), texts(page(dir, 0)));
        assertEquals(List.of("第1-5组", "第6-8组"), texts(page(dir, 1)));
        assertEquals(List.of("1-8"), texts(page(dir, 2)));
        assertEquals(List.of("第1-5组", "第6-8组"), texts(page(dir, 3)));
        assertEquals(List.of("1-8"), texts(page(dir, 4)));
        // Entry 1 of the s2a tab is its second key, so the started screen gets key 2 of 2 and
        // opens on its last page, 2/2.
        tap(page(dir, 1), 1);
        assertTrue(dir.isFinishing());
        // follow() brings up the activity the directory started. The null check after it shows
        // that no second start was queued behind it.
        Activity cycle = TestHost.follow(dir);
        assertNull(shadowOf(dir).getNextStartedActivity());
        assertEquals(SmallCyclesActivityA.class, cycle.getClass());
        assertEquals(2, cycle.getIntent().getIntExtra("key", 0));
        assertEquals(2, cycle.getIntent().getIntExtra("menunum", 0));
        TestHost.waitFor(() -> "2/2".equals(text(cycle, R.id.pageBtn)));

        // its directory button comes back to the s2a tab with the entry marked; "continue" reopens it
        cycle.findViewById(R.id.directoryBtn).performClick();
        // The cycle screen's directory button starts a new directory, which should land back on
        // the s2a tab (pager item 1) with the entry just opened shown in white.
        Activity back = TestHost.follow(cycle);
        assertEquals(DirectoryActivity.class, back.getClass());
        assertEquals("大学英语四级核心词", text(back, R.id.title_name));
        assertEquals(1, ((ViewPager) back.findViewById(R.id.viewpager)).getCurrentItem());
        TextView marked = (TextView) page(back, 1).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_content);
        assertEquals(back.getResources().getColor(R.color.white), marked.getCurrentTextColor());
        ((View) page(back, 1).getParent().getParent()).findViewById(R.id.uppush).performClick();
        Intent again = shadowOf(back).getNextStartedActivity();
        assertEquals(SmallCyclesActivityA.class.getName(), again.getComponent().getClassName());
        assertEquals(2, again.getIntExtra("key", 0));
    }

    /** Opens the entry of a directory tab and follows to the screen it starts. */
    static Activity open(int tab, int entry) throws Exception {
        // Each call builds a new directory, so the returned screen is started from a fresh
        // directory, not from one an earlier call left open.
        DirectoryActivity dir = directory();
        tap(page(dir, tab), entry);
        return TestHost.follow(dir);
    }

    /**
     * Throws a ClassCastException if the view's background is not a plain ColorDrawable. The tests
     * only call it on row backgrounds the screens colour.
     */
    static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Runs the main looper's tasks that fall within this many milliseconds of fake time, which is
     * how the tests move clip playback and row highlighting forward.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void freeStudyPlaysTheKeysWordsAndReturnsToDirectory() throws Exception {
        // Tab 0 entry 0 is s1's first key, words 1-30, which is 6 pages of 5. Together with key
        // 2's 2 pages that makes 8, hence the counter 1/8.
        Activity study = open(0, 0);
        assertEquals(FreeStudyActivity.class, study.getClass());
        TestHost.waitFor(() -> study.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        assertEquals("1/8", text(study, R.id.pageBtn));
        RecyclerView rows = (RecyclerView) study.findViewById(R.id.recycler_view);
        assertEquals(5, rows.getAdapter().getItemCount());
        // Words are shown split by syllable marks, so the dots are removed before comparing.
        assertEquals("abandon", text(rows.getChildAt(0), R.id.word1).replace("·", ""));
        study.findViewById(R.id.iv_toggle_btn).performClick();
        assertEquals("start", toast());
        // 100 ms is enough for playback of the first clip to start. The 2100 ms further on passes
        // the first clip's 2 s, so the highlight has moved to the second row.
        idle(100);
        // Free study reads its clips from the S1 folder for key 1, named by word id, here the
        // first word's.
        assertEquals(DataSource.toDataSource(AppPaths.ROOT_PATH + "/1/" + AppPaths.S1_DIR + "/1/1001.wav"), played.get(played.size() - 1));
        int blue = study.getResources().getColor(R.color.color_f4fcff);
        assertEquals(blue, background(rows.getChildAt(0).findViewById(R.id.main)));
        idle(2100);
        assertEquals(blue, background(rows.getChildAt(1).findViewById(R.id.main)));

        study.findViewById(R.id.directoryBtn).performClick();
        // The directory button starts the directory with the course id again and stores the entry
        // to mark as "s1#0", meaning tab s1, entry 0.
        Intent dir = shadowOf(study).getNextStartedActivity();
        assertEquals(DirectoryActivity.class.getName(), dir.getComponent().getClassName());
        assertEquals("1", dir.getStringExtra("course_id"));
        assertEquals("s1#0", PreferenceHelper.getString(study, DirectoryActivity.currItemKey, ""));
    }

    /** Taps the horn: the first word's clip plays and it is marked, then after its 2 s the second. */
    void hornPlays(Activity screen, String clip, Callable<View> first, Callable<View> second) throws Exception {
        // the page shows while its zip is still unpacking: wait for the first clip, as a user would
        TestHost.waitFor(() -> new File(AppPaths.ROOT_PATH + "/1/" + clip).exists());
        // Tapping the horn starts playback of the page from its first word. The toast confirms it
        // started before the clock is moved.
        screen.findViewById(R.id.rel_horn).performClick();
        assertEquals("开始", toast());
        idle(100);
        assertEquals(DataSource.toDataSource(AppPaths.ROOT_PATH + "/1/" + clip), played.get(played.size() - 1));
        int blue = screen.getResources().getColor(R.color.color_f4fcff);
        assertEquals(blue, background(first.call()));
        idle(2100);
        assertEquals(blue, background(second.call()));
        // After the move, the first row's background goes back to white, so only one row is
        // highlighted at a time.
        assertEquals(screen.getResources().getColor(R.color.white), background(first.call()));
    }

    /** The view with this id in the list's row at this adapter position, as now bound. */
    static Callable<View> cell(RecyclerView list, int position, int id) {
        // The row is looked up on each call, so a caller reads whichever view is bound to that
        // position at the moment it asks.
        return () -> list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** The same, in one holder the list binds again for that row at each call, as when it reuses a row. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Callable<View> rebound(RecyclerView list, int position, int id) {
        // Raw types let the test call createViewHolder and bindViewHolder without knowing the
        // adapter's holder type.
        RecyclerView.Adapter adapter = list.getAdapter();
        // A holder made outside the list and bound again on each call shows what binding alone
        // draws for the row, the way a reused row would look. This catches state kept only in
        // views that are already on screen.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        return () -> {
            adapter.bindViewHolder(holder, position);
            return holder.itemView.findViewById(id);
        };
    }

    @Test
    public void smallCycleAPlaysPagesOfFiveGroups() throws Exception {
        // Small cycle A shows a whole key per page: key 1's 5 groups of 5 words make 25 rows, and
        // the course's two keys make 2 pages.
        Activity cycle = open(1, 0);
        TestHost.waitFor(() -> "1/2".equals(text(cycle, R.id.pageBtn)));
        RecyclerView rows = (RecyclerView) cycle.findViewById(R.id.recyclerView);
        assertEquals(25, rows.getAdapter().getItemCount());
        assertEquals("[əˈbændən]", text(rows.getChildAt(0), R.id.soundmark));
        hornPlays(cycle, AppPaths.RESOURCE_DIR + "/1/1001.wav", cell(rows, 0, R.id.rel_bg), cell(rows, 1, R.id.rel_bg));
    }

    @Test
    public void smallCycleBShowsAGroupAndPlaysItsStory() throws Exception {
        // Small cycle B shows one group per page, so its 8 groups give 8 pages of 5 rows each.
        Activity cycle = open(3, 0);
        TestHost.waitFor(() -> "1/8".equals(text(cycle, R.id.pageBtn)));
        RecyclerView rows = (RecyclerView) cycle.findViewById(R.id.recyclerView);
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("v.放弃；抛弃", text(rows.getChildAt(0), R.id.tv_translate));
        ImageView play = (ImageView) cycle.findViewById(R.id.iv_play);
        play.performClick();
        // The story button plays the first group's story audio, and its icon switches to pause
        // while the story plays.
        idle(100);
        assertEquals(DataSource.toDataSource(Media.storyAudio(TestHost.start(), CourseData.groups("1").get(0))),
                played.get(played.size() - 1));
        assertEquals(R.drawable.pause_smallcycle, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Waiting 6.1 s lets the story end, and the icon returns to play.
        idle(6100);
        assertEquals(R.drawable.play_smallcycle, shadowOf(play.getDrawable()).getCreatedFromResId());
        hornPlays(cycle, AppPaths.RESOURCE_DIR + "/1/1001_s2b.wav", cell(rows, 0, R.id.ll_bg), cell(rows, 1, R.id.ll_bg));
    }

    @Test
    public void reviewsShowTheKeysGroupsAndPlayWithTheHorn() throws Exception {
        // The pronunciation review has 9 items for the 8 groups, and the first group's row sits at
        // position 1.
        Activity review = open(2, 0);
        assertEquals(PronunciationReviewActivity.class, review.getClass());
        TestHost.waitFor(() -> "1/1".equals(text(review, R.id.pageBtn)));
        RecyclerView grid = (RecyclerView) review.findViewById(R.id.recyclerView);
        assertEquals(9, grid.getAdapter().getItemCount());
        View row = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("the first group", text(row, R.id.first));
        assertEquals("abandon", text(row, R.id.word1));
        // rebound is used for the first cell because it must read as white again after the move; a
        // holder bound afresh checks that the adapter's data, not just a stale view, has cleared
        // the mark.
        hornPlays(review, AppPaths.RESOURCE_DIR + "/a/1/1001.wav", rebound(grid, 1, R.id.rel_bg1), cell(grid, 1, R.id.rel_bg2));

        Activity meaning = open(4, 0);
        assertEquals(MeaningReviewActivity.class, meaning.getClass());
        TestHost.waitFor(() -> "1/1".equals(text(meaning, R.id.pageBtn)));
        ListView list = (ListView) meaning.findViewById(R.id.listview);
        assertEquals(8, list.getAdapter().getCount());
        // getView with no view to reuse builds a new row for group 0, independent of what the
        // ListView has laid out.
        View group = list.getAdapter().getView(0, null, list);
        assertEquals("v.放弃；抛弃", text(group, R.id.translate1));
        assertEquals("a·ban·don", text(group, R.id.word1));
        RecyclerView words = (RecyclerView) meaning.findViewById(R.id.recyclerView);
        hornPlays(meaning, AppPaths.S3_DIR + "/b/1/1001.wav", rebound(words, 1, R.id.rel_bg1), cell(words, 1, R.id.rel_bg2));
    }

    /** Taps a paging button and waits for the page counter to read label. */
    static void page(Activity screen, int button, String label) throws Exception {
        // Waits on the counter rather than a fixed time, because paging into another key first
        // waits for that key's reply.
        screen.findViewById(button).performClick();
        TestHost.waitFor(() -> label.equals(text(screen, R.id.pageBtn)));
    }

    /** Taps a paging button at the end of the course: only the toast, the page stays. */
    static void stop(Activity screen, int button, String toast) {
        // The counter is read before the tap so the test can show that a refused page change
        // leaves it untouched.
        String label = text(screen, R.id.pageBtn);
        screen.findViewById(button).performClick();
        idle(100);
        assertEquals(toast, toast());
        assertEquals(label, text(screen, R.id.pageBtn));
    }

    @Test
    public void freeStudyPagesAcrossKeys() throws Exception {
        Activity study = open(0, 0);
        TestHost.waitFor(() -> "1/8".equals(text(study, R.id.pageBtn)));
        // Next moves through all 8 pages. Pages 7 and 8 belong to key 2, so this crosses from one
        // key to the next.
        for (int p = 2; p <= 8; p++) {
            page(study, R.id.nextBtn, p + "/8");
        }
        // The fifth row of the last page is the course's last word.
        assertEquals("graduate", text(((RecyclerView) study.findViewById(R.id.recycler_view)).getChildAt(4), R.id.word1).replace("·", ""));
        stop(study, R.id.nextBtn, "没有下一页");
        for (int p = 7; p >= 1; p--) {
            page(study, R.id.lastBtn, p + "/8");
        }
        stop(study, R.id.lastBtn, "没有上一页");

        // from the second key, going back loads the first before it, on its last page
        Activity second = open(0, 1);
        // Opening the second key starts on 7/8 because key 1's 30 words fill pages 1 to 6.
        TestHost.waitFor(() -> "7/8".equals(text(second, R.id.pageBtn)));
        page(second, R.id.lastBtn, "6/8");
        // Page 6 is key 1's last page, loaded only when the user goes back. Its first row is word
        // 26.
        assertEquals("community", text(((RecyclerView) second.findViewById(R.id.recycler_view)).getChildAt(0), R.id.word1)
                .replace("·", ""));
        page(second, R.id.nextBtn, "7/8");
    }

    @Test
    public void smallCyclesPageAcrossKeys() throws Exception {
        Activity a = open(1, 0);
        TestHost.waitFor(() -> "1/2".equals(text(a, R.id.pageBtn)));
        page(a, R.id.nextBtn, "2/2");
        // Key 2 holds groups 6 to 8, which is 15 rows, against key 1's 25.
        assertEquals(15, ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        stop(a, R.id.nextBtn, "亲，没有了哦！");
        page(a, R.id.lastBtn, "1/2");
        assertEquals(25, ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        stop(a, R.id.lastBtn, "亲，已经是第一页了哦！");

        // B: a group a page; back from the second key lands on the first key's last group
        Activity b = open(3, 0);
        TestHost.waitFor(() -> "1/8".equals(text(b, R.id.pageBtn)));
        for (int p = 2; p <= 6; p++) {
            page(b, R.id.nextBtn, p + "/8");
        }
        RecyclerView rows = (RecyclerView) b.findViewById(R.id.recyclerView);
        // The displayed word may carry tilde marks, which are removed before comparing.
        assertEquals("com·mu·ni·ty", text(rows.getChildAt(0), R.id.tv_word).replace("~", ""));
        page(b, R.id.lastBtn, "5/8");
        // Going back to page 5 shows group 5 within key 1, so paging does not skip or repeat a
        // group when it crosses keys.
        assertEquals("cam·pus", text(rows.getChildAt(0), R.id.tv_word));
        page(b, R.id.nextBtn, "6/8");
        page(b, R.id.nextBtn, "7/8");
        page(b, R.id.nextBtn, "8/8");
        stop(b, R.id.nextBtn, "亲，没有了哦！");
    }

    @Test
    public void reviewsStopAtTheEndsOfTheCourse() throws Exception {
        // Tabs 2 and 4 are the two review screens. Each has a single page over its one key, so
        // both paging directions are refused there.
        for (int tab : new int[]{2, 4}) {
            Activity review = open(tab, 0);
            TestHost.waitFor(() -> "1/1".equals(text(review, R.id.pageBtn)));
            stop(review, R.id.nextBtn, "亲，没有了哦！");
            stop(review, R.id.lastBtn, "亲，已经是第一页了哦！");
        }
    }

    /** A free-mode screen's intent as the directory makes it, for this key of course 1. */
    static Intent intent(Class<? extends Activity> type, int key, int keys) {
        // Carries the same extras the directory sends: key number, number of keys in the tab
        // (menunum), course id and course name.
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("key", key)
                .putExtra("menunum", keys).putExtra("course_id", "1").putExtra("course_name", "大学英语四级核心词");
    }

    /** A free-mode screen started as the directory starts it, for key 1 of course 1. */
    static Activity screen(Class<? extends Activity> type, int keys) {
        // Starts the screen directly, without the directory, on key 1 of the given number of keys.
        return Robolectric.buildActivity(type, intent(type, 1, keys)).setup().get();
    }

    /**
     * Assumes the server is offline when it is called. It waits for the reload panel, goes online,
     * taps reload, waits for the loaded state, and then goes offline again, so the next screen in
     * a loop also fails its first load.
     */
    static void reloadAfterFailure(StandInServer server, View panel, Callable<Boolean> loaded) throws Exception {
        // Waiting for VISIBLE first makes sure the failure has been shown before the reload is
        // tried.
        TestHost.waitFor(() -> panel.getVisibility() == View.VISIBLE);
        server.online();
        panel.findViewById(R.id.tv_reloaddata).performClick();
        TestHost.waitFor(loaded);
        assertEquals(View.GONE, panel.getVisibility());
        server.offline();
    }

    @Test
    public void failedLoadShowsReloadPanelAndReloadLoadsAgain() throws Exception {
        StandInServer server = TestHost.start();
        server.offline();
        try {
            DirectoryActivity dir = directory();
            // Gives the failed requests time to come back before the s1 list is looked up. The
            // list cannot be found through page(), because with no data its child count stays at
            // 0.
            idle(100);
            RecyclerView s1 = find(dir.findViewById(R.id.viewpager), "S1Adapter");
            reloadAfterFailure(server, ((View) s1.getParent()).findViewById(R.id.relyout_reloaddata),
                    () -> s1.getAdapter().getItemCount() == 2);
            // Each row gives a screen class, the keys value for its intent and the counter that
            // shows a successful reload.
            Object[][] screens = {{FreeStudyActivity.class, 2, "1/8"}, {SmallCyclesActivityA.class, 2, "1/2"},
                    {SmallCyclesActivityB.class, 2, "1/8"}, {PronunciationReviewActivity.class, 1, "1/1"}};
            for (Object[] s : screens) {
                @SuppressWarnings("unchecked")
                Activity a = screen((Class<? extends Activity>) s[0], (Integer) s[1]);
                reloadAfterFailure(server, a.findViewById(R.id.relyout_reloaddata), () -> s[2].equals(text(a, R.id.pageBtn)));
            }
        } finally {
            // Brings the server back online even if an assertion above failed, so later tests
            // reach it.
            server.online();
        }
    }

    @Test
    public void loginConflictOpensItsDialog() throws Exception {
        // Saves a session that no longer matches the signed-up one, so every request answered as a
        // login conflict opens the conflict dialog.
        UserInfoManager.getInstance().saveUesrInfo(RuntimeEnvironment.getApplication(), "10001", "13800138000", "stale");
        directory();
        // one dialog for each of the directory's five lists, then one for each screen
        int expected = 5;
        for (Class<? extends Activity> type : Arrays.asList(FreeStudyActivity.class, SmallCyclesActivityA.class,
                SmallCyclesActivityB.class, PronunciationReviewActivity.class, MeaningReviewActivity.class, null)) {
            // Copied into a local because the lambda below cannot capture expected, which changes
            // in the loop.
            int count = expected;
            TestHost.waitFor(() -> ShadowDialog.getShownDialogs().size() == count);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                assertEquals("您的账号已在其他设备登录", text(dialog.getWindow().getDecorView(), R.id.content));
            }
            // Clears the shown dialogs so the next count covers only the screen started next.
            ShadowDialog.reset();
            expected = 1;
            if (type != null) {
                screen(type, 2);
            }
        }
    }

    /** Puts a service in place of the stand-in's that changes its JSON reply; returns the one replaced. */
    static Service edit(StandInServer server, String name, String key, java.util.function.BiConsumer<String, Map<String, Object>> change) {
        // A one-slot array is needed because the new service has to call the old one, which is
        // only known once replace() returns.
        Service[] old = {null};
        old[0] = server.replace(name, r -> {
            // The key the app asked for is kept before any rewrite, so change always sees the
            // requested key, even when the server is made to answer for another.
            String asked = r.params.get("key");
            // With a key given, the old service answers as if that key had been asked for; with
            // null, the request passes through unchanged.
            if (key != null) {
                r.params.put("key", key);
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> reply = new Gson().fromJson(new String(((Reply) old[0].call(r)).body, StandardCharsets.UTF_8), Map.class);
            change.accept(asked, reply);
            // serializeNulls keeps entries whose value was set to null, so a reply can carry an
            // explicit null field instead of dropping it.
            return new Reply("application/json", new GsonBuilder().serializeNulls().create().toJson(reply).getBytes(StandardCharsets.UTF_8));
        });
        return old[0];
    }

    static void failedPaging(StandInServer server, Activity screen, int button) throws Exception {
        server.offline();
        // Clears toasts first so the wait below cannot match a network-error toast left from an
        // earlier step.
        ShadowToast.reset();
        try {
            screen.findViewById(button).performClick();
            TestHost.waitFor(() -> "网络出错了，请检查网络设置".equals(toast()));
        } finally {
            server.online();
        }
        // After the failure the button still accepts taps, so the user can try again.
        assertTrue(screen.findViewById(button).isClickable());
    }

    @Test
    public void freeStudyEndsOnAShortPageAndPlaysEachPagesOwnKey() throws Exception {
        StandInServer server = TestHost.start();
        // key 2 has 8 words: its second page shows 3
        Service old = edit(server, "Main.S1ContentDetail", null, (key, reply) -> {
            // Removing 2 of key 2's 10 words leaves 8: a first page of 5 and a second of 3.
            if ("2".equals(key)) ((List<?>) reply.get("result")).subList(8, 10).clear();
        });
        try {
            Activity study = open(0, 1);
            // The word at index 30 is word 31, the first word of key 2, whose clips go in the S1
            // folder for key 2.
            String clip = AppPaths.ROOT_PATH + "/1/" + AppPaths.S1_DIR + "/2/" + CourseData.words("1").get(30).id() + ".wav";
            TestHost.waitFor(() -> "7/8".equals(text(study, R.id.pageBtn)) && new File(clip).exists());
            // Going back a page and forward again returns to key 2 from key 1. The clip played
            // afterwards must still be key 2's own.
            page(study, R.id.lastBtn, "6/8");
            page(study, R.id.nextBtn, "7/8");
            TestHost.waitFor(() -> study.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
            study.findViewById(R.id.iv_toggle_btn).performClick();
            idle(100);
            assertEquals(DataSource.toDataSource(clip), played.get(played.size() - 1));
            page(study, R.id.nextBtn, "8/8");
            assertEquals(3, ((RecyclerView) study.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        } finally {
            server.replace("Main.S1ContentDetail", old);
        }
    }

    @Test
    public void freeStudyCopesWithALateReplyABadClipAndNoZip() throws Exception {
        StandInServer server = TestHost.start();
        // Removing the S1 folder makes free study unpack its zip again, and the clip checked below
        // is the first one it needs.
        delete(new File(AppPaths.ROOT_PATH + "/1/" + AppPaths.S1_DIR));
        // closed before its words come: the reply finds nothing to do
        Robolectric.buildActivity(FreeStudyActivity.class, intent(FreeStudyActivity.class, 1, 2)).setup().pause().stop().destroy();
        Activity study = screen(FreeStudyActivity.class, 2);
        TestHost.waitFor(() -> study.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        // a clip the player can't open counts as missing
        ShadowMediaPlayer.addException(DataSource.toDataSource(AppPaths.ROOT_PATH + "/1/" + AppPaths.S1_DIR + "/1/1001.wav"), new IOException("bad"));
        study.findViewById(R.id.iv_toggle_btn).performClick();
        assertTrue(ShadowToast.showedToast(CourseData.words("1").get(0).word() + "音频不存在"));
        // a reply with a null zip, then one without it, for a key with no clips yet still ends the loading
        for (boolean sent : new boolean[]{true, false}) {
            // Each pass removes the resource field. The first pass then puts it back as null, so
            // both a null zip and an absent zip are checked.
            Service old = edit(server, "Main.S1ContentDetail", null, (key, reply) -> {
                reply.remove("resource");
                if (sent) reply.put("resource", null);
            });
            try {
                Activity second = Robolectric.buildActivity(FreeStudyActivity.class, intent(FreeStudyActivity.class, 2, 2)).setup().get();
                TestHost.waitFor(() -> second.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
                // Key 2 still opens on 7/8, so its page comes up even though no clips came with
                // it.
                assertEquals("7/8", text(second, R.id.pageBtn));
            } finally {
                server.replace("Main.S1ContentDetail", old);
            }
        }
    }

    @Test
    public void smallCycleAGoesBackIntoAShortMenuAfterAFailedTry() throws Exception {
        StandInServer server = TestHost.start();
        Service old = edit(server, "Plan.getCycleWord", null, (key, reply) -> {
            // Key 1's reply keeps three of its five entries, so going back from key 2 must load a
            // shorter menu than the normal 25 rows.
            if ("1".equals(key)) ((List<?>) reply.get("result")).subList(3, 5).clear();
        });
        try {
            Activity a = open(1, 1);
            TestHost.waitFor(() -> "2/2".equals(text(a, R.id.pageBtn)));
            // A failed attempt to go back must leave the screen ready for a second one.
            failedPaging(server, a, R.id.lastBtn);
            page(a, R.id.lastBtn, "1/2");
            // The menu loaded after the failure has 15 rows, not the 25 that key 1 normally has.
            assertEquals(15, ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        } finally {
            server.replace("Plan.getCycleWord", old);
        }
    }

    @Test
    public void smallCycleBKeepsItsMenuThroughAFailedLoadAndABreak() throws Exception {
        StandInServer server = TestHost.start();
        server.offline();
        ActivityController<SmallCyclesActivityB> controller;
        try {
            // Built while offline, so the first load fails and the reload panel appears.
            controller = Robolectric.buildActivity(SmallCyclesActivityB.class, intent(SmallCyclesActivityB.class, 1, 2)).setup();
            TestHost.waitFor(() -> controller.get().findViewById(R.id.relyout_reloaddata).getVisibility() == View.VISIBLE);
            // nothing loaded yet: the story button does nothing
            controller.get().findViewById(R.id.iv_play).performClick();
        } finally {
            server.online();
        }
        // Read after the finally block, once the server is back online.
        Activity b = controller.get();
        b.findViewById(R.id.tv_reloaddata).performClick();
        TestHost.waitFor(() -> "1/8".equals(text(b, R.id.pageBtn)));
        for (int p = 2; p <= 5; p++) {
            page(b, R.id.nextBtn, p + "/8");
        }
        // The failure comes on the step from page 5 to page 6, which crosses from key 1 to key 2.
        failedPaging(server, b, R.id.nextBtn);
        page(b, R.id.nextBtn, "6/8");
        // after a break the screen comes back on the menu it showed
        controller.pause().stop().restart().start().resume();
        TestHost.waitFor(() -> b.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        assertEquals("6/8", text(b, R.id.pageBtn));
    }

    /** A next key answered without groups: the page shown keeps its groups and clips, through a break too. */
    @Test
    public void pagedScreensKeepThePageShownWhenTheNextKeyHasNoGroups() throws Exception {
        StandInServer server = TestHost.start();
        // The id of the first word of group 5, whose clip for small cycle B is named with an _s2b
        // suffix.
        String fifth = CourseData.groups("1").get(4).words().get(0).id();
        // Each row gives a screen class, the service that answers its keys, the counter where
        // paging will reach key 2, and a clip of the page shown at that point.
        Object[][] screens = {{SmallCyclesActivityA.class, "Plan.getCycleWord", "1/2", AppPaths.RESOURCE_DIR + "/1/1001.wav"},
                {SmallCyclesActivityB.class, "Plan.getCycleWord", "5/8", AppPaths.RESOURCE_DIR + "/1/" + fifth + "_s2b.wav"},
                {PronunciationReviewActivity.class, "main.s3aContentDetail", "1/1", AppPaths.RESOURCE_DIR + "/a/1/1001.wav"},
                {MeaningReviewActivity.class, "main.s3bContentDetail", "1/1", AppPaths.S3_DIR + "/b/1/1001.wav"}};
        for (Object[] s : screens) {
            // Goes two levels up from the clip and takes the sibling folder named 2. For a clip at
            // RESOURCE_DIR/1/1001.wav that is RESOURCE_DIR/2, where key 2's clips would go.
            File next = new File(new File(AppPaths.ROOT_PATH + "/1/" + s[3]).getParentFile().getParentFile(), "2");
            delete(next);
            Service old = edit(server, (String) s[1], null, (key, reply) -> {
                // Key 2's reply is sent with success set to false, so paging into key 2 fails with
                // the network-error toast.
                if ("2".equals(key)) reply.put("success", "false");
            });
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) s[0];
                ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent(type, 1, 2)).setup();
                Activity screen = c.get();
                // The counter's total depends on the screen, so only page 1 is waited for here.
                TestHost.waitFor(() -> text(screen, R.id.pageBtn).matches("1/\\d"));
                // The loop stops once the counter matches the row. Only small cycle B needs to
                // move, through pages 2 to 5 of 8; the other screens already show their page 1.
                for (int p = 2; !s[2].equals(text(screen, R.id.pageBtn)); p++) {
                    page(screen, R.id.nextBtn, p + "/8");
                }
                TestHost.waitFor(() -> new File(AppPaths.ROOT_PATH + "/1/" + s[3]).exists());
                ShadowToast.reset();
                screen.findViewById(R.id.nextBtn).performClick();
                TestHost.waitFor(() -> "网络出错了，请检查网络设置".equals(toast()));
                // the shown key's zip is not unpacked as the next key's clips
                assertFalse(next.exists());
                TestHost.forgetLastTap();
                screen.findViewById(R.id.rel_horn).performClick();
                idle(100);
                assertEquals(DataSource.toDataSource(AppPaths.ROOT_PATH + "/1/" + s[3]), played.get(played.size() - 1));
                c.pause().stop().restart().start().resume();
                TestHost.waitFor(() -> screen.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
                // After the break, the screen shows the same page and not the key that failed.
                assertEquals(s[2], text(screen, R.id.pageBtn));
            } finally {
                server.replace((String) s[1], old);
            }
        }
    }

    /** Key 2 (answered as key 1, its first group without words), then back to key 1 of 8 groups. */
    @Test
    public void reviewsGoBackIntoAShortKeyAfterAFailedTry() throws Exception {
        StandInServer server = TestHost.start();
        Object[][] screens = {{PronunciationReviewActivity.class, "main.s3aContentDetail"},
                {MeaningReviewActivity.class, "main.s3bContentDetail"}};
        for (Object[] s : screens) {
            // Every request is answered with key 1's data, with the words of the first group
            // removed, and key 2 is opened as the start.
            Service old = edit(server, (String) s[1], "1", (key, reply) ->
                    ((Map<?, ?>) ((List<?>) reply.get("result")).get(0)).remove("groupword"));
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) s[0];
                Activity review = Robolectric.buildActivity(type, intent(type, 2, 2)).setup().get();
                // The counter reads 4/1 and the grid has 8 items, which shows how these screens
                // count a reply for key 2 that holds key 1's groups.
                TestHost.waitFor(() -> "4/1".equals(text(review, R.id.pageBtn)));
                RecyclerView grid = (RecyclerView) review.findViewById(R.id.recyclerView);
                assertEquals(8, grid.getAdapter().getItemCount());
                failedPaging(server, review, R.id.lastBtn);
                // Going back after the failed attempt loads key 1, and the grid still shows 8
                // items.
                page(review, R.id.lastBtn, "3/1");
                assertEquals(8, grid.getAdapter().getItemCount());
            } finally {
                server.replace((String) s[1], old);
            }
        }
    }

    /** The horn tapped on and off before the zip is in plays once it is; a folder gone is unpacked again. */
    @Test
    public void hornPlaysClipsUnpackedAfterItsFirstTap() throws Exception {
        // Removes every unpacked clip, so the first horn taps on each screen come before the zip
        // is in place.
        delete(new File(AppPaths.ROOT_PATH + "/1/" + AppPaths.RESOURCE_DIR));
        Object[][] screens = {{1, AppPaths.RESOURCE_DIR + "/1"}, {2, AppPaths.RESOURCE_DIR + "/a/1"}};
        for (Object[] s : screens) {
            Activity screen = open((Integer) s[0], 0);
            // Two quick taps turn the horn on and off. forgetLastTap before each tap makes sure
            // the second tap is not treated as part of the first.
            for (int tap = 0; tap < 2; tap++) {
                TestHost.forgetLastTap();
                screen.findViewById(R.id.rel_horn).performClick();
            }
            TestHost.forgetLastTap();
            File clip = new File(AppPaths.ROOT_PATH + "/1/" + s[1] + "/1001.wav");
            TestHost.waitFor(clip::exists);
            screen.findViewById(R.id.rel_horn).performClick();
            idle(100);
            // Once the zip is in, a new tap plays the clip that is now on disk.
            assertEquals(DataSource.toDataSource(clip.getPath()), played.get(played.size() - 1));
        }
        File folder = new File(AppPaths.ROOT_PATH + "/1/" + AppPaths.RESOURCE_DIR + "/1");
        // Removing only key 1's folder while the files above it stay checks that a fresh screen
        // unpacks the zip again for a folder that has gone missing.
        delete(folder);
        open(1, 0);
        TestHost.waitFor(() -> new File(folder, "1001.wav").exists());
    }

    static void delete(File file) {
        // listFiles returns null for a plain file or a path that does not exist, so the loop is
        // skipped and only file.delete() runs.
        File[] inside = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        // The result of delete() is not checked, so a path that was already missing is not an
        // error.
        file.delete();
    }
}
