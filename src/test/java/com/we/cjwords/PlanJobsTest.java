package com.we.cjwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.payment.sdk.PayClient;
import com.pili.pldroid.player.PLMediaPlayer;
import com.we.cjwords.common.bean.ApiResult;
import com.we.cjwords.common.bean.Course;
import com.we.cjwords.common.bean.ListResponse;
import com.we.cjwords.common.bean.Plan2;
import com.we.cjwords.common.bean.PlanStats;
import com.we.cjwords.common.bean.PlanStatusResult;
import com.we.cjwords.learningsituation.ChoiceCourseActivity;
import com.we.cjwords.learningsituation.CreatePlanActivity;
import com.we.cjwords.learningsituation.LearnLingSituationActivity;
import com.we.cjwords.common.bean.PlanDay;
import com.we.cjwords.recitewords.punchcard.CalendarAdapter;
import com.we.cjwords.recitewords.punchcard.PunchCardActivity;
import com.we.cjwords.user.UserInfoManager;
import com.we.cjwords.wordbank.PayActivity;
import com.we.cjwords.wordbank.WordBankDetailActivity;

import org.json.JSONObject;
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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.LineChartView;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import stubserver.Reply;
import stubserver.Service;
import stubserver.StandInServer;

/**
 * The plan and shop jobs against the stand-in server: buying a course, making a plan, its
 * calendar, the weekly report, and the rules they rest on (plan state actions, calendar days,
 * course states in the shop).
 */
@RunWith(RobolectricTestRunner.class)
public class PlanJobsTest {
    /**
     * Set anew by setUp for each test; the static helpers fetch the server themselves through
     * TestHost.start.
     */
    private StandInServer server;
    private String userId;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        userId = TestHost.signUp();
    }


    /**
     * Each multipart field is sent as a form-typed body holding the plain string.
     */
    static RequestBody part(String s) {
        return RequestBody.create(MultipartBody.FORM, s);
    }

    /** Orders the course through the app's call; with paid, the test's own payment call pays it. */
    static String order(String courseId, boolean paid) throws Exception {
        StandInServer server = TestHost.start();
        Map<String, RequestBody> p = new HashMap<>();
        p.put("course_id", part(courseId));
        // The order number is read from the "result" object; org.json throws if the reply has no
        // such object.
        JSONObject result = new JSONObject(ApiClient.getInstance().postCreateOrder(p).execute().body()).getJSONObject("result");
        String orderNo = result.getString("order_no");
        if (paid) {
            // The notice pays exactly the price the server recorded for this order, so the amount
            // check passes.
            PayClient.confirm(notice(), orderNo, server.records().order(orderNo).price_amout());
        }
        return orderNo;
    }

    static String notice() throws Exception {
        return TestHost.start().baseUrl() + "app_service/index.php?service=Pay.notify";
    }

    static String createPlan(String courseId, String minutes) throws Exception {
        Map<String, RequestBody> p = new HashMap<>();
        p.put("course_id", part(courseId));
        p.put("minutes", part(minutes));
        // getJSONObject throws JSONException if the reply has no result, so a refused plan fails
        // the caller.
        return new JSONObject(ApiClient.getInstance().postPlanCreate(p).execute().body()).getJSONObject("result").getString("plan_id");
    }

    /** Uploads a plan day's grade through the app's call, as the evaluation result screen does. */
    static void result(String planId, LocalDate day, String score) throws Exception {
        Map<String, RequestBody> p = new HashMap<>();
        p.put("service", part("main.createStudyEvaluate"));
        p.put("plan_id", part(planId));
        // The day is sent as epoch seconds at local noon, which keeps the instant inside that
        // calendar day.
        p.put("date", part(Long.toString(day.atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond())));
        p.put("score_result", part(score));
        // The upload is asserted here, so a refused grade stops the test at this point.
        assertTrue(ApiClient.getInstance().postServiceData(p).execute().body().contains("\"success\":\"true\""));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void layout(View v) {
        // EXACTLY specs force a 1080x1920 root, so every child gets real bounds for hit tests and
        // row lookup.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /**
     * This sends a real down and up at the row's centre, 50 ms apart, for lists that act on touch
     * events instead of performClick.
     */
    static void tap(RecyclerView list, int position) {
        layout(list.getRootView());
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void courseIsOwnedOnlyOncePaid() throws Exception {
        String video = server.baseUrl() + "res/video/2.wav";
        // Robolectric's media player reports 65000 ms for this URL, which the screen shows as
        // "01:05".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(video)),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        Activity detail = Robolectric.buildActivity(WordBankDetailActivity.class,
                new Intent().putExtra("course_id", "2")).setup().get();
        TestHost.waitFor(() -> text(detail, R.id.total_price).equals("￥9.90"));
        assertEquals("日常英语入门", text(detail, R.id.wordbank_name));
        detail.findViewById(R.id.play_button).performClick();
        TestHost.waitFor(() -> text(detail, R.id.horizontal_vp_max_duration).equals("01:05"));
        assertEquals(View.GONE, detail.findViewById(R.id.play_button).getVisibility());
        // the control pauses the playing video and then shows play
        ImageView control = (ImageView) detail.findViewById(R.id.vp_play_iv);
        control.performClick();
        // The player is a private field, read by reflection to check that it stopped.
        java.lang.reflect.Field player = WordBankDetailActivity.class.getDeclaredField("player");
        player.setAccessible(true);
        assertFalse(((PLMediaPlayer) player.get(detail)).isPlaying());
        assertEquals(R.drawable.micro_horizontal_play, shadowOf(control.getDrawable()).getCreatedFromResId());

        TestHost.forgetLastTap();
        detail.findViewById(R.id.playfor_btn).performClick();
        // Buying finishes the detail screen once the order reply arrives; the started PayActivity
        // carries the order number and price.
        TestHost.waitFor(detail::isFinishing);
        Activity pay = TestHost.follow(detail);
        assertTrue(pay instanceof PayActivity);
        String orderNo = pay.getIntent().getStringExtra("order_no");
        assertEquals("9.90", pay.getIntent().getStringExtra("price"));
        pay.findViewById(R.id.pay_btn).performClick();
        // Before any payment notice, paying shows "订单未支付" and leaves RESULT_CANCELED, and course 2
        // is still not bought in the shop.
        assertEquals("订单未支付", text(pay, R.id.tv_pay_status));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        assertEquals(0, shop().get(1).getBought());

        // Only after the notice does pay succeed with RESULT_OK and finish, and the shop marks the
        // course bought (1).
        PayClient.confirm(notice(), orderNo, "9.90");
        pay.findViewById(R.id.pay_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertTrue(pay.isFinishing());
        assertEquals(1, shop().get(1).getBought());
        // a second notice for the same order, and a wrong amount, are refused
        try {
            PayClient.confirm(notice(), orderNo, "9.90");
            throw new AssertionError("paid twice");
        } catch (java.io.IOException expected) {
        }
    }

    List<Course> shop() throws Exception {
        return ApiClient.getInstance().getAllCourses().execute().body().getResult();
    }

    @Test
    public void shopCourseStates() throws Exception {
        // Error code 605 means the user owns no course yet.
        assertEquals("605", ApiClient.getInstance().getBoughtCourses().execute().body().getErrorcode());
        String unpaid = order("1", false);
        assertEquals(0, shop().get(0).getBought());
        try {
            // A notice with the wrong amount fails with an IOException. The correct 19.90 below
            // then pays the order.
            PayClient.confirm(notice(), unpaid, "0.01");
            throw new AssertionError("wrong amount accepted");
        } catch (java.io.IOException expected) {
        }
        PayClient.confirm(notice(), unpaid, "19.90");
        String expired = order("2", true);
        // Moving the payment 366 days back puts course 2 past its year, so the shop reports state
        // 2 for it.
        server.records().plans.setPaidAt(expired, LocalDateTime.now().minusDays(366));
        List<Course> all = shop();
        assertEquals(1, all.get(0).getBought());
        assertEquals(2, all.get(1).getBought());
        // The expiry is one year from now in y/m/d form, which is why the dashes are swapped for
        // slashes.
        assertTrue(all.get(0).getExpiry_date().startsWith(LocalDate.now().plusDays(365).toString().replace('-', '/')));
        // The bought list leaves out expired courses, so only course 1 remains.
        List<Course> bought = ApiClient.getInstance().getBoughtCourses().execute().body().getResult();
        assertEquals(1, bought.size());
        assertEquals("1", bought.get(0).getCourse_id());
        // an expired course gives no plan; an owned one can't be ordered again
        Map<String, RequestBody> p = new HashMap<>();
        p.put("course_id", part("2"));
        p.put("minutes", part("30"));
        // An expired course refuses a plan (605), and an owned course refuses a new order (606).
        assertTrue(ApiClient.getInstance().postPlanCreate(p).execute().body().contains("\"errorcode\":\"605\""));
        p.put("course_id", part("1"));
        assertTrue(ApiClient.getInstance().postCreateOrder(p).execute().body().contains("\"errorcode\":\"606\""));
    }

    @Test
    public void choosingCourseMakesPlan() throws Exception {
        order("1", true);
        Activity choice = Robolectric.buildActivity(ChoiceCourseActivity.class).setup().get();
        RecyclerView list = (RecyclerView) choice.findViewById(R.id.recyclerView);
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The course is picked by a real touch. Choice then starts plan creation with courseid "1"
        // and finishes itself.
        tap(list, 0);
        Intent next = shadowOf(choice).getNextStartedActivity();
        assertEquals("1", next.getStringExtra("courseid"));
        assertTrue(choice.isFinishing());

        Activity create = Robolectric.buildActivity(CreatePlanActivity.class, next).setup().get();
        // The three options show 8, 4 and 2 days; the wait is on the first, which comes from a
        // reply.
        TestHost.waitFor(() -> text(create, R.id.total_time).equals("8天"));
        assertEquals("4天", text(create, R.id.total_time2));
        assertEquals("2天", text(create, R.id.total_time3));
        assertEquals(LocalDate.now().toString(), text(create, R.id.start_time));
        // This picks the second option. The plan then runs 4 days counting today, so it ends at
        // today plus 3.
        create.findViewById(R.id.rely_two).performClick();
        create.findViewById(R.id.create_planBtn).performClick();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
        assertTrue(create.isFinishing());

        List<Plan2> plans = ApiClient.getInstance().getAllUserPlans().execute().body().getResult();
        assertEquals(1, plans.size());
        assertEquals(LocalDate.now().plusDays(3).toString(), plans.get(0).getEndtime());
        // the course is now being studied: choosing it again only says so
        Activity again = Robolectric.buildActivity(ChoiceCourseActivity.class).setup().get();
        RecyclerView list2 = (RecyclerView) again.findViewById(R.id.recyclerView);
        TestHost.waitFor(() -> list2.getAdapter().getItemCount() == 1);
        tap(list2, 0);
        assertEquals("已在学习中...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void courseChoiceReloadThatFailsEndsLoading() throws Exception {
        order("1", true);
        Activity choice = Robolectric.buildActivity(ChoiceCourseActivity.class).setup().get();
        RecyclerView list = (RecyclerView) choice.findViewById(R.id.recyclerView);
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The server goes offline only for the reload and is put back in finally, so the checks
        // after it run against a live server.
        server.offline();
        try {
            choice.findViewById(R.id.tv_reloaddata).performClick();
            TestHost.waitFor(() -> choice.findViewById(R.id.relyout_reloaddata).getVisibility() == View.VISIBLE);
        } finally {
            server.online();
        }
        assertEquals(View.GONE, choice.findViewById(R.id.ll_loading).getVisibility());
        // A failed reload hides loading and leaves the list empty instead of showing the earlier
        // row.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void screensLeftBeforeTheirReplyStayClosed() throws Exception {
        order("1", true);
        ActivityController<CreatePlanActivity> create = Robolectric.buildActivity(CreatePlanActivity.class,
                new Intent().putExtra("courseid", "1").putExtra("course_name", "").putExtra("course_image", "")).setup();
        TestHost.waitFor(() -> text(create.get(), R.id.total_time).equals("8天"));
        // The planCreate reply is held while the screen is destroyed. The plan is still created on
        // the server, and the late reply must not break anything.
        try (AutoCloseable late = TestHost.holdReplies("Main.planCreate")) {
            create.get().findViewById(R.id.create_planBtn).performClick();
            create.pause().stop().destroy();
        }
        assertEquals(1, ApiClient.getInstance().getAllUserPlans().execute().body().getResult().size());

        ActivityController<WordBankDetailActivity> detail = Robolectric.buildActivity(WordBankDetailActivity.class,
                new Intent().putExtra("course_id", "2")).setup();
        TestHost.waitFor(() -> text(detail.get(), R.id.total_price).equals("￥9.90"));
        TestHost.forgetLastTap();
        try (AutoCloseable late = TestHost.holdReplies("Main.createOrder")) {
            detail.get().findViewById(R.id.playfor_btn).performClick();
            detail.pause().stop().destroy();
        }
        // The order reply comes after the detail screen is gone, so no PayActivity is started.
        assertNull(shadowOf(detail.get()).getNextStartedActivity());
        // A failing course detail reply is held until after its screen is destroyed.
        Service course = server.replace("Main.courseDetail", r -> Reply.fail("404", "没有该课程"));
        try (AutoCloseable late = TestHost.holdReplies("Main.courseDetail")) {
            Robolectric.buildActivity(WordBankDetailActivity.class, new Intent().putExtra("course_id", "2"))
                    .setup().pause().stop().destroy();
        } finally {
            server.replace("Main.courseDetail", course);
        }
    }

    @Test
    public void planStateActions() throws Exception {
        order("1", true);
        String plan = createPlan("1", "30");
        // A second plan for a course that already has one is refused with 610.
        assertTrue(ApiClient.getInstance().postPlanCreate(new HashMap<>(Map.of("course_id", part("1"), "minutes", part("60"))))
                .execute().body().contains("\"errorcode\":\"610\""));
        // Action 3 pauses the plan and action 1 resumes it. A repeated pause gives 613, and a
        // paused plan has no step today. The cycle runs three times.
        for (int i = 0; i < 3; i++) {
            assertEquals("3", status(plan, "3").getResult().getPlanstatus());
            assertEquals("613", status(plan, "3").getErrorcode());
            assertEquals("3", ApiClient.getInstance().getAllUserPlans().execute().body().getResult().get(0).getPlanstatus());
            assertNull(ApiClient.getInstance().getPlanStep(part("1"), part(LocalDate.now().toString())).execute().body().getResult());
            assertEquals("1", status(plan, "1").getResult().getPlanstatus());
        }
        // The fourth pause is refused with its message, and the plan stays active with stage s1
        // today.
        ApiResult<PlanStatusResult> fourth = status(plan, "3");
        assertEquals("每个计划最多暂停3次", fourth.getError());
        assertEquals(List.of("s1"),
                ApiClient.getInstance().getPlanStep(part("1"), part(LocalDate.now().toString())).execute().body().getResult().getStage());
        PlanStats stats = ApiClient.getInstance().getPlanCount().execute().body().getResult();
        assertEquals(1, (int) stats.getPlan_num());
        // Action 4 ends the plan. The plan list then gives 600, the count drops to 0, and a new
        // plan for the same course is allowed.
        assertEquals("4", status(plan, "4").getResult().getPlanstatus());
        assertEquals("600", ApiClient.getInstance().getAllUserPlans().execute().body().getErrorcode());
        assertEquals(0, (int) ApiClient.getInstance().getPlanCount().execute().body().getResult().getPlan_num());
        createPlan("1", "120");
    }

    ApiResult<PlanStatusResult> status(String plan, String action) throws Exception {
        return ApiClient.getInstance().getPlanStatus(plan, action).execute().body();
    }

    @Test
    public void calendarShowsMonthWithResults() throws Exception {
        order("1", true);
        LocalDate today = LocalDate.now(), start = today.minusDays(2);
        // The plan is inserted straight into the records so it can start two days back.
        String plan = server.records().plans.addPlan(server.records().nextId("plan", 1), userId, "1", 30, start).planId;
        result(plan, start, "良");
        result(plan, today, "优");
        Activity card = Robolectric.buildActivity(PunchCardActivity.class, new Intent().putExtra("planid", plan)).setup().get();
        // Two graded days (start and today) and one missed day in between give "2" and "1". The
        // plan ends 7 days after its start.
        TestHost.waitFor(() -> text(card, R.id.tv_overtotaltime).equals("2"));
        assertEquals("1", text(card, R.id.tv_no_over));
        assertEquals("5", text(card, R.id.tv_jianci));
        assertEquals("结束时间：" + start.plusDays(7), text(card, R.id.tv_end_time));
        assertEquals(today.getYear() + "年" + today.getMonthValue() + "月\t", text(card, R.id.tv_month));

        // one entry per day of the month, by either date form the screen sends
        for (String date : new String[]{today.toString(), today.getYear() + "-" + today.getMonthValue() + "-1"}) {
            JSONObject result = new JSONObject(ApiClient.getInstance().getUserPlan(plan, date).execute().body()).getJSONObject("result");
            org.json.JSONArray days = result.getJSONArray("planinfo");
            assertEquals(today.lengthOfMonth(), days.length());
            for (int d = 1; d <= today.lengthOfMonth(); d++) {
                LocalDate day = today.withDayOfMonth(d);
                JSONObject e = days.getJSONObject(d - 1);
                // A graded day gives 0, the ungraded day after the start gives 1, any later day up
                // to start+7 gives 3, and every other day gives 2. With start = today−2, today−1
                // is 1 and today+1 to today+5 are 3.
                int want = day.equals(start) || day.equals(today) ? 0 : day.equals(start.plusDays(1)) ? 1
                        : !day.isBefore(start) && !day.isAfter(start.plusDays(7)) ? 3 : 2;
                assertEquals(day.toString(), want, e.getInt("status"));
                assertEquals(day.equals(start), e.getBoolean("start"));
            }
            // Early in a month the start day falls in the previous month, and then this month's
            // list cannot hold its grade.
            if (start.getMonth() == today.getMonth()) {
                assertEquals("良", days.getJSONObject(start.getDayOfMonth() - 1).getString("test_result"));
            }
        }

        GridView grid = (GridView) card.findViewById(R.id.gridview);
        layout(grid.getRootView());
        // getDayOfWeek runs from Monday = 1 to Sunday = 7, so %7 makes Sunday column 0. A month
        // starting on a Wednesday gives 3, and its 10th day is cell 3 + 9 = 12.
        int first = LocalDate.now().withDayOfMonth(1).getDayOfWeek().getValue() % 7;
        int cell = first + today.getDayOfMonth() - 1;
        View todayCell = grid.getAdapter().getView(cell, null, grid);
        assertEquals(R.drawable.shape_circle_card, shadowOf(((TextView) todayCell.findViewById(R.id.tvtext)).getBackground()).getCreatedFromResId());
        // Tapping today opens a popup that describes the day: done, 30 minutes, and its stage
        // lines.
        grid.performItemClick(todayCell, cell, cell);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("当日计划已完成", ((TextView) popup.findViewById(R.id.tv_7)).getText().toString());
        assertEquals("总计需要30分钟", ((TextView) popup.findViewById(R.id.tv_6)).getText().toString());
        assertTrue(((TextView) popup.findViewById(R.id.tv_1)).getText().toString().startsWith("一步三回头：第"));

        card.findViewById(R.id.right_img).performClick();
        LocalDate next = today.plusMonths(1);
        assertEquals(next.getYear() + "年" + next.getMonthValue() + "月\t", text(card, R.id.tv_month));
    }

    @Test
    public void calendarShowsOtherYearsAndOnlyTheLatestMonthAsked() throws Exception {
        LocalDate today = LocalDate.now(), lastYear = today.minusYears(1);
        List<PlanDay> days = new ArrayList<>();
        for (int d = 0; d < lastYear.lengthOfMonth(); d++) {
            days.add(new PlanDay());
        } // status 0: done
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        // The adapter is built with an offset of −12 months from today, so it shows this month of
        // last year. Every PlanDay there has the default status.
        CalendarAdapter month = new CalendarAdapter(RuntimeEnvironment.getApplication(), res, -12, 0,
                today.getYear(), today.getMonthValue(), today.getDayOfMonth(), days);
        int first = lastYear.withDayOfMonth(1).getDayOfWeek().getValue() % 7;
        View cell = month.getView(first, null, null);
        assertEquals(R.drawable.shape_circle_card, shadowOf(((TextView) cell.findViewById(R.id.tvtext)).getBackground()).getCreatedFromResId());
        // This adapter's getYearValue returns the year as a string.
        assertEquals("2021", new CalendarAdapter(RuntimeEnvironment.getApplication(), res, 1, 0, 1, 2020, 5, 1).getYearValue());

        order("1", true);
        String plan = createPlan("1", "30");
        Activity card = Robolectric.buildActivity(PunchCardActivity.class, new Intent().putExtra("planid", plan)).setup().get();
        // The screen's private day list is read by reflection; it is the live list, so it changes
        // as replies arrive.
        List<PlanDay> shown = ReflectionHelpers.getField(card, "dayList");
        TestHost.waitFor(() -> shown.size() == today.lengthOfMonth());
        // Going back and then forward asks for two months in quick succession. After the extra
        // wait, the list must hold exactly one month rather than both replies added together.
        card.findViewById(R.id.left_img).performClick();
        card.findViewById(R.id.right_img).performClick();
        TestHost.waitFor(() -> shown.size() >= today.lengthOfMonth());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(today.lengthOfMonth(), shown.size());
    }

    @Test
    public void weeklyReportDrawsHistory() throws Exception {
        order("2", true);
        LocalDate today = LocalDate.now();
        // Course 2's plan is inserted starting yesterday, and its two days are graded 良 and 优.
        String plan = server.records().plans.addPlan(server.records().nextId("plan", 1), userId, "2", 30, today.minusDays(1)).planId;
        result(plan, today.minusDays(1), "良");
        result(plan, today, "优");
        Activity report = Robolectric.buildActivity(LearnLingSituationActivity.class).setup().get();
        ColumnChartView columns = (ColumnChartView) report.findViewById(R.id.column_chart);
        TestHost.waitFor(() -> text(report, R.id.tv_s1).startsWith("一步三回头："));
        // This runs main-looper tasks posted up to two seconds ahead, before the chart data is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The seven columns end with today at index 6; index 4 is a day with no study.
        assertEquals(5f, columns.getColumnChartData().getColumns().get(6).getValues().get(0).getValue(), 0.01);
        assertEquals(0f, columns.getColumnChartData().getColumns().get(4).getValues().get(0).getValue(), 0.01);
        LineChartView line = (LineChartView) report.findViewById(R.id.line_chart);
        // On the score line, today (优) sits at index 6 and reads 95, and yesterday (良) at index 5
        // reads 80.
        assertEquals(95f, line.getLineChartData().getLines().get(0).getValues().get(6).getY(), 0.01);
        assertEquals(80f, line.getLineChartData().getLines().get(0).getValues().get(5).getY(), 0.01);
        // day 1 is stage 1, day 2 the four cycle and review stages: 30 min each, 10 % of it the test
        assertEquals("一步三回头：27分0秒；", text(report, R.id.tv_s1));
        assertEquals("测试：6分0秒；", text(report, R.id.tv_test));
        // The first x label is today−6, shown without its year as month-day.
        assertEquals(today.minusDays(6).toString().substring(5),
                new String(line.getLineChartData().getAxisXBottom().getValues().get(0).getLabelAsChars()));
    }

    @Test
    public void weeklyReportDrawsChartsOnServerError() throws Exception {
        // The history service fails with a 500, yet the column chart must still get all seven
        // columns.
        Service history = server.replace("getstudy_history.php", r -> new Reply(500, "text/plain", "down".getBytes()));
        try {
            Activity report = Robolectric.buildActivity(LearnLingSituationActivity.class).setup().get();
            ColumnChartView columns = (ColumnChartView) report.findViewById(R.id.column_chart);
            TestHost.waitFor(() -> columns.getColumnChartData().getColumns().size() == 7);
        } finally {
            server.replace("getstudy_history.php", history);
        }
    }

    @Test
    public void conflictReplyOnPlanPagesOpensDialog() throws Exception {
        // Saving a salt the server does not hold makes the next call come back as a conflict.
        UserInfoManager.getInstance().saveUesrInfo(RuntimeEnvironment.getApplication(), userId, "13800138000", "stale");
        Activity choice = Robolectric.buildActivity(ChoiceCourseActivity.class).setup().get();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("您的账号已在其他设备登录", ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        // The conflict shows the signed-in-elsewhere dialog, and choice starts no other screen.
        assertNull(shadowOf(choice).getNextStartedActivity());
    }
}
