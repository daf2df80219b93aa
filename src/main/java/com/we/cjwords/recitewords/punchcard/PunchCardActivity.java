/*
 * Shows a month calendar of one study plan's daily tasks with the plan's totals, and lets the user
 * page through months and tap a day for its details. onCreate reads today's date and the plan id,
 * builds a CalendarAdapter for the current month and calls loadPunchData. Its Retrofit callback
 * fills the shared dayList and planInfo, swaps in a new adapter carrying dayList and refreshes the
 * statistic views. The arrow buttons shift monthOffset, rebuild the adapter and reload with that
 * month's first day, while a tap on a cell maps its grid position into dayList and shows a reused
 * popup view above the cell.
 */
package com.we.cjwords.recitewords.punchcard;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.we.cjwords.ApiClient;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.common.bean.PlanDay;
import com.we.cjwords.common.bean.StudyPlanDetail;
import com.we.cjwords.util.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnGestureListener only so the activity can be handed to the GestureDetector; each of
 * its gesture callbacks returns false or does nothing.
 */
public class PunchCardActivity extends BaseActivity implements GestureDetector.OnGestureListener, View.OnClickListener {
    /**
     * Held so anonymous listeners and showToast can reach the activity; set to null in onDestroy.
     */
    private Context context = this;

    private GestureDetector gestureDetector = null;
    private CalendarAdapter adapter = null;
    private GridView gridView = null;
    private TextView monthTitle = null;

    /**
     * Number of months between the shown grid and the current month. The left arrow lowers it by
     * one and the right arrow raises it, and every new CalendarAdapter receives it together with
     * yearOffset.
     */
    private int monthOffset = 0;
    private int yearOffset = 0;

    /**
     * Today's date, split from the today string in onCreate. These stay fixed while the user
     * pages, so each adapter gets the same base date and only the offsets change.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;
    /**
     * Today as yyyy-MM-dd, used as the date of the first request.
     */
    private String today = "";

    /**
     * Plan totals from the last accepted reply; refreshStatistics copies them into the header
     * views.
     */
    private StudyPlanDetail planInfo = new StudyPlanDetail();

    /**
     * Days from the last reply, in the order the server sent them. It is cleared when each request
     * starts, so taps made before the reply arrives find it empty and open nothing.
     */
    private ArrayList<PlanDay> dayList = new ArrayList<PlanDay>();

    /**
     * checkmarkView is the marker inside the most recently tapped cell. It is shown when the popup
     * animation starts and hidden whenever the popup goes away.
     */
    private TextView titleView, totalTimeView, deviateDaysView, stayDaysView, countdownView,
            startTimeView, endTimeView, checkmarkView;

    /**
     * Kept so showToast can cancel the previous toast before showing a new one.
     */
    private Toast toast;

    /**
     * A new PopupWindow is built on each qualifying tap, but always around the same popupView,
     * whose child views are reset and refilled each time.
     */
    private PopupWindow popupWindow;
    private View popupView;
    private TextView popupTitle, popupStatus, popupLine1, popupLine2, popupLine3, popupLine4, popupLine5, popupTotalTime;
    private RelativeLayout popupTopLayout;

    private String userId = "";
    private String planId = "";
    /** The latest calendar request; replies to earlier ones (other months) are dropped. */
    private Call<String> punchCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.punchcard_activity);

        userId = PreferenceHelper.getString(context, "userid", "");

        // Formats today's date, then splits the text on '-' to get year, month and day as ints;
        // parseInt drops leading zeros, so a month of "08" becomes 8.
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        today = sdf.format(date);
        year = Integer.parseInt(today.split("-")[0]);
        month = Integer.parseInt(today.split("-")[1]);
        day = Integer.parseInt(today.split("-")[2]);

        // Null if the launching intent has no planid extra; it is sent unchanged with every
        // request.
        planId = getIntent().getStringExtra("planid");

        // initView must run before any reply arrives, because refreshStatistics and the click
        // handler write into the views it finds.
        initView();
        // Created before setupGridView, whose touch listener forwards every grid event to this
        // detector.
        gestureDetector = new GestureDetector(this);
        // This first adapter has no plan days; it is replaced once loadPunchData gets a reply that
        // contains days.
        adapter = new CalendarAdapter(this, this.getResources(), 1, monthOffset, yearOffset,
                year, month, day);

        setupGridView();

        gridView.setAdapter(adapter);
        // updateMonthTitle reads year and month from the adapter, so it must run after the adapter
        // is assigned.
        monthTitle = (TextView) this.findViewById(R.id.tv_month);
        updateMonthTitle(monthTitle);
        // The first request is dated today; month navigation later sends the first day of the
        // shown month.
        loadPunchData(today);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Finds the header and statistic views, wires the back and arrow buttons to onClick, and
     * inflates the popup layout once; every popup reuses these child references.
     */
    private void initView() {
        this.findViewById(R.id.relyout_return).setOnClickListener(this);

        titleView = (TextView) this.findViewById(R.id.title_name);
        titleView.setText("学习计划");
        titleView.setVisibility(View.VISIBLE);

        this.findViewById(R.id.right_img).setOnClickListener(this);
        this.findViewById(R.id.left_img).setOnClickListener(this);

        totalTimeView = (TextView) findViewById(R.id.tv_overtotaltime);
        deviateDaysView = (TextView) findViewById(R.id.tv_no_over);
        stayDaysView = (TextView) findViewById(R.id.tv_jianci);
        startTimeView = (TextView) findViewById(R.id.tv_start_time);
        endTimeView = (TextView) findViewById(R.id.tv_end_time);
        countdownView = (TextView) findViewById(R.id.tv_num);

        popupView = getLayoutInflater().inflate(R.layout.popup_item, null);
        popupTitle = (TextView) popupView.findViewById(R.id.title);
        popupLine1 = (TextView) popupView.findViewById(R.id.tv_1);
        popupLine2 = (TextView) popupView.findViewById(R.id.tv_2);
        popupLine3 = (TextView) popupView.findViewById(R.id.tv_3);
        popupLine4 = (TextView) popupView.findViewById(R.id.tv_4);
        popupLine5 = (TextView) popupView.findViewById(R.id.tv_5);
        popupTotalTime = (TextView) popupView.findViewById(R.id.tv_6);
        popupStatus = (TextView) popupView.findViewById(R.id.tv_7);
        popupTopLayout = (RelativeLayout) popupView.findViewById(R.id.rel_top);
    }

    /**
     * Starts an asynchronous request for the plan as of the given date and stores it in punchCall.
     * A reply counts only if its success field equals "true" and it has a result object. Missing
     * text fields then fall back to "", status to -1 and the start and end flags to false. Network
     * failures and JSON errors leave the screen as it was.
     */
    private void loadPunchData(String date) {
        // Emptied before the request goes out, so days of the previous month cannot be matched to
        // taps on the new grid while the reply is pending.
        dayList.clear();
        ApiClient apiClient = new ApiClient();
        punchCall = apiClient.createService().getUserPlan(planId, date);
        punchCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (call != punchCall) {
                    return;
                }
                // A null or empty body is ignored without any message.
                if (response.body() != null && !"".equals(response.body())) {
                    try {
                        JSONObject object = new JSONObject(response.body());
                        // A missing success key reads as "" and is handled like a failed reply.
                        String success = object.has("success") ? object.getString("success") : "";
                        if ("true".equals(success)) {
                            JSONObject result = null;

                            if (object.has("result")) {
                                result = object.getJSONObject("result");
                            }

                            if (result != null) {
                                planInfo.setPlanid(result.has("planid") ? result.getString("planid") : "");
                                planInfo.setCourseid(result.has("courseid") ? result.getString("courseid") : "");
                                planInfo.setCoursename(result.has("coursename") ? result.getString("coursename") : "");
                                planInfo.setPlanstatus(result.has("planstatus") ? result.getString("planstatus") : "");
                                planInfo.setTotal_days(result.has("total_days") ? result.getString("total_days") : "");
                                planInfo.setFinish_days(result.has("finish_days") ? result.getString("finish_days") : "");
                                planInfo.setStay_days(result.has("stay_days") ? result.getString("stay_days") : "");
                                planInfo.setCountdown(result.has("countdown") ? result.getString("countdown") : "");
                                planInfo.setDeviate_days(result.has("deviate_days") ? result.getString("deviate_days") : "");
                                planInfo.setPause_num(result.has("pause_num") ? result.getString("pause_num") : "");
                                planInfo.setStarttime(result.has("starttime") ? result.getString("starttime") : "");
                                planInfo.setEndtime(result.has("endtime") ? result.getString("endtime") : "");

                                JSONArray array = null;

                                if (result.has("planinfo")) {
                                    array = result.getJSONArray("planinfo");
                                }

                                // When planinfo is missing or empty, the grid keeps its current
                                // adapter and dayList stays empty, so taps open nothing.
                                if (array != null && array.length() > 0) {

                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject tempObject = (JSONObject) array.get(i);

                                        PlanDay planDay = new PlanDay();
                                        planDay.setDate(tempObject.has("date") ? tempObject.getString("date") : "");
                                        planDay.setDay(tempObject.has("day") ? tempObject.getString("day") : "");
                                        planDay.setTitle(tempObject.has("title") ? tempObject.getString("title") : "");
                                        // A missing status becomes -1, which the click handler
                                        // treats like any status outside 0, 1 and 3: it only
                                        // closes the popup.
                                        planDay.setStatus(tempObject.has("status") ? tempObject.getInt("status") : -1);
                                        planDay.setTime(tempObject.has("time") ? tempObject.getString("time") : "");
                                        planDay.setTest_result(tempObject.has("test_result") ? tempObject.getString("test_result") : "");
                                        planDay.setStart(tempObject.has("start") ? tempObject.getBoolean("start") : false);
                                        planDay.setEnd(tempObject.has("end") ? tempObject.getBoolean("end") : false);

                                        dayList.add(planDay);
                                    }
                                    // The adapter is rebuilt so the cells are drawn from the new
                                    // dayList. It uses the same offsets and today's date that
                                    // paging uses.
                                    adapter = new CalendarAdapter(PunchCardActivity.this, getResources(), monthOffset, yearOffset, year, month, day, dayList);
                                    gridView.setAdapter(adapter);
                                }
                                planInfo.setInfoList(dayList);
                                refreshStatistics();
                            } else {
                                // A success reply without a result object is reported as a load
                                // failure.
                                showToast("获取数据失败");
                            }
                        } else {
                            // A missing errorcode reads as 0. Only 400 leads to
                            // showLoginConflictDialog; any other code is ignored silently.
                            int errorcode = object.has("errorcode") ? object.getInt("errorcode") : 0;

                            if (errorcode == 400) {
                                showLoginConflictDialog(errorcode);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }

    /**
     * Copies the plan totals into the header exactly as received, without number formatting; the
     * start and end texts get a label prefix.
     */
    private void refreshStatistics() {
        if (planInfo != null) {
            totalTimeView.setText(planInfo.getFinish_days());
            deviateDaysView.setText(planInfo.getDeviate_days());
            stayDaysView.setText(planInfo.getStay_days());
            startTimeView.setText("开始时间：" + planInfo.getStarttime());
            endTimeView.setText("结束时间：" + planInfo.getEndtime());
            countdownView.setText(planInfo.getCountdown());
        }
    }

    /**
     * Finds the grid and attaches its touch and item-click listeners. onClick calls it again on
     * each month change before it sets the new adapter.
     */
    private void setupGridView() {
        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // Every gesture callback here returns false, so the detector reports events as
                // unhandled and the grid still processes them, which keeps item clicks working.
                return gestureDetector.onTouchEvent(event);
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // 点击任何一个item，得到这个item的日期(排除点击的是周日到周六(点击不了))
                int startPosition = adapter.getDayStartIndex();
                int endPosition = adapter.getDayEndIndex();
                // Accepts positions from startPosition-7 through endPosition-7. Both bounds come
                // from the adapter assigned most recently, either by paging or by a reply.
                if ((startPosition <= position + 7) && (position <= endPosition - 7)) {
                    // Keeps only the label text before its first dot.
                    String scheduleDay = adapter.getDayLabel(position).split("\\.")[0];
                    String scheduleYear = adapter.getYearValue();
                    String scheduleMonth = adapter.getMonthValue();

                    // Stored in a field so the dismiss listener, the touch interceptor and the
                    // animation listener can reach the tapped cell's marker.
                    checkmarkView = (TextView) view.findViewById(R.id.img_jiao);

                    if (dayList.size() > 0) {
                        // Turns the grid position into a dayList index counted from
                        // startPosition-7. For example, with startPosition 10, position 12 gives
                        // 12-(10-7)=9.
                        position = position - (startPosition - 7);
                        int status = dayList.get(position).getStatus();
                        String test_result = dayList.get(position).getTest_result();
                        // Only statuses 0, 1 and 3 open a popup; any other value only closes the
                        // current one.
                        if (status == 0 || status == 1 || status == 3) {

                            // Closes any earlier popup first, because a new window is created
                            // below around the same popupView.
                            dismissPopup();

                            popupWindow = new PopupWindow(popupView,
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // Gives the window a transparent background; together with
                            // setOutsideTouchable, this lets a touch outside the window close it.
                            popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
                            popupWindow.setOutsideTouchable(true);

                            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                                @Override
                                public void onDismiss() {
                                    popupWindow.dismiss();
                                    if (checkmarkView != null) {
                                        checkmarkView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                            // On the first touch-down the window receives, it closes and hides the
                            // marker. Returning false still lets the window handle the event as
                            // usual.
                            popupWindow.setTouchInterceptor(new View.OnTouchListener() {

                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                        popupWindow.dismiss();
                                        if (checkmarkView != null) {
                                            checkmarkView.setVisibility(View.INVISIBLE);
                                        }
                                        return false;
                                    }

                                    return false;
                                }
                            });

                            // The second to fifth text lines start hidden each time, because the
                            // shared view keeps the visibility from the previous tap. The switch
                            // below shows only as many lines as the title has parts.
                            popupLine2.setVisibility(View.GONE);
                            popupLine3.setVisibility(View.GONE);
                            popupLine4.setVisibility(View.GONE);
                            popupLine5.setVisibility(View.GONE);

                            // Status 0 shows the grade banner in place of the title; status 1 and
                            // status 3 show the title and hide the banner.
                            if (status == 0) {
                                popupStatus.setText("当日计划已完成");
                                // The banner image changes only when test_result is non-empty: "优"
                                // and "良" pick their own drawables and any other text picks the
                                // third. An empty result keeps the banner from the previous tap.
                                if (!"".equals(test_result) && test_result != null) {
                                    if ("优".equals(test_result)) {
                                        popupTopLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_you));
                                    } else if ("良".equals(test_result)) {
                                        popupTopLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_liang));
                                    } else {
                                        popupTopLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_cha));
                                    }
                                }
                                popupTitle.setVisibility(View.GONE);
                                popupTopLayout.setVisibility(View.VISIBLE);
                            } else if (status == 1) {
                                popupStatus.setText("当日计划已过期");
                                popupTitle.setVisibility(View.VISIBLE);
                                popupTopLayout.setVisibility(View.GONE);
                            } else {
                                popupStatus.setText("当日计划未完成");
                                popupTitle.setVisibility(View.VISIBLE);
                                popupTopLayout.setVisibility(View.GONE);
                            }

                            // The day's time string is inserted unchanged into the minutes text.
                            popupTotalTime.setText("总计需要" + dayList.get(position).getTime() + "分钟");

                            String content = dayList.get(position).getTitle();
                            // A title that contains semicolons is split into up to five lines, and
                            // String.split drops trailing empty parts, so "a;b;" gives two lines.
                            // Without a semicolon, the whole title goes on the first line.
                            if (content.contains(";")) {
                                String[] contents = content.split(";");

                                switch (contents.length) {
                                    case 1:
                                        popupLine1.setText(contents[0]);
                                        break;
                                    case 2:
                                        popupLine1.setText(contents[0]);
                                        popupLine2.setText(contents[1]);

                                        popupLine2.setVisibility(View.VISIBLE);
                                        break;
                                    case 3:
                                        popupLine1.setText(contents[0]);
                                        popupLine2.setText(contents[1]);
                                        popupLine3.setText(contents[2]);

                                        popupLine2.setVisibility(View.VISIBLE);
                                        popupLine3.setVisibility(View.VISIBLE);
                                        break;
                                    case 4:
                                        popupLine1.setText(contents[0]);
                                        popupLine2.setText(contents[1]);
                                        popupLine3.setText(contents[2]);
                                        popupLine4.setText(contents[3]);

                                        popupLine2.setVisibility(View.VISIBLE);
                                        popupLine3.setVisibility(View.VISIBLE);
                                        popupLine4.setVisibility(View.VISIBLE);
                                        break;
                                    case 5:
                                        popupLine1.setText(contents[0]);
                                        popupLine2.setText(contents[1]);
                                        popupLine3.setText(contents[2]);
                                        popupLine4.setText(contents[3]);
                                        popupLine5.setText(contents[4]);

                                        popupLine2.setVisibility(View.VISIBLE);
                                        popupLine3.setVisibility(View.VISIBLE);
                                        popupLine4.setVisibility(View.VISIBLE);
                                        popupLine5.setVisibility(View.VISIBLE);
                                        break;
                                }
                            } else {
                                popupLine1.setText(content);
                            }

                            // 获取点击控件位置
                            int[] location = new int[2];
                            view.getLocationInWindow(location);
                            //获取Popwindow大小
                            int width = View.MeasureSpec.makeMeasureSpec(0,
                                    View.MeasureSpec.UNSPECIFIED);
                            int height = View.MeasureSpec.makeMeasureSpec(0,
                                    View.MeasureSpec.UNSPECIFIED);
                            // Measuring with UNSPECIFIED specs gives the popup's natural size
                            // before it is shown, which the centering below needs.
                            popupView.measure(width, height);
                            int popupHeight = popupView.getMeasuredHeight();
                            int popupWidth = popupView.getMeasuredWidth();
                            int txtWidth = view.getWidth();
                            // Centers the popup horizontally on the cell and puts its bottom at
                            // the cell's top. A cell at x 100 and 60 wide, with a 200-wide popup,
                            // gives x = 100+30-100 = 30; a cell top of 500 with a 150-high popup
                            // gives y = 350.
                            popupWindow.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, location[0] + txtWidth / 2 - popupWidth / 2, location[1] - popupHeight);

                            // Grows from half size about the bottom center (pivot x 0.5, y 1.0),
                            // so the popup expands out of the point just above the cell while it
                            // fades in over the same 100 ms.
                            ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,
                                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
                            scaleAnimation.setDuration(100);

                            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                            alphaAnimation.setDuration(100);

                            // Passing false lets each child animation keep its own interpolator
                            // instead of sharing the set's.
                            AnimationSet animationSet = new AnimationSet(false);
                            animationSet.addAnimation(scaleAnimation);
                            animationSet.addAnimation(alphaAnimation);
                            popupView.startAnimation(animationSet);

                            // The marker in the tapped cell becomes visible when the animation
                            // starts; each dismiss path hides it again.
                            animationSet.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    if (checkmarkView != null) {
                                        checkmarkView.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        } else {
                            dismissPopup();
                        }
                    }
                }
            }
        });
    }

    /**
     * Both arrows run the same steps with opposite offset changes. The third CalendarAdapter
     * argument differs per caller (1 in onCreate, 2 for left, 3 for right) and is passed as it
     * stands.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_img:
                // 隐藏
                dismissPopup();
                setupGridView();
                // The offset must change before the adapter is built, and the adapter must exist
                // before the title and the request, because both read year and month from it.
                monthOffset--;
                adapter = new CalendarAdapter(this, this.getResources(), 2,
                        monthOffset, yearOffset, year, month, day);

                gridView.setAdapter(adapter);
                updateMonthTitle(monthTitle);
                // Requests by the first day of the shown month, built as year-month-1 from the
                // adapter's values.
                loadPunchData(adapter.getYearValue() + "-" + adapter.getMonthValue() + "-1");
                break;

            case R.id.right_img:
                // 隐藏
                dismissPopup();
                setupGridView();
                monthOffset++;
                adapter = new CalendarAdapter(this, this.getResources(), 3,
                        monthOffset, yearOffset, year, month, day);

                gridView.setAdapter(adapter);
                updateMonthTitle(monthTitle);
                loadPunchData(adapter.getYearValue() + "-" + adapter.getMonthValue() + "-1");
                break;

            case R.id.relyout_return:
                finish();
                break;
        }
    }

    /**
     * Writes the adapter's year and month with their suffixes and a trailing tab, so the title
     * always shows the month of the adapter assigned last.
     */
    public void updateMonthTitle(TextView monthTitle) {
        StringBuffer textDate = new StringBuffer();
        textDate.append(adapter.getYearValue()).append("年").append(adapter.getMonthValue()).append("月").append("\t");
        monthTitle.setText(textDate);
    }

    /**
     * Works whether or not a popup exists; the marker is hidden even when no window is showing.
     */
    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        if (checkmarkView != null) {
            checkmarkView.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * None of the gesture callbacks act. Each returns false or does nothing, so taps and scrolls
     * fall through to the grid.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * 弹出Toast提示
     */
    @Override
    public void showToast(final String message) {
        // Posts to the UI thread so the method can be called from any thread. The previous toast
        // is cancelled, so only the newest message stays on screen.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(context, message,
                        Toast.LENGTH_SHORT);
                toast.show();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any popup that is showing, so its window does not stay attached after the
        // activity ends.
        dismissPopup();
        if (adapter != null) {
            adapter = null;
        }
        context = null;
    }
}
