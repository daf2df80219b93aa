package com.we.cjwords.recitewords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.we.cjwords.R;
import com.we.cjwords.TestHost;
import com.we.cjwords.recitewords.study.StudyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The study stages of a plan day against the stand-in server: each started as the plan starts its
 * first stage, words said through the host's recogniser.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyStagesTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        TestHost.signUp();
        TestHost.playableMedia(1000);
    }

    private static <T extends Activity> T startStage(Class<T> type, String... rest) throws Exception {
        Intent intent = new Intent().putExtra("course_id", "1").putExtra("plan_id", "7")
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

    private static int icon(RecyclerView list, int row, int id) {
        return shadowOf(((ImageView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void stageOneScoresWhatIsReadAloud() throws Exception {
        StudyActivity study = startStage(StudyActivity.class);
        RecyclerView words = study.findViewById(R.id.recycler_view);
        assertEquals(25, words.getAdapter().getItemCount());
        study.findViewById(R.id.tv_start).performClick();
        untilListening();
        assertEquals("请大声朗读单词", ((TextView) study.findViewById(R.id.hint_view)).getText().toString());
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
}
