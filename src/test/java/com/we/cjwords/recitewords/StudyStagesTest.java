/*
 * Drives each study-stage screen of a plan day under Robolectric against the StandInServer that
 * TestHost starts. Spoken words go in through TestHost.say, and microphone samples come from
 * ShadowAudioRecord sources. Most tests start a stage through startStage, which waits until the
 * course has loaded; the helpers then advance the main looper's clock (idle, untilListening,
 * untilFinished) and read rows, icons, coloured spans and toasts back out. The tests share the
 * server, the played list of data sources the host's player was given, the volatile loud flag read
 * on recording threads, and the inplan service that changeGroups swaps in and @After restores.
 */
package com.we.cjwords.recitewords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.we.cjwords.R;
import com.we.cjwords.TestHost;
import com.we.cjwords.base.FileCallback;
import com.we.cjwords.common.adapter.StudyWordAdapter;
import com.we.cjwords.common.adapter.WordGridAdapter;
import com.we.cjwords.common.bean.ResultSummary;
import com.we.cjwords.common.bean.Word;
import com.we.cjwords.common.bean.WordGroup;
import com.we.cjwords.recitewords.study.OriginalSoundActivity;
import com.we.cjwords.recitewords.study.StudyActivity;
import com.we.cjwords.recitewords.study.StudyRepository;
import com.we.cjwords.recitewords.studythird.OriginalSoundThirdAActivity;
import com.we.cjwords.recitewords.studythird.ThirdStageActivityA;
import com.we.cjwords.recitewords.studythird.ThirdStageActivityB;
import com.we.cjwords.recitewords.studytwo.SecondStageActivitya;
import com.we.cjwords.recitewords.studytwo.SecondStageActivityb;
import com.we.cjwords.user.UserInfoManager;
import com.we.cjwords.util.AppPaths;
import com.we.cjwords.util.PreferenceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import stubserver.CourseData;
import stubserver.Records;
import stubserver.Reply;
import stubserver.Service;
import stubserver.StandInServer;

/**
 * The study stages of a plan day against the stand-in server, each started as the plan starts its
 * first stage; the user's words go through the host's recogniser.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyStagesTest {
    private StandInServer server;
    /**
     * The data sources the host's player was given, from TestHost.media(); tests check it with
     * contains and clear it to see only the plays that follow.
     */
    private List<DataSource> played;

    @Before
    public void setUp() throws Exception {
        // Runs before each test: the server is started first, then a user is signed up, the
        // player's record list is taken and the remembered last tap is forgotten.
        server = TestHost.start();
        TestHost.signUp();
        played = TestHost.media();
        TestHost.forgetLastTap();
    }

    /**
     * Every stage gets plan_id "7" and the remaining stages as its "stage" list; for example,
     * ("1", "s3b") passes ["s3b"], and stage 2A is then expected to start ThirdStageActivityB with
     * an empty list.
     */
    private static <T extends Activity> T startStage(Class<T> type, String course, String... rest) throws Exception {
        // putStringArrayListExtra takes an ArrayList, so the fixed-size list from Arrays.asList is
        // copied into one.
        Intent intent = new Intent().putExtra("course_id", course).putExtra("plan_id", "7")
                .putStringArrayListExtra("stage", new ArrayList<>(Arrays.asList(rest)));
        // setup() runs the activity through create, start and resume before the loading view is
        // looked up.
        T stage = Robolectric.buildActivity(type, intent).setup().get();
        View loading = stage.findViewById(R.id.ll_loading);
        // The stage counts as started only once its loading view is GONE, which means the course
        // reply has been shown.
        TestHost.waitFor(() -> loading.getVisibility() == View.GONE);
        return stage;
    }

    /**
     * The main looper is paused, so delayed posts in the screens run only when this moves its
     * clock on; millis is time on that clock, not wall time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the clock until the recogniser starts listening again. */
    private static void untilListening() {
        // Remembers the recogniser's last intent and compares by identity, so a fresh
        // startListening with a new Intent ends the wait, even on a new recogniser instance,
        // because the latest recogniser is read again on each pass.
        Intent last = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        // Bounded at 1000 passes of 10 ms, which is ten seconds of looper time; if listening never
        // restarts, the loop just ends without failing, and a later assertion catches it.
        for (int i = 0; i < 1000 && last == shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent(); i++) {
            idle(10);
        }
    }

    /** Runs the clock (in seconds) until the stage has finished. */
    private static Activity untilFinished(Activity stage) throws Exception {
        // Each poll runs two seconds of looper time before checking isFinishing, so long
        // countdowns and page pauses pass quickly.
        TestHost.waitFor(() -> {
            idle(2000);
            return stage.isFinishing();
        });
        return stage;
    }

    /**
     * The row must already be laid out; findViewHolderForAdapterPosition gives null for a row that
     * is not bound, which is why some tests scroll and idle before reading a row.
     */
    private static View row(RecyclerView list, int row) {
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    private static int icon(RecyclerView list, int row, int id) {
        // The shadow reports the resource id the drawable was built from, so it can be compared
        // straight with R.drawable ids.
        return shadowOf(((ImageView) row(list, row).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The coloured parts of a row's text, as "part#colour". */
    private static List<String> coloured(View view) {
        // The text must be a Spanned; each ForegroundColorSpan becomes its covered substring, then
        // "#", then the colour's ARGB value in hex, listed in the order getSpans returns them.
        Spanned text = (Spanned) ((TextView) view).getText();
        List<String> parts = new ArrayList<>();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            parts.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)) + "#" + Integer.toHexString(span.getForegroundColor()));
        }
        return parts;
    }

    /**
     * Written by the test thread and read by the AudioRecordSource on the recording thread, so it
     * is volatile to make each change seen there.
     */
    private volatile boolean loud;

    /** Whether the host's player was given this stage file (under the app's folder) or URL. */
    private boolean played(String file) {
        // URLs are compared as given, while a stage file gets AppPaths.ROOT_PATH + "/plan/" in
        // front; for example, "s1/1001.wav" is looked for as ROOT_PATH/plan/s1/1001.wav.
        return played.contains(DataSource.toDataSource(file.startsWith("http") ? file : AppPaths.ROOT_PATH + "/plan/" + file));
    }

    @Test
    public void stageOneScoresWhatIsReadAloud() throws Exception {
        StudyActivity study = startStage(StudyActivity.class, "1");
        RecyclerView words = study.findViewById(R.id.recycler_view);
        // The first page of course 1 holds 25 words; the second page, awaited below, holds 15,
        // which gives the 40 in the summary.
        assertEquals(25, words.getAdapter().getItemCount());
        // Only the first word's coloured syllable is checked, with its span colour.
        assertEquals(Arrays.asList("ban#fff96380"), coloured(study.findViewById(R.id.syllable_view)));
        // Each untilListening waits for the recogniser to be restarted, so each say lands on the
        // next word in order.
        study.findViewById(R.id.tv_start).performClick();
        untilListening();
        assertEquals("请大声朗读单词", text(study.findViewById(R.id.hint_view)));
        TestHost.say("abandon");
        untilListening();
        TestHost.say("a bill");
        untilListening();
        TestHost.say("hello");
        untilListening();
        idle(100);
        // One word heard whole gives the good icon, a word with part of its syllables gives
        // medium, and an unrelated word gives badly.
        assertEquals(R.drawable.ic_good, icon(words, 0, R.id.icon));
        assertEquals(R.drawable.ic_medium, icon(words, 1, R.id.icon));
        assertEquals(R.drawable.ic_badly, icon(words, 2, R.id.icon));

        // the last page's words are counted with the first page's
        while (words.getAdapter().getItemCount() != 15) {
            idle(10);
        }
        untilListening();
        TestHost.say("community");
        untilFinished(study);
        // The summary is handed to the next screen as a Serializable under EXTRA_RESULT: 40 words,
        // 2 good (abandon and community), 1 general, and 37 never evaluated.
        ResultSummary sum = (ResultSummary) shadowOf(study).getNextStartedActivity().getSerializableExtra(EvaluationResultActivity.EXTRA_RESULT);
        assertEquals("40 2 1 37", sum.getTotalNum() + " " + sum.getSuccessNum() + " " + sum.getGeneralNum() + " " + sum.getNoEvaluNum());
    }

    @Test
    public void stageOneOriginalSoundPlaysThePageWords() throws Exception {
        StudyActivity study = startStage(StudyActivity.class, "1");
        study.findViewById(R.id.tv_originalSound).performClick();
        Activity sound = TestHost.follow(study);
        // Playback is started only once loading has ended and both page files have been saved
        // under plan/s1.
        TestHost.waitFor(() -> sound.findViewById(R.id.ll_loading).getVisibility() == View.GONE
                && AppPaths.exists("plan/s1/1001.wav") && AppPaths.exists("plan/s1/1002.wav"));
        sound.findViewById(R.id.start_button).performClick();
        // 2.5 seconds of clock time is enough for both of the page's clips to reach the player.
        idle(2500);
        assertTrue(played("s1/1001.wav") && played("s1/1002.wav"));
    }

    @Test
    public void explanationPlaysTheStageVideoOnceUnwatched() throws Exception {
        StudyActivity study = startStage(StudyActivity.class, "1");
        study.findViewById(R.id.tv_stateBtn).performClick();
        Activity explain = TestHost.follow(study);
        VideoView video = explain.findViewById(R.id.video_view);
        TestHost.waitFor(() -> shadowOf(video).getVideoURIString() != null);
        // The clip's URI is built from the server's base URL and the stage name s1.
        assertEquals(server.baseUrl() + "res/explain/s1.wav", shadowOf(video).getVideoURIString());
        // The listener is read from the VideoView's private field and called directly, as if the
        // first frame had rendered.
        MediaPlayer.OnInfoListener frames = ReflectionHelpers.getField(video, "mOnInfoListener");
        frames.onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals("开始", toast());

        // A second screen built with the same intent sees the same first frame but stays paused,
        // because the clip has already been watched.
        Activity again = Robolectric.buildActivity(ExplainActivity.class, explain.getIntent()).setup().get();
        VideoView video2 = again.findViewById(R.id.video_view);
        ((MediaPlayer.OnInfoListener) ReflectionHelpers.getField(video2, "mOnInfoListener"))
                .onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video2).getCurrentVideoState());
    }

    @Test
    public void stageTwoAMarksEachWordPagesOnAndStartsTheNextStage() throws Exception {
        // "s3b" is the only stage left, so stage 2A must hand on to ThirdStageActivityB with
        // nothing left after it.
        SecondStageActivitya a = startStage(SecondStageActivitya.class, "1", "s3b");
        RecyclerView list = a.findViewById(R.id.recyclerView);
        assertEquals(25, list.getAdapter().getItemCount());
        a.findViewById(R.id.rely_start).performClick();
        untilListening();
        // Spaces inside what is said still count as the whole word.
        TestHost.say("aban don");
        untilListening();
        TestHost.say("a bill");
        // The second listen passes without any speech, so the third word gets the bad icon.
        untilListening();
        untilListening();
        assertEquals(R.drawable.review_good_icon, icon(list, 0, R.id.test_icon));
        assertEquals(R.drawable.review_general_icon, icon(list, 1, R.id.test_icon));
        assertEquals(R.drawable.review_bad_icon, icon(list, 2, R.id.test_icon));
        // Each poll runs a second of clock time until the 15-word second page is shown.
        TestHost.waitFor(() -> {
            idle(1000);
            return list.getAdapter().getItemCount() == 15;
        });
        untilFinished(a);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ThirdStageActivityB.class.getName(), next.getComponent().getClassName());
        // The stage consumed "s3b", so the list handed on is empty and plan_id is passed through
        // unchanged.
        assertEquals(0, next.getStringArrayListExtra("stage").size());
        assertEquals("7", next.getStringExtra("plan_id"));
        // The stored result starts with the stage name, followed by 40 words, 1 good, 1 general
        // and 38 not evaluated, then the last value as asserted.
        assertEquals("小循环A#40#1#1#38#0.05", PreferenceHelper.getString(a, SecondStageActivitya.evaluationResultKey, ""));
    }

    @Test
    public void stageOneScoringRules() throws Exception {
        StudyActivity study = startStage(StudyActivity.class, "1");
        RecyclerView words = study.findViewById(R.id.recycler_view);
        study.findViewById(R.id.tv_start).performClick();
        untilListening();
        TestHost.say("Hello，ABANDON"); // any token, any case, split on full-width commas too
        untilListening();
        TestHost.say("a bee"); // a·bil·i·ty: 1 of 4 syllables heard
        untilListening();
        TestHost.say("absent"); // ab·sorb: all but one
        untilListening();
        TestHost.say("a demon tick"); // ac·a·dem·ic: 3 of 4
        untilListening();
        // Instead of a result, the recogniser reports an error for the fifth word, which then
        // counts as badly read.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(7);
        untilListening();
        // In order: Hello，ABANDON matches word 0 whole, "a bee" gives one of four syllables
        // (badly), while "absent" and "a demon tick" each give most syllables (medium).
        int[] expected = {R.drawable.ic_good, R.drawable.ic_badly, R.drawable.ic_medium, R.drawable.ic_medium, R.drawable.ic_badly};
        for (int i = 0; i < expected.length; i++) {
            // Scrolling and idling make sure the row is bound before row() reads it.
            words.scrollToPosition(i);
            idle(20);
            assertEquals("word " + i, expected[i], icon(words, i, R.id.icon));
        }
    }

    @Test
    public void syllableMarkupColoursStressAndReducedParts() throws Exception {
        SecondStageActivitya a = startStage(SecondStageActivitya.class, "2");
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // The syllable markup is shown with a middle dot between parts.
        assertEquals("ap·ple", text(row(list, 0).findViewById(R.id.word)));
        assertEquals(Arrays.asList("ap#ff48b6e7"), coloured(row(list, 0).findViewById(R.id.word)));
        // A one-syllable word has its whole text coloured.
        assertEquals(Arrays.asList("bread#ff48b6e7"), coloured(row(list, 3).findViewById(R.id.word)));
        assertEquals("to·day", text(row(list, 12).findViewById(R.id.word)));
        // Both parts of to·day are coloured, listed in span order.
        assertEquals(Arrays.asList("day#ff48b6e7", "to#ff48b6e7"), coloured(row(list, 12).findViewById(R.id.word)));
    }

    @Test
    public void stageTwoAOriginalSoundPlaysTheWords() throws Exception {
        SecondStageActivitya a = startStage(SecondStageActivitya.class, "2");
        // The original-sound screen is opened only once the second word's file is saved under
        // plan/resource.
        TestHost.waitFor(() -> AppPaths.exists("plan/resource/2002.wav"));
        a.findViewById(R.id.tv_originalSound).performClick();
        Activity original = TestHost.follow(a);
        original.findViewById(R.id.rely_start).performClick();
        idle(2500);
        assertTrue(played("resource/2001.wav") && played("resource/2002.wav"));
    }

    @Test
    public void stageTwoBPlaysTheStoryThenScoresTheWordsSaid() throws Exception {
        SecondStageActivityb b = startStage(SecondStageActivityb.class, "2", "s3a");
        RecyclerView list = b.findViewById(R.id.recyclerView);
        // Stage 2B shows five words, from the first group of course 2.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("ap·ple", text(row(list, 0).findViewById(R.id.tv_word)));
        ImageView picture = b.findViewById(R.id.image_course);
        TestHost.waitFor(() -> {
            idle(250); // the picture loader's delivery runs on the host's clock
            return picture.getDrawable() != null;
        });
        b.findViewById(R.id.rely_start).performClick();
        untilListening();
        // The story clip is played from the server URL before listening starts for the first word.
        assertTrue(played(server.baseUrl() + "res/story/2/1.wav"));
        assertEquals("请大声朗读故事里出现的第1个单词", text(b.findViewById(R.id.tv_mesg2)));
        TestHost.say("water"); // any word of the story
        untilListening();
        // What was said holds a syllable of a story word, so it counts as general.
        TestHost.say("apply"); // holds a syllable of one
        untilFinished(b);
        Intent next = shadowOf(b).getNextStartedActivity();
        // "s3a" was the one stage left, so 2B hands on to ThirdStageActivityA.
        assertEquals(ThirdStageActivityA.class.getName(), next.getComponent().getClassName());
        // 20 words: water good, apply general, and 18 never evaluated.
        assertEquals("小循环B#20#1#1#18#0.1", PreferenceHelper.getString(b, SecondStageActivityb.evaluationResultKey, ""));
    }

    @Test
    public void stageThreeAMarksLoudWordsAndStartsTheNextStage() throws Exception {
        // Every read is filled, loud with 20000 in each sample or silent with zeros, and returns
        // the full size.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                Arrays.fill(audioData, offset, offset + size, (short) (loud ? 20000 : 0));
                return size;
            }
        });
        ThirdStageActivityA a = startStage(ThirdStageActivityA.class, "1", "s3b");
        RecyclerView grid = a.findViewById(R.id.recyclerView);
        // The grid shows nine cells.
        assertEquals(9, grid.getAdapter().getItemCount());
        loud = true;
        a.findViewById(R.id.rely_start).performClick();
        // Recording runs on its own thread in real time, so the test sleeps rather than idling; it
        // is loud for half a second and then quiet.
        Thread.sleep(500);
        loud = false;
        Thread.sleep(300);
        // After the clock has run past the first word's countdown, grid cell 1 shows the first
        // icon as good and the second as bad.
        idle(2500);
        assertEquals(R.drawable.review_good_icon, icon(grid, 1, R.id.test_icon1));
        assertEquals(R.drawable.review_bad_icon, icon(grid, 1, R.id.test_icon2));
        // Polls two seconds of clock time at a time until the stage has started its next screen.
        TestHost.waitFor(() -> {
            idle(2000);
            return shadowOf(a).peekNextStartedActivity() != null;
        });
        assertEquals(ThirdStageActivityB.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // Of 40 words, one was loud enough to count.
        assertEquals("快速复习#40#1#39#0#0.025", PreferenceHelper.getString(a, ThirdStageActivityA.evaluationResultKey, ""));
    }

    private static int background(View row, int id) {
        // The background must be a ColorDrawable, or the cast fails.
        return ((ColorDrawable) row.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void reboundGridRowShowsOnlyItsOwnHighlightAndIcons() {
        Context app = RuntimeEnvironment.getApplication();
        WordGridAdapter adapter = new WordGridAdapter(app);
        List<Word> words = new ArrayList<>();
        // Fifteen empty Word objects are enough, since only the highlight and the icons are
        // checked.
        for (int i = 0; i < 15; i++) {
            words.add(new Word());
        }
        adapter.setWords(words);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 1);
        View row = holder.itemView;
        // The same holder is bound twice at position 1, before and after setPosition(1), so the
        // second bind must replace what the first drew.
        adapter.onBindViewHolder(holder, 1);
        adapter.setPosition(1);
        adapter.onBindViewHolder(holder, 1);
        assertEquals(app.getResources().getColor(R.color.white), background(row, R.id.rel_bg1));
        assertEquals(app.getResources().getColor(R.color.color_f4fcff), background(row, R.id.rel_bg2));
        // results for the first group only; the row then shows the second group
        adapter.setResults(Arrays.asList(1, 0, 1, 0, 1));
        adapter.setPosition(5);
        // The same holder is rebound at position 2 after position 1; the icon shown for 1 must not
        // carry over, so the result is GONE.
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.test_icon1).getVisibility());
        adapter.onBindViewHolder(holder, 2);
        assertEquals(View.GONE, row.findViewById(R.id.test_icon1).getVisibility());
    }

    @Test
    public void reboundStudyRowIsLeftAloneByTheSelectedWordsSteps() {
        Context app = RuntimeEnvironment.getApplication();
        // The first item has per-symbol timing data and the second has none; both carry soundmarks
        // in square brackets.
        List<WordGroup.WordItem> words = new Gson().fromJson("[{\"soundmark\":\"[ə'baʊt]\",\"syllable\":\"a*bout\","
                + "\"symbol\":[{\"symbol\":\"ə\",\"symbol_point\":0.1},{\"symbol\":\"baʊt\",\"symbol_point\":0.3}]},"
                + "{\"soundmark\":\"[bʊk]\",\"syllable\":\"book\"}]", new TypeToken<List<WordGroup.WordItem>>() { }.getType());
        StudyWordAdapter adapter = new StudyWordAdapter(app, false);
        adapter.setWords(words);
        // Word 0 is selected, and the holder is then rebound to word 1; the steps run for the
        // selected word during the following second of clock time must not write into the reused
        // row.
        adapter.setSelectedPosition(0);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        idle(1000);
        // The soundmark is shown between slashes instead of square brackets.
        assertEquals("/bʊk/", text(holder.itemView.findViewById(R.id.soundmark1)));
    }

    @Test
    public void stageThreeAOriginalSoundDownloadsAndPlays() throws Exception {
        ThirdStageActivityA a = startStage(ThirdStageActivityA.class, "2");
        a.findViewById(R.id.tv_originalSound).performClick();
        Activity sound = TestHost.follow(a);
        // Downloads for course 2 go to plan/s3a, and both files must exist before playing.
        TestHost.waitFor(() -> AppPaths.exists("plan/s3a/2001.wav") && AppPaths.exists("plan/s3a/2002.wav"));
        sound.findViewById(R.id.rely_start).performClick();
        idle(2500);
        assertTrue(played("s3a/2001.wav") && played("s3a/2002.wav"));
    }

    @Test
    public void stageThreeBScoresTheStoryWordsThenTheResultIsShownAndUploaded() throws Exception {
        ThirdStageActivityB b = startStage(ThirdStageActivityB.class, "2");
        b.findViewById(R.id.rely_start).performClick();
        // The first prompt appears at once on the click, with no clock time run.
        assertEquals("请大声朗读故事里出现的第1个单词", text(b.findViewById(R.id.tv_mesg2)));
        TestHost.say("water"); // any word of the story
        untilListening();
        assertEquals("请大声朗读故事里出现的第2个单词", text(b.findViewById(R.id.tv_mesg2)));
        TestHost.say("bandana"); // holds a syllable of one
        // The last listen gets no speech; it must count as failed rather than repeat the previous
        // word's result.
        untilListening(); // nothing said: fails, not scored as the last word again
        untilFinished(b);
        // The result screen's first row repeats the stage totals: 20 words, 1 good, 1 general and
        // 18 not evaluated.
        Activity result = TestHost.follow(b);
        View row = row((RecyclerView) result.findViewById(R.id.recyclerView), 0);
        assertEquals("慢速复习 20 1 1 18", text(row.findViewById(R.id.tv_result_name)) + " " + text(row.findViewById(R.id.tv_totalnum))
                + " " + text(row.findViewById(R.id.tv_successnum)) + " " + text(row.findViewById(R.id.tv_generalnum))
                + " " + text(row.findViewById(R.id.tv_noevlanum)));
        // Waits for the upload toast before reading what the server recorded.
        TestHost.waitFor(() -> "上传成功".equals(toast()));
        Records.Result uploaded = null;
        // If several results carry plan 7, the last one recorded is kept.
        for (Records.Result r : server.records().results()) {
            if (r.planId().equals("7")) {
                uploaded = r;
            }
        }
        assertEquals("差", uploaded.score());
        // The date is also the failure message, so a wrong format is printed.
        assertTrue(uploaded.date(), uploaded.date().matches("\\d{4}-\\d{2}-\\d{2}"));
    }

    @Test
    public void stageThreeAListensOnOneThreadAndCountsARestartedPageOnce() throws Exception {
        // The set is concurrent because readers are added from recording threads.
        Set<Thread> readers = ConcurrentHashMap.newKeySet();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                readers.add(Thread.currentThread());
                return size; // silence
            }
        });
        ThirdStageActivityA a = startStage(ThirdStageActivityA.class, "1");
        // A snapshot of every live thread before the start, so threads from earlier screens can be
        // taken out of the readers.
        Set<Thread> earlier = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());
        View start = a.findViewById(R.id.rely_start);
        start.performClick();
        // Four word periods of clock time, then a real pause so the recording thread has read.
        idle(4 * 1200);
        Thread.sleep(300);
        readers.removeAll(earlier);
        // Only one new thread may have read from the microphone.
        assertEquals(1, readers.size());
        idle(36 * 1200 + 1000); // past the page's last word, in the pause before the next page
        start.performClick(); // stop, then start: the page runs again from its first word
        start.performClick();
        untilFinished(a);
        start.performClick(); // stops listening
        // A restarted page is counted once, so the total stays 40, with 0 good.
        assertEquals("快速复习#40#0#40#0#0.0", PreferenceHelper.getString(a, ThirdStageActivityA.evaluationResultKey, ""));
    }

    @Test
    public void stageThreeAListensAgainToTheWordItWasStoppedAt() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                Arrays.fill(audioData, offset, offset + size, (short) (loud ? 20000 : 0));
                return size;
            }
        });
        ThirdStageActivityA a = startStage(ThirdStageActivityA.class, "1");
        View start = a.findViewById(R.id.rely_start);
        start.performClick();
        // 600 ms into the first word's countdown.
        idle(600);
        start.performClick(); // stopped while the first word is counted down
        Thread.sleep(300);
        // The loud burst comes only after the restart, so it can count only for the word the stage
        // went back to.
        loud = true;
        start.performClick();
        Thread.sleep(500);
        loud = false;
        idle(1300);
        start.performClick();
        // The first icon of grid cell 1 shows good, the same cell the loud test checks.
        assertEquals(R.drawable.review_good_icon, icon((RecyclerView) a.findViewById(R.id.recyclerView), 1, R.id.test_icon1));
    }

    @Test
    public void stageThreeAOriginalSoundReloadsAfterAFailedDownloadAndPlaysThrough() throws Exception {
        ThirdStageActivityA a = startStage(ThirdStageActivityA.class, "2");
        a.findViewById(R.id.tv_originalSound).performClick();
        // Deleting the saved s3a files makes the new screen download again while offline, so the
        // download fails.
        AppPaths.deleteFolder(AppPaths.ROOT_PATH + "/plan/s3a", false);
        server.offline();
        ActivityController<OriginalSoundThirdAActivity> c;
        try {
            // The screen is built from the intent the tap started, so the controller can pause and
            // resume it.
            c = Robolectric.buildActivity(OriginalSoundThirdAActivity.class, shadowOf(a).getNextStartedActivity()).setup();
            TestHost.waitFor(() -> c.get().findViewById(R.id.relyout_reloaddata).getVisibility() == View.VISIBLE);
        } finally {
            // Goes back online even if the wait fails, so later steps and tests can reach the
            // server.
            server.online();
        }
        Activity sound = c.get();
        // Retrying now succeeds; playback is tried only once loading ends and the last file
        // exists.
        sound.findViewById(R.id.relyout_reloaddata).performClick();
        TestHost.waitFor(() -> sound.findViewById(R.id.ll_loading).getVisibility() == View.GONE && AppPaths.exists("plan/s3a/2002.wav"));
        View start = sound.findViewById(R.id.rely_start);
        start.performClick();
        idle(500);
        c.pause().resume(); // back from the background: the word plays on
        idle(2100);
        assertTrue(played("s3a/2002.wav"));
        // The button text going back to its start label means every word has played.
        TestHost.waitFor(() -> {
            idle(2000);
            return text(sound.findViewById(R.id.start_button)).equals("开始");
        });
        played.clear();
        start.performClick(); // played through: starts again at the first word
        idle(100);
        assertTrue(played("s3a/2001.wav"));
    }

    @Test
    public void stageThreeBShowsAFirstGroupWithoutWords() throws Exception {
        Service[] inPlan = new Service[1];
        // replace returns the previous service, which the new one calls for the real reply; the
        // one-element array lets the lambda reach it after assignment.
        inPlan[0] = server.replace("plan.inplan", r -> {
            JSONObject body = new JSONObject(new String(((Reply) inPlan[0].call(r)).body, StandardCharsets.UTF_8));
            // Only the first group loses its groupword key.
            body.getJSONArray("result").getJSONObject(0).remove("groupword");
            return new Reply("application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        });
        try {
            ThirdStageActivityB b = startStage(ThirdStageActivityB.class, "2");
            // The screen shows no rows for that group rather than failing.
            assertEquals(0, ((RecyclerView) b.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        } finally {
            // Restored in finally so other tests get the full course.
            server.replace("plan.inplan", inPlan[0]);
        }
    }

    @Test
    public void stageThreeBListensAgainAfterTheOriginalSound() throws Exception {
        // Built without a "stage" extra; the controller is kept so the screen can be paused and
        // resumed.
        ActivityController<ThirdStageActivityB> c = Robolectric.buildActivity(ThirdStageActivityB.class,
                new Intent().putExtra("course_id", "2").putExtra("plan_id", "7")).setup();
        ThirdStageActivityB b = c.get();
        TestHost.waitFor(() -> b.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        b.findViewById(R.id.rely_start).performClick();
        idle(500); // counting down the first word
        b.findViewById(R.id.tv_originalSound).performClick();
        // Coming back from the original-sound screen restarts listening at the word that was being
        // counted down.
        c.pause().resume();
        idle(100);
        assertEquals("请大声朗读故事里出现的第1个单词", text(b.findViewById(R.id.tv_mesg2)));
    }

    /** Offline, or answered with a server error: said at once, and again at a tap on the clip. */
    @Test
    public void explanationSaysSoWhenTheClipCantBeHad() throws Exception {
        Activity explain;
        // The screen is built while offline, so the clip cannot be fetched.
        server.offline();
        try {
            explain = Robolectric.buildActivity(ExplainActivity.class, new Intent().putExtra("stage", "s1")).setup().get();
            TestHost.waitFor(() -> "网络出错，请检查网络设置".equals(toast()));
        } finally {
            server.online();
        }
        // The toast is reset so the assertion after the tap sees only the new toast, shown at
        // once.
        ShadowToast.reset();
        explain.findViewById(R.id.view).performClick();
        assertEquals("网络出错，请检查网络设置", toast());
        // The service answers with a 500 status; the same network-error toast must follow.
        Service old = server.replace("Plan.explainAudio", r -> new Reply(500, "text/plain", "down".getBytes()));
        try {
            ShadowToast.reset();
            Robolectric.buildActivity(ExplainActivity.class, new Intent().putExtra("stage", "s1")).setup();
            TestHost.waitFor(() -> "网络出错，请检查网络设置".equals(toast()));
        } finally {
            server.replace("Plan.explainAudio", old);
        }
    }

    @Test
    public void resultScreenKeepsTheStageRowsWhenRotated() throws Exception {
        // The stored 2A result is written straight to preferences, as a finished stage would leave
        // it.
        PreferenceHelper.setString(RuntimeEnvironment.getApplication(), SecondStageActivitya.evaluationResultKey, "小循环A#40#1#1#38#0.05");
        ActivityController<EvaluationResultActivity> c = Robolectric.buildActivity(EvaluationResultActivity.class,
                new Intent().putExtra("plan_id", "7")).setup();
        // recreate() destroys and rebuilds the activity as a configuration change would, and the
        // row must survive.
        c.recreate();
        assertEquals(1, ((RecyclerView) c.get().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void conflictReplyOpensTheLoginConflictDialog() throws Exception {
        // The user's info is saved again with the same id but with other values, so the server's
        // reply to the stage request is a conflict.
        UserInfoManager.getInstance().saveUesrInfo(RuntimeEnvironment.getApplication(),
                UserInfoManager.getInstance().getUserid(), "13800138000", "stale");
        startStage(SecondStageActivitya.class, "1");
        idle(100);
        // The latest dialog must be the login-conflict dialog with its message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("您的账号已在其他设备登录", text(dialog.findViewById(R.id.content)));
    }

    @Test
    public void storyOriginalSoundPlaysTheStoryAndTheWords() throws Exception {
        ThirdStageActivityB b = startStage(ThirdStageActivityB.class, "2");
        // The word's file must exist before the original-sound screen can play it.
        TestHost.waitFor(() -> AppPaths.exists("plan/s3b/2001.wav"));
        b.findViewById(R.id.tv_originalSound).performClick();
        Activity original = TestHost.follow(b);
        // iv_play plays the story from the server, while rely_start plays the saved word files.
        original.findViewById(R.id.iv_play).performClick();
        idle(100);
        assertTrue(played(server.baseUrl() + "res/story/2/1.wav"));
        original.findViewById(R.id.rely_start).performClick();
        idle(100);
        assertTrue(played("s3b/2001.wav"));
    }

    private Service inplan;

    @After
    public void putBackTheCoursesAndSilence() {
        // The audio source is cleared so the next test's recorder does not read this test's
        // source.
        ShadowAudioRecord.clearSource();
        if (inplan != null) {
            server.replace("plan.inplan", inplan);
        }
    }

    private interface Change {
        /**
         * Edits the groups array of the reply's "result" in place.
         */
        void apply(JSONArray groups) throws JSONException;
    }

    /** From now on plan.inplan answers its groups after the change, as a server sending such data. */
    private Service changeGroups(Change change) {
        Service[] served = new Service[1];
        // Each request first gets the reply from the previous service, then applies the change to
        // "result" and sends the rewritten body with the original content type.
        served[0] = server.replace("plan.inplan", r -> {
            Reply reply = (Reply) served[0].call(r);
            JSONObject course = new JSONObject(new String(reply.body, StandardCharsets.UTF_8));
            change.apply(course.getJSONArray("result"));
            return new Reply(reply.contentType, course.toString().getBytes(StandardCharsets.UTF_8));
        });
        // The previous service is returned so the caller can put it back.
        return served[0];
    }

    private static Intent stageIntent(String course) {
        // The same extras as startStage, with an empty stage list, for tests that need the
        // ActivityController.
        return new Intent().putExtra("course_id", course).putExtra("plan_id", "7").putStringArrayListExtra("stage", new ArrayList<>());
    }

    @Test
    public void stageOneRunsPastEmptyGroupsAndWordsWithoutQuickSymbols() throws Exception {
        inplan = changeGroups(groups -> {
            // Groups 0 to 3 get empty word lists and group 4 loses its list altogether, so the
            // stage must pass over all five to reach group 5.
            for (int i = 0; i < 4; i++) {
                groups.getJSONObject(i).put("groupword", new JSONArray());
            }
            groups.getJSONObject(4).remove("groupword");
            // Group 5's first word has no symbol_quick, so it has no timing data.
            groups.getJSONObject(5).getJSONArray("groupword").getJSONObject(0).remove("symbol_quick");
        });
        StudyActivity study = startStage(StudyActivity.class, "1");
        RecyclerView words = study.findViewById(R.id.recycler_view);
        study.findViewById(R.id.tv_start).performClick();
        TestHost.waitFor(() -> {
            idle(100);
            // The 15 rows are group 5's words.
            return words.getAdapter().getItemCount() == 15;
        });
        untilListening(); // its first word, without timing data, and then the next
        untilListening();
        // The prompt still asks to read aloud after the word without timing data.
        assertEquals("请大声朗读单词", text(study.findViewById(R.id.hint_view)));
    }

    @Test
    public void stageOneCountsWordsPassedWithoutAResultAsNotRecognised() throws Exception {
        StudyActivity study = startStage(StudyActivity.class, "1");
        RecyclerView words = study.findViewById(R.id.recycler_view);
        study.findViewById(R.id.tv_start).performClick();
        // The first listen is the start; each later one passes a word with nothing said.
        for (int i = 0; i < 4; i++) {
            untilListening(); // abandon, ability and absorb pass unheard
        }
        TestHost.say("academic");
        untilListening();
        // Rebinding the rows refreshes the icons drawn before the results arrived.
        words.getAdapter().notifyDataSetChanged();
        int[] expected = {R.drawable.ic_badly, R.drawable.ic_badly, R.drawable.ic_badly, R.drawable.ic_good};
        for (int i = 0; i < expected.length; i++) {
            words.scrollToPosition(i);
            idle(20);
            assertEquals("word " + i, expected[i], icon(words, i, R.id.icon));
        }
    }

    @Test
    public void stageOneListensThroughOneMicThreadThatEndsWithTheScreen() throws Exception {
        Set<Thread> readers = ConcurrentHashMap.newKeySet();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                readers.add(Thread.currentThread());
                return size;
            }
        });
        // Built through a controller so the screen can be taken through pause, stop and destroy.
        ActivityController<StudyActivity> controller = Robolectric.buildActivity(StudyActivity.class, stageIntent("1")).setup();
        View loading = controller.get().findViewById(R.id.ll_loading);
        TestHost.waitFor(() -> loading.getVisibility() == View.GONE);
        // The real pause lets threads from earlier screens read, so they are counted as others.
        Thread.sleep(300);
        Set<Thread> others = new HashSet<>(readers); // earlier screens' threads
        controller.get().findViewById(R.id.tv_start).performClick();
        idle(1000); // the monitor starts as the start animation ends
        RatingBar bar = controller.get().findViewById(R.id.volume_bar);
        for (int i = 0; i < 2; i++) {
            Thread.sleep(300);
            bar.setRating(bar.getMax()); // loud input fills the bar
        }
        Thread.sleep(300);
        Set<Thread> mine = new HashSet<>(readers);
        mine.removeAll(others);
        // The screen is torn down before the count is checked and its thread is awaited.
        controller.pause().stop().destroy();
        assertEquals(1, mine.size());
        // The single microphone thread must end after destroy.
        TestHost.waitFor(() -> !mine.iterator().next().isAlive());
    }

    /** The first page's words, as stage 1 hands them to its original sound screen. */
    @SuppressWarnings("unchecked")
    private static List<WordGroup.WordItem> pageWords() throws Exception {
        StudyActivity study = startStage(StudyActivity.class, "1");
        study.findViewById(R.id.tv_originalSound).performClick();
        // The cast is unchecked because getSerializableExtra returns a Serializable.
        return (List<WordGroup.WordItem>) shadowOf(study).getNextStartedActivity().getSerializableExtra("contentdata");
    }

    @Test
    public void originalSoundPassesOverABadClipAndStartsAgainAtTheFirstWord() throws Exception {
        List<WordGroup.WordItem> page = pageWords();
        Activity sound = Robolectric.buildActivity(OriginalSoundActivity.class,
                new Intent().putExtra("contentdata", new ArrayList<>(page.subList(0, 3)))).setup().get();
        TestHost.waitFor(() -> sound.findViewById(R.id.ll_loading).getVisibility() == View.GONE
                && AppPaths.exists("plan/s1/1003.wav"));
        // Setting the second clip as the player's source throws, so that word must be passed over.
        ShadowMediaPlayer.addException(DataSource.toDataSource(AppPaths.ROOT_PATH + "/plan/s1/1002.wav"), new IOException("cut short"));
        sound.findViewById(R.id.start_button).performClick();
        // Eight seconds of clock time plays all three words, with the second one failing.
        idle(8000);
        assertTrue(played("s1/1001.wav") && played("s1/1003.wav"));
        assertEquals("播放完毕", toast());
        played.clear();
        sound.findViewById(R.id.start_button).performClick();
        idle(100);
        // After playing through, a new start plays only the first word in the next 100 ms.
        assertEquals(Arrays.asList(DataSource.toDataSource(AppPaths.ROOT_PATH + "/plan/s1/1001.wav")), played);
    }

    @Test
    public void audioDownloadsReportOnceAllHaveAnswered() throws Exception {
        List<WordGroup.WordItem> three = new ArrayList<>(pageWords().subList(0, 3));
        // The third word has an empty quick-audio path.
        three.get(2).setAudio_quick("");
        List<String> reported = new ArrayList<>();
        new StudyRepository(RuntimeEnvironment.getApplication()).downloadAudio(three, "plan/s1/", new FileCallback<String>() {
            @Override
            public void onSuccess(String saved) {
                reported.add(saved);
            }

            @Override
            public void onError(Throwable t) {
            }
        }, true);
        // Nothing is reported during the call itself.
        assertEquals(0, reported.size());
        TestHost.waitFor(() -> !reported.isEmpty());
        // One single report with the value "2" follows, after every download has answered.
        assertEquals(Arrays.asList("2"), reported);
    }

    @Test
    public void stageTwoATakesAnEmptyFirstGroupCapitalsAndLeavingBeforeItHandsOn() throws Exception {
        inplan = changeGroups(groups -> {
            // The first group has no word list, and only the first two groups are kept.
            groups.getJSONObject(0).remove("groupword");
            while (groups.length() > 2) {
                groups.remove(2);
            }
        });
        ActivityController<SecondStageActivitya> controller = Robolectric.buildActivity(SecondStageActivitya.class, stageIntent("1")).setup();
        SecondStageActivitya a = controller.get();
        TestHost.waitFor(() -> a.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // The rows are the second group's five words.
        assertEquals(5, list.getAdapter().getItemCount());
        String first = CourseData.groups("1").get(1).words().get(0).word();
        a.findViewById(R.id.rely_start).performClick();
        untilListening();
        // The word is said with a capital first letter and must still count as good.
        TestHost.say(first.substring(0, 1).toUpperCase() + first.substring(1));
        untilListening();
        assertEquals(R.drawable.review_good_icon, icon(list, 0, R.id.test_icon));
        TestHost.waitFor(() -> {
            idle(100);
            // Waits until the fifth row is laid out and shows its icon, meaning every word has a
            // result.
            RecyclerView.ViewHolder last = list.findViewHolderForAdapterPosition(4);
            return last != null && last.itemView.findViewById(R.id.test_icon).getVisibility() == View.VISIBLE;
        });
        controller.pause().stop().destroy(); // within the second before it hands on
        idle(2000);
        // A screen left before it hands on must start nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void stagesTwoLeftWhileTheCourseLoadsStayQuiet() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Counts each plan.inplan reply, so the test knows the request reached the server.
        inplan = changeGroups(groups -> asked.incrementAndGet());
        for (Class<? extends Activity> type : Arrays.<Class<? extends Activity>>asList(SecondStageActivitya.class, SecondStageActivityb.class)) {
            int before = asked.get();
            // The screen is destroyed straight after setup, while its course request is still
            // open.
            Robolectric.buildActivity(type, stageIntent("2")).setup().pause().stop().destroy();
            TestHost.waitFor(() -> asked.get() > before);
            // Real pauses and clock time let the late reply reach the destroyed screen; the test
            // passes if nothing throws.
            for (int i = 0; i < 25; i++) {
                Thread.sleep(20); // the reply reaches the screen left
                idle(10);
            }
        }
    }

    @Test
    public void stageTwoBTakesAnEmptyFirstGroupAndPassesOverAStoryThatCannotBeOpened() throws Exception {
        inplan = changeGroups(groups -> groups.getJSONObject(0).remove("groupword"));
        SecondStageActivityb empty = startStage(SecondStageActivityb.class, "2");
        assertEquals(0, ((RecyclerView) empty.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // Restored early and inplan set to null, so @After does not restore it a second time.
        server.replace("plan.inplan", inplan);
        inplan = null;

        // The story clip fails to open, and the first prompt must still appear after 10 ms.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.baseUrl() + "res/story/2/1.wav"), new IOException("not found"));
        SecondStageActivityb b = startStage(SecondStageActivityb.class, "2");
        b.findViewById(R.id.rely_start).performClick();
        idle(10);
        assertEquals(View.VISIBLE, b.findViewById(R.id.tv_mesg2).getVisibility());
        assertEquals("请大声朗读故事里出现的第1个单词", text(b.findViewById(R.id.tv_mesg2)));
    }

    @Test
    public void stageTwoBBackOnTheScreenRepeatsTheWordAndPlaysTheNextStoryWhole() throws Exception {
        ActivityController<SecondStageActivityb> controller = Robolectric.buildActivity(SecondStageActivityb.class, stageIntent("2")).setup();
        SecondStageActivityb b = controller.get();
        TestHost.waitFor(() -> b.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        TextView prompt = b.findViewById(R.id.tv_mesg2);
        b.findViewById(R.id.rely_start).performClick();
        untilListening();
        // Leaving and returning while listening shows the first word's prompt again.
        controller.pause();
        idle(10);
        controller.resume();
        idle(10);
        assertEquals("请大声朗读故事里出现的第1个单词", text(prompt));
        // Then the next story clip is played in full, checked through its URL.
        TestHost.waitFor(() -> {
            idle(500);
            return played(server.baseUrl() + "res/story/2/2.wav");
        });
        idle(1000);
        // While the story plays, the prompt is hidden.
        assertEquals(View.INVISIBLE, prompt.getVisibility());
    }
}
