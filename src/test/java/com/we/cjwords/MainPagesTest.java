package com.we.cjwords;

import static com.we.cjwords.PlanJobsTest.createPlan;
import static com.we.cjwords.PlanJobsTest.layout;
import static com.we.cjwords.PlanJobsTest.order;
import static com.we.cjwords.PlanJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.we.cjwords.common.adapter.CourseAdapter;
import com.we.cjwords.common.bean.Course;
import com.we.cjwords.recitewords.EvaluationResultActivity;
import com.we.cjwords.recitewords.HomePageActivity;
import com.we.cjwords.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.Reply;
import stubserver.Service;
import stubserver.StandInServer;

/**
 * The main screen's pages as the launcher joins them: home (page 0), the plan list (1), the course
 * shop (2); and the home page's course choice.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPagesTest {
    /**
     * Its Robolectric shadow records the intents started from any page, and the popup windows they
     * show.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both fields are set together by the first page() call in a test; currentPage() and any click
     * on `main` fail with a NullPointerException before that.
     */
    private ActivityController<CJViewGroupActivity> controller;
    private ActivityGroup main;

    @Before
    public void setUp() throws Exception {
        // The returned server is not needed here; other tests keep it so they can swap handlers.
        TestHost.start();
        TestHost.signUp();
    }

    private Activity page(String name) {
        // JUnit makes a new instance for each test, so every test builds its own main screen
        // exactly once.
        if (main == null) {
            controller = Robolectric.buildActivity(CJViewGroupActivity.class).setup();
            main = controller.get();
        }
        // The name is the id the group registered the child activity under, such as
        // "HomePageActivity" or "WordBankActivity".
        return main.getLocalActivityManager().getActivity(name);
    }

    private int currentPage() {
        return ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem();
    }

    private Intent started() {
        // This consumes the intent, so each call returns the next started activity in order. The
        // waits use peekNextStartedActivity, which leaves the intent queued for this call.
        return shadowOf(app).getNextStartedActivity();
    }

    private static View row(RecyclerView list, int position) {
        // RecyclerView creates its row views only during layout. Measuring the root at a fixed
        // 1080x1920 lets findViewByPosition return the visible rows.
        layout(list.getRootView());
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsCourseAndStartsToday() throws Exception {
        // Both courses are owned, so the course popup lists two rows, and course 1 is row 0.
        order("1", true);
        order("2", true);
        String plan = createPlan("1", "30");
        // The preference is written before the page is built, so home opens on course 2. That
        // course has no plan, which is why the button reads "创建计划".
        PreferenceHelper.setString(app, "homecourse", "2");
        Activity home = page("HomePageActivity");
        // Both texts come from replies, so the button text is checked only after both are filled
        // in.
        TestHost.waitFor(() -> text(home, R.id.username_tv).equals("日常英语入门") && text(home, R.id.plan_text1).equals("1"));
        assertEquals("创建计划", text(home, R.id.text1));

        home.findViewById(R.id.username_tv).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        RecyclerView courses = (RecyclerView) popup.getContentView().findViewById(R.id.recycler_view);
        // Picking course 1 closes the popup and writes "1" to the homecourse preference. Because
        // course 1 has the plan, the button switches to "开始学习".
        row(courses, 0).findViewById(R.id.main).performClick();
        assertFalse(popup.isShowing());
        assertEquals("大学英语四级核心词", text(home, R.id.username_tv));
        assertEquals("开始学习", text(home, R.id.text1));
        assertEquals("1", PreferenceHelper.getString(app, "homecourse", ""));

        TestHost.forgetLastTap();
        home.findViewById(R.id.start_study).performClick();
        // The start intent is queued only after a reply, so the test waits for it with peek and
        // reads it afterwards.
        TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent study = started();
        assertEquals("com.we.cjwords.recitewords.study.StudyActivity", study.getComponent().getClassName());
        // The study screen gets the plan id that createPlan returned.
        assertEquals(plan, study.getStringExtra("plan_id"));
        assertEquals(List.of(), study.getStringArrayListExtra("stage"));

        // started() is read right after this click, so the browse intent has to be queued
        // synchronously, with no server round trip.
        home.findViewById(R.id.browse_book).performClick();
        Intent browse = started();
        assertEquals("com.we.cjwords.freemode.DirectoryActivity", browse.getComponent().getClassName());
        assertEquals("1", browse.getStringExtra("course_id"));
        assertEquals("大学英语四级核心词", browse.getStringExtra("course_name"));
    }

    @Test
    public void homeStartsNoStageItCantNameAndOutlivesLateReplies() throws Exception {
        order("1", true);
        createPlan("1", "30");
        StandInServer server = TestHost.start();
        Service[] courses = new Service[1];
        // The latch holds back the getCourses reply until the page below has been destroyed, so
        // the reply lands on a page that no longer exists.
        java.util.concurrent.CountDownLatch gone = new java.util.concurrent.CountDownLatch(1);
        // A one-element array lets the lambda reach the original handler, which replace returns,
        // and forward the request to it once released.
        courses[0] = server.replace("Plan.getCourses", r -> {
            // If the latch is never counted down, the wait ends after 5 seconds.
            gone.await(5, java.util.concurrent.TimeUnit.SECONDS); // the reply comes after the page has gone
            return courses[0].call(r);
        });
        try {
            Robolectric.buildActivity(HomePageActivity.class).setup().pause().stop().destroy();
            gone.countDown();
            // This gives the released reply time to arrive. Idling the main looper then runs any
            // callback posted for the dead page, and the test fails if that callback throws.
            Thread.sleep(500);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        } finally {
            server.replace("Plan.getCourses", courses[0]);
        }
        Activity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        TestHost.waitFor(() -> text(home, R.id.text1).equals("开始学习"));
        // "s9" is a stage name that home cannot map, so the tap below must start nothing.
        Service step = server.replace("Plan.getStep", r -> Map.of("plan_id", "7", "stage", List.of("s9")));
        try {
            TestHost.forgetLastTap();
            home.findViewById(R.id.start_study).performClick();
            Thread.sleep(500);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(null, shadowOf(home).getNextStartedActivity());
            // An empty stage list means there is nothing to study today, which shows a toast
            // instead.
            server.replace("Plan.getStep", r -> Map.of("plan_id", "7", "stage", List.of()));
            TestHost.forgetLastTap();
            home.findViewById(R.id.start_study).performClick();
            TestHost.waitFor(() -> "今天没有计划".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // This restores the handler saved at the replace above, so the original Plan.getStep
            // answers again.
            server.replace("Plan.getStep", step);
        }
    }

    @Test
    public void withoutCourseTheHintsOpenTheShop() throws Exception {
        // No course has been ordered in this test, so both pages show their no-course hints.
        Activity home = page("HomePageActivity");
        Activity plans = page("PlanPreviewActivity");
        TestHost.waitFor(() -> home.findViewById(R.id.hint_layout).getVisibility() == View.VISIBLE
                && text(plans, R.id.hint_text).equals("请购买课程后创建您的学习计划"));
        assertEquals(View.GONE, home.findViewById(R.id.start_study).getVisibility());
        home.findViewById(R.id.hint_button).performClick();
        // Page 2 of the pager is the course shop.
        assertEquals(2, currentPage());
        // The test returns to the plan tab before pressing that page's hint button.
        main.findViewById(R.id.tab_plan).performClick();
        plans.findViewById(R.id.hint_button).performClick();
        assertEquals(2, currentPage());

        // a course bought on another screen shows on the home page once the main screen is back
        order("1", true);
        // Pausing and resuming the main screen makes home reload, and it then picks up course 1.
        controller.pause().resume();
        TestHost.waitFor(() -> text(home, R.id.username_tv).equals("大学英语四级核心词"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.start_study).getVisibility());
    }

    @Test
    public void planListActions() throws Exception {
        order("1", true);
        String plan = createPlan("1", "30");
        Activity plans = page("PlanPreviewActivity");
        main.findViewById(R.id.tab_plan).performClick();
        RecyclerView list = (RecyclerView) plans.findViewById(R.id.recycler_view);
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("大学英语四级核心词", rowText(list, 0, R.id.text_title));
        // A new plan shows as "学习中" on its row.
        assertEquals("学习中", rowText(list, 0, R.id.status_view));
        assertEquals(View.VISIBLE, plans.findViewById(R.id.tip_layout).getVisibility());

        // a day started here is uploaded under its own day, not under an earlier start's
        PreferenceHelper.setString(app, "upload_result_time", Long.toString(System.currentTimeMillis() / 1000 - 86400));
        row(list, 0).findViewById(R.id.study_view).performClick();
        TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("com.we.cjwords.recitewords.study.StudyActivity", started().getComponent().getClassName());
        // The evaluation result screen uploads a result for the plan as soon as it is set up.
        Robolectric.buildActivity(EvaluationResultActivity.class, new Intent().putExtra("plan_id", plan)).setup();
        TestHost.waitFor(() -> TestHost.start().records().results().stream()
                .anyMatch(r -> r.planId().equals(plan) && r.date().equals(LocalDate.now().toString())));
        row(list, 0).findViewById(R.id.view_content).performClick();
        // The plan content screen reads its id from "planid", not "plan_id".
        assertEquals(plan, started().getStringExtra("planid"));

        // stop_view pauses the plan, which the server confirms before the row changes to "暂停中".
        row(list, 0).findViewById(R.id.stop_view).performClick();
        TestHost.waitFor(() -> rowText(list, 0, R.id.status_view).equals("暂停中"));
        // Deleting the only plan empties the list, and the empty layout appears.
        row(list, 0).findViewById(R.id.delete_view).performClick();
        TestHost.waitFor(() -> plans.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
        assertEquals("您还没有创建计划", text(plans, R.id.hint_text));
        plans.findViewById(R.id.hint_button).performClick();
        // From an empty plan list, the hint opens course choice.
        assertEquals("com.we.cjwords.learningsituation.ChoiceCourseActivity", started().getComponent().getClassName());
    }

    @Test
    public void planListShowsReloadOnServerError() throws Exception {
        StandInServer server = TestHost.start();
        // A 500 reply with a plain-text body stands for a server error on the plan list.
        Service plansService = server.replace("Plan.getUserPlan", r -> new Reply(500, "text/plain", "down".getBytes()));
        try {
            Activity plans = page("PlanPreviewActivity");
            TestHost.waitFor(() -> plans.findViewById(R.id.relyout_reloaddata).getVisibility() == View.VISIBLE);
            // Once the reload layout shows, the loading indicator is hidden.
            assertEquals(View.GONE, plans.findViewById(R.id.ll_loading).getVisibility());
        } finally {
            server.replace("Plan.getUserPlan", plansService);
        }
    }

    @Test
    public void todaysStagesThatOpenNoScreen() throws Exception {
        order("1", true);
        String plan = createPlan("1", "30");
        StandInServer server = TestHost.start();
        // Every Plan.getStep reply here says the plan has no stage today.
        Service step = server.replace("Plan.getStep", r -> Reply.ok(Map.of("plan_id", plan, "stage", List.of())));
        try {
            Activity plans = page("PlanPreviewActivity");
            RecyclerView planList = (RecyclerView) plans.findViewById(R.id.recycler_view);
            TestHost.waitFor(() -> planList.getAdapter().getItemCount() == 1);
            row(planList, 0).findViewById(R.id.study_view).performClick();
            TestHost.waitFor(() -> "今天没有计划".equals(ShadowToast.getTextOfLatestToast()));

            // the shop: an empty day goes to the home page, an unknown stage opens nothing
            Activity shop = page("WordBankActivity");
            main.findViewById(R.id.tab_wordbank).performClick();
            RecyclerView list = (RecyclerView) shop.findViewById(R.id.recycler_view);
            TestHost.waitFor(() -> list.getAdapter().getItemCount() == 2);
            // Row 0 is course 1, which is owned and has a plan, so tapping it opens a confirm
            // dialog.
            row(list, 0).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
            // With no stage today, confirming sends the pager back to page 0 (home) instead of
            // opening study.
            TestHost.waitFor(() -> currentPage() == 0);
            // From here on, getStep names the unmappable stage "s9".
            server.replace("Plan.getStep", r -> Reply.ok(Map.of("plan_id", plan, "stage", List.of("s9"))));
            main.findViewById(R.id.tab_wordbank).performClick();
            row(list, 0).performClick();
            try (AutoCloseable late = TestHost.holdReplies("Plan.getStep")) {
                ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
            }
            // With the unknown stage, confirming leaves no started intent.
            assertNull(started());
        } finally {
            server.replace("Plan.getStep", step);
        }
    }

    @Test
    public void shopListsCourseStates() throws Exception {
        order("1", true);
        Activity shop = page("WordBankActivity");
        main.findViewById(R.id.tab_wordbank).performClick();
        RecyclerView list = (RecyclerView) shop.findViewById(R.id.recycler_view);
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Row 0 is course 1 (owned) and row 1 is course 2 (not owned).
        assertEquals("已购买", rowText(list, 0, R.id.number));
        assertEquals("未购买", rowText(list, 1, R.id.number));
        // A course that is not owned opens its detail screen, with course_id "2".
        row(list, 1).performClick();
        Intent detail = started();
        assertEquals("com.we.cjwords.wordbank.WordBankDetailActivity", detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("course_id"));

        String old = order("2", true);
        // Moving the payment 400 days back makes course 2 expired.
        TestHost.start().records().plans.setPaidAt(old, LocalDateTime.now().minusDays(400));
        // Returning from detail, even with RESULT_CANCELED, makes the shop reload. Row 1 then
        // shows "已过期".
        shadowOf(shop).receiveResult(detail, Activity.RESULT_CANCELED, null);
        TestHost.waitFor(() -> rowText(list, 1, R.id.number).equals("已过期"));

        // The preference is cleared so the dialog below must be what sets it back to "1".
        PreferenceHelper.setString(app, "homecourse", "");
        row(list, 0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An owned course without a plan opens a "课程已购买" dialog. Confirming it goes to home and
        // makes that course the home course.
        assertEquals("课程已购买", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        dialog.findViewById(R.id.dialog_positive).performClick();
        TestHost.waitFor(() -> currentPage() == 0);
        assertEquals("1", PreferenceHelper.getString(app, "homecourse", ""));

        // Once course 1 has a plan, the same dialog's confirm starts StudyActivity instead.
        createPlan("1", "60");
        main.findViewById(R.id.tab_wordbank).performClick();
        row(list, 0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("com.we.cjwords.recitewords.study.StudyActivity", started().getComponent().getClassName());
    }

    @Test
    public void reboundShopRowLoadsItsOwnCover() {
        // Two courses, each with its own cover image URL under the server base.
        List<Course> courses = new ArrayList<>();
        for (String id : new String[] {"1", "2"}) {
            Course course = new Course();
            course.setImage(ApiClient.BASE_URL + "res/img/course/" + id + ".png");
            courses.add(course);
        }
        CourseAdapter adapter = new CourseAdapter(app, courses);
        // The FrameLayout only gives the inflater a parent; the holder is bound by hand.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 0);
        ImageView cover = holder.itemView.findViewById(R.id.image);
        ColorDrawable first = new ColorDrawable(Color.RED);
        // A red drawable marks what the first bind left in the cover. Binding position 1 must
        // replace it rather than keep it.
        cover.setImageDrawable(first);
        adapter.onBindViewHolder(holder, 1);
        assertNotSame(first, cover.getDrawable());
    }
}
