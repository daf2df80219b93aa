package com.we.cjwords.recitewords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.we.cjwords.R;
import com.we.cjwords.TestHost;
import com.we.cjwords.recitewords.study.StudyActivity;
import com.we.cjwords.recitewords.studythird.ThirdStageActivityA;
import com.we.cjwords.recitewords.studythird.ThirdStageActivityB;
import com.we.cjwords.recitewords.studytwo.SecondStageActivitya;
import com.we.cjwords.recitewords.studytwo.SecondStageActivityb;
import com.we.cjwords.user.UserInfoManager;
import com.we.cjwords.util.AppPaths;
import com.we.cjwords.util.CommonUtils;
import com.we.cjwords.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Records;
import stubserver.StandInServer;

/**
 * The study stages of a plan day against the stand-in server, each started as the plan starts its
 * first stage; the user's words go through the host's recogniser.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyStagesTest {
    private StandInServer server;
    private List<String> played;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        TestHost.signUp();
        played = TestHost.playableMedia(1000);
        // the rate limit's last time outlives a test, while the host's clock starts again
        ReflectionHelpers.setStaticField(CommonUtils.class, "lastActionTime", 0L);
    }

    private static <T extends Activity> T startStage(Class<T> type, String course, String... rest) throws Exception {
        Intent intent = new Intent().putExtra("course_id", course).putExtra("plan_id", "7")
                .putStringArrayListExtra("stage", new ArrayList<>(Arrays.asList(rest)));
        T stage = Robolectric.buildActivity(type, intent).setup().get();
        View loading = stage.findViewById(R.id.ll_loading);
        TestHost.waitFor(() -> loading.getVisibility() == View.GONE);
        return stage;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the clock until the recogniser starts listening again. */
    private static void untilListening() {
        Intent last = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        for (int i = 0; i < 1000 && last == shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent(); i++) {
            idle(10);
        }
    }

    /** Runs the clock (in seconds) until the stage has finished. */
    private static Activity untilFinished(Activity stage) throws Exception {
        TestHost.waitFor(() -> {
            idle(2000);
            return stage.isFinishing();
        });
        return stage;
    }

    private static View row(RecyclerView list, int row) {
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    private static int icon(RecyclerView list, int row, int id) {
        return shadowOf(((ImageView) row(list, row).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void stageOneScoresWhatIsReadAloud() throws Exception {
        StudyActivity study = startStage(StudyActivity.class, "1");
        RecyclerView words = study.findViewById(R.id.recycler_view);
        assertEquals(25, words.getAdapter().getItemCount());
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
        assertEquals(R.drawable.ic_good, icon(words, 0, R.id.icon));
        assertEquals(R.drawable.ic_medium, icon(words, 1, R.id.icon));
        assertEquals(R.drawable.ic_badly, icon(words, 2, R.id.icon));
    }

    @Test
    public void stageOneOriginalSoundPlaysThePageWords() throws Exception {
        StudyActivity study = startStage(StudyActivity.class, "1");
        study.findViewById(R.id.tv_originalSound).performClick();
        Activity sound = TestHost.follow(study);
        TestHost.waitFor(() -> sound.findViewById(R.id.ll_loading).getVisibility() == View.GONE
                && AppPaths.exists("plan/s1/1001.wav") && AppPaths.exists("plan/s1/1002.wav"));
        sound.findViewById(R.id.start_button).performClick();
        idle(1500);
        assertTrue(played.get(0), played.get(0).endsWith("plan/s1/1001.wav"));
        assertTrue(played.get(1), played.get(1).endsWith("plan/s1/1002.wav"));
    }

    @Test
    public void explanationPlaysTheStageVideoOnceUnwatched() throws Exception {
        StudyActivity study = startStage(StudyActivity.class, "1");
        study.findViewById(R.id.tv_stateBtn).performClick();
        Activity explain = TestHost.follow(study);
        VideoView video = explain.findViewById(R.id.video_view);
        TestHost.waitFor(() -> shadowOf(video).getVideoURIString() != null);
        assertEquals(server.baseUrl() + "res/explain/s1.wav", shadowOf(video).getVideoURIString());
        MediaPlayer.OnInfoListener frames = ReflectionHelpers.getField(video, "mOnInfoListener");
        frames.onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals("开始", toast());

        Activity again = Robolectric.buildActivity(ExplainActivity.class, explain.getIntent()).setup().get();
        VideoView video2 = again.findViewById(R.id.video_view);
        ((MediaPlayer.OnInfoListener) ReflectionHelpers.getField(video2, "mOnInfoListener"))
                .onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video2).getCurrentVideoState());
    }

    @Test
    public void stageTwoAMarksEachWordPagesOnAndStartsTheNextStage() throws Exception {
        SecondStageActivitya a = startStage(SecondStageActivitya.class, "1", "s3b");
        RecyclerView list = a.findViewById(R.id.recyclerView);
        assertEquals(25, list.getAdapter().getItemCount());
        a.findViewById(R.id.rely_start).performClick();
        untilListening();
        TestHost.say("aban don");
        untilListening();
        TestHost.say("a bill");
        untilListening();
        untilListening();
        assertEquals(R.drawable.review_good_icon, icon(list, 0, R.id.test_icon));
        assertEquals(R.drawable.review_general_icon, icon(list, 1, R.id.test_icon));
        assertEquals(R.drawable.review_bad_icon, icon(list, 2, R.id.test_icon));
        TestHost.waitFor(() -> {
            idle(1000);
            return list.getAdapter().getItemCount() == 15;
        });
        untilFinished(a);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ThirdStageActivityB.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getStringArrayListExtra("stage").size());
        assertEquals("7", next.getStringExtra("plan_id"));
        assertEquals("小循环A#40#1#1#38#0.05", PreferenceHelper.getString(a, SecondStageActivitya.evaluationResultKey, ""));
    }
}
