/*
 * Home screen that shows plan counts and the chosen bought course, and launches the screen for
 * today's first study stage. loadData sends two independent requests, plan statistics and bought
 * courses; it runs from onCreate, again from onResume right after, and after returning from plan
 * creation. Both callbacks settle the layout through showCreatePlanState, showStudyState or
 * showNoCourseState, and since the answers may arrive in either order, the later one redraws. The
 * chosen course lives in currentCourse and is stored under the "homecourse" preference key so the
 * next load restores it. mContext is cleared in onDestroy, and the onResponse callbacks check it
 * before touching views.
 */
package com.we.cjwords.recitewords;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.we.cjwords.ApiClient;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.common.StageType;
import com.we.cjwords.common.adapter.CourseSelectListener;
import com.we.cjwords.common.bean.ApiResult;
import com.we.cjwords.common.bean.Course;
import com.we.cjwords.common.bean.ListResponse;
import com.we.cjwords.common.bean.Plan;
import com.we.cjwords.common.bean.PlanStats;
import com.we.cjwords.freemode.DirectoryActivity;
import com.we.cjwords.learningsituation.ChoiceCourseActivity;
import com.we.cjwords.recitewords.study.StudyActivity;
import com.we.cjwords.recitewords.studythird.ThirdStageActivityA;
import com.we.cjwords.recitewords.studythird.ThirdStageActivityB;
import com.we.cjwords.recitewords.studytwo.SecondStageActivitya;
import com.we.cjwords.recitewords.studytwo.SecondStageActivityb;
import com.we.cjwords.util.CommonUtils;
import com.we.cjwords.util.PreferenceHelper;
import com.we.cjwords.view.CoursePopup;
import com.we.cjwords.view.CustomViewPager;
import com.we.cjwords.view.WaveAnimator;
import com.we.cjwords.view.WaveView;

import java.util.ArrayList;

public class HomePageActivity extends BaseActivity implements View.OnClickListener {

    private ImageView          backgroundImage, topImage, planImage;
    private LinearLayout       startStudyLayout, planLayout, browseBookLayout, bottomLayout;

    /**
     * planCountView's text doubles as state: showCreatePlanState parses it back into an integer to
     * decide whether the plan block is shown.
     */
    private TextView           usernameView, stageNameView, actionText, planCountView,
        finishedView, delayedView;

    private Button             hintButton;
    private WaveView           waveView;
    /**
     * Set in onCreate and nulled in onDestroy; a null value tells late network callbacks the
     * screen is gone.
     */
    private Context            mContext;
    private View               hintLayout;
    /**
     * Null until the course list arrives or the user picks one; it supplies the course id for
     * today's plan and for browsing.
     */
    private Course             currentCourse;
    private CoursePopup        courseSelector;
    /**
     * Set to 1 by the study layout, 2 by the create-plan layout and 3 by the no-course layout.
     */
    private int                type = 1;
    /**
     * Label put on the start button in the create-plan state; onClick compares the button text
     * with it to choose between creating a plan and starting today's plan.
     */
    private String             createPlanText = "创建计划";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_page_activity);
        mContext = this;
        initView();
        loadData();
    }

    private void loadData() {
        ApiClient.getInstance().getPlanCount().enqueue(new Callback<ApiResult<PlanStats>>() {
            @Override public void onResponse(Call<ApiResult<PlanStats>> call,
                                              Response<ApiResult<PlanStats>> response) {
                if(mContext != null && response.body() != null){
                    if(response.body().getSuccess()){
                        planCountView.setText( response.body().getResult().getPlan_num() + "");
                        finishedView.setText(response.body().getResult().getFinish_num() + "");
                        delayedView.setText(response.body().getResult().getDelay_num() + "");
                        // With zero plans the create-plan layout is drawn; if the course list has
                        // not arrived yet, currentCourse is still null and the hint layout shows
                        // until the course answer redraws.
                        if(response.body().getResult().getPlan_num() == 0){
                            showCreatePlanState();
                        }
                    }
                    else {
                        // Error code "400" opens the login conflict dialog; any other failure code
                        // leaves the counts as they are.
                        if(TextUtils.equals(response.body().getErrorcode(), "400")){
                            showLoginConflictDialog(400);
                        }
                    }
                }
            }

            @Override public void onFailure(Call<ApiResult<PlanStats>> call, Throwable t) {

            }
        });


        ApiClient.getInstance().getBoughtCourses().enqueue(new Callback<ListResponse<Course>>() {
            @Override public void onResponse(Call<ListResponse<Course>> call, Response<ListResponse<Course>> response) {
             if(mContext != null && response.body() != null){
                 if(response.body().getSuccess()){
                     // The popup receives the whole list, even when it is empty.
                     courseSelector.setCourses(response.body().getResult());
                     if(response.body().getResult().size() > 0){
                         // "-1" is the default when no course was stored before.
                         String course_id = PreferenceHelper.getString(mContext, "homecourse", "-1");
                         // The loop does not break, so if two entries share the stored id the last
                         // one wins; when none matches, a currentCourse kept from an earlier load
                         // stays selected.
                         for(int i = 0; i < response.body().getResult().size(); i++){
                             if(response.body().getResult().get(i).getCourse_id().equals(course_id)){
                                 currentCourse = response.body().getResult().get(i);
                                 usernameView.setText(response.body().getResult().get(i).getCoursename());
                             }
                         }
                         // Only when nothing is selected yet does the first course become current,
                         // and its id is stored so later loads pick it again.
                         if(currentCourse == null){
                             currentCourse = response.body().getResult().get(0);
                             PreferenceHelper.setString(mContext, "homecourse", currentCourse.getCourse_id());
                             usernameView.setText(response.body().getResult().get(0).getCoursename());
                         }

                         // Status 0 draws the create-plan layout and 1 the study layout; any other
                         // value leaves the layout unchanged.
                         if(currentCourse.getStudy_status() == 0){
                             showCreatePlanState();
                         }else if(currentCourse.getStudy_status() == 1){
                             showStudyState();
                         }
                     }
                 }
                 else {
                     if(TextUtils.equals(response.body().getErrorcode(), "400")){
                         showLoginConflictDialog(400);
                     }
                     else if (!response.body().getErrorcode().equals("600")){
                         if (response.body().getErrorcode().equals("605")) {
                             showNoCourseState();
                         }
                         else {
                             usernameView.setText("大嘴吧");
                             usernameView.setClickable(false);
                             planLayout.setVisibility(View.GONE);
                             topImage.setVisibility(View.GONE);
                             startStudyLayout.setVisibility(View.VISIBLE);
                             browseBookLayout.setVisibility(View.VISIBLE);
                             planImage.setVisibility(View.GONE);
                             hintLayout.setVisibility(View.GONE);
                         }
                     }
                 }
             }
            }

            @Override public void onFailure(Call<ListResponse<Course>> call, Throwable t) {
                // A failed course request is reported only while the start-study block is hidden,
                // that is when no usable course layout is on screen.
                if(startStudyLayout.getVisibility() == View.GONE){
                    showToast("信息获取失败");
                }

            }
        });
    }

    private void initView() {
        startStudyLayout = (LinearLayout) findViewById(R.id.start_study);
        waveView = (WaveView) findViewById(R.id.wave_view);
        usernameView = (TextView) findViewById(R.id.username_tv);
        stageNameView = (TextView) findViewById(R.id.stage_name);
        backgroundImage = (ImageView) findViewById(R.id.image1);
        topImage = (ImageView) findViewById(R.id.top_image);
        planImage = (ImageView) findViewById(R.id.plan_image);
        actionText = (TextView) findViewById(R.id.text1);
        hintLayout = findViewById(R.id.hint_layout);
        browseBookLayout = (LinearLayout) findViewById(R.id.browse_book);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_linear);
        planLayout = (LinearLayout) findViewById(R.id.plan_layout);
        hintButton = (Button) findViewById(R.id.hint_button);
        planCountView = (TextView) findViewById(R.id.plan_text1);
        finishedView = (TextView) findViewById(R.id.plan_text2);
        delayedView = (TextView) findViewById(R.id.plan_text3);
        hintButton.setOnClickListener(this);
        browseBookLayout.setOnClickListener(this);
        startStudyLayout.setOnClickListener(this);
        usernameView.setOnClickListener(this);
        WaveAnimator animator = new WaveAnimator(waveView);
        animator.start();
        // One popup is created here and reused for every tap on the course name.
        courseSelector = new CoursePopup(this);
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hint_button:
                // The pager arrives as a serializable intent extra; page 2 is selected without a
                // scroll animation, and nothing happens when the extra is absent.
                CustomViewPager customViewPager = (CustomViewPager) getIntent().getSerializableExtra("mViewpager");
                if(customViewPager != null){
                    customViewPager.setCurrentItem(2,false);
                }
                break;
            case R.id.username_tv:
                courseSelector.showAt(usernameView);
                courseSelector.setOnCourseSelected(new CourseSelectListener.OnCourseSelected() {
                    @Override public void onItemClick(View view) {
                        // Each popup item view carries its Course as the view tag.
                        currentCourse = (Course) view.getTag();
                        PreferenceHelper.setString(mContext, "homecourse",
                            currentCourse.getCourse_id() + "");
                        usernameView.setText(currentCourse.getCoursename());
                        if (currentCourse.getStudy_status() == 0) {
                            showCreatePlanState();
                        } else if (currentCourse.getStudy_status() == 1) {
                            showStudyState();
                        }
                    }
                });
                break;
            case R.id.start_study:
                if (TextUtils.equals(actionText.getText(),createPlanText)) {//创建计划
                    Intent intent = new Intent(mContext, ChoiceCourseActivity.class);
                    // Request code 0 makes onActivityResult reload the counts and courses after
                    // the plan screen closes.
                    startActivityForResult(intent, 0);
                } else {
                    // Today's plan is started only when CommonUtils.isRateLimited(2000) returns
                    // false.
                    if (!CommonUtils.isRateLimited(2000)) {
                        // Milliseconds divided by 1000 give whole seconds, for example
                        // 1700000000123 becomes "1700000000", stored under "upload_result_time".
                        PreferenceHelper.setString(mContext, "upload_result_time", (int)(System.currentTimeMillis() / 1000) + "");
                        startTodayPlan();
                    }
                }
                break;
            case R.id.browse_book:
                if (currentCourse != null) {
                    Intent intent = new Intent(this, DirectoryActivity.class);
                    intent.putExtra("course_id", currentCourse.getCourse_id());
                    intent.putExtra("course_name", currentCourse.getCoursename());
                    intent.putExtra("homePage" ,"homePage");
                    startActivity(intent);
                }
                break;
        }
    }

    private void startTodayPlan() {
        // Course id and today's date go as two multipart form parts.
        ApiClient.getInstance()
            .getPlanStep(RequestBody.create(MultipartBody.FORM, currentCourse.getCourse_id()),
                RequestBody.create(MultipartBody.FORM, CommonUtils.getTodayDate()))
            .enqueue(new Callback<ApiResult<Plan>>() {
                @Override public void onResponse(Call<ApiResult<Plan>> call,
                    Response<ApiResult<Plan>> response) {
                    if (mContext == null) {
                        return;
                    }
                    // A usable answer needs a success flag, a result and a non-empty stage list;
                    // anything else gives the no-plan message.
                    if (response.body() != null && response.body().getSuccess() && response.body().getResult() != null
                        && response.body().getResult().getStage() != null && !response.body().getResult().getStage().isEmpty()) {
                        Intent intent = new Intent();
                        // A stage name that matches none of the types leaves the intent with no
                        // target class, and nothing is started.
                        if (TextUtils.equals(response.body().getResult().getStage().get(0),
                            StageType.Study.getName())) {
                            intent.setClass(mContext, StudyActivity.class);
                        } else if (TextUtils.equals(response.body().getResult().getStage().get(0),
                            StageType.SecondStageA.getName())) {
                            intent.setClass(mContext, SecondStageActivitya.class);
                        }
                        else if (TextUtils.equals(response.body().getResult().getStage().get(0),
                            StageType.SecondStageB.getName())) {
                            intent.setClass(mContext, SecondStageActivityb.class);
                        }
                        else if (TextUtils.equals(response.body().getResult().getStage().get(0),
                            StageType.ThridStageA.getName())) {
                            intent.setClass(mContext, ThirdStageActivityA.class);
                        }
                        else if (TextUtils.equals(response.body().getResult().getStage().get(0),
                            StageType.ThridStageB.getName())){
                            intent.setClass(mContext, ThirdStageActivityB.class);
                        }
                        // The next screen gets the course id, the plan id and the stages still to
                        // come.
                        intent.putExtra("course_id", currentCourse.getCourse_id());
                        intent.putExtra("plan_id", response.body().getResult().getPlan_id());
                        if(response.body().getResult().getStage() != null){
                            ArrayList<String> stageList = new ArrayList<>();
                            stageList.addAll(response.body().getResult().getStage());
                            // The first stage is the one being opened, so it is removed from the
                            // list passed on; stages ["a","b","c"] open the activity for "a" with
                            // the extra ["b","c"].
                            stageList.remove(0);
                            intent.putStringArrayListExtra("stage", stageList);
                            if(intent.getComponent() != null){
                                startActivity(intent);
                            }
                        }
                    } else {
                        showToast("今天没有计划");
                    }
                }

                @Override public void onFailure(Call<ApiResult<Plan>> call, Throwable t) {
                   showToast("计划获取失败！");
                }
            });
    }


    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        // The counts and courses are reloaded on every return to this screen, so changes made in
        // other screens show up.
        loadData();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        mContext = null;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from plan creation reloads the data.
        if (requestCode == 0) {
            loadData();
        }
        // Result code 99 switches the pager to page 2 whatever the request code was.
        if(resultCode == 99){
            CustomViewPager customViewPager = (CustomViewPager) getIntent().getSerializableExtra("mViewpager");
            if(customViewPager != null){
                customViewPager.setCurrentItem(2, false);
            }
        }
    }

    private void showStudyState(){
        topImage.setVisibility(View.VISIBLE);
        startStudyLayout.setVisibility(View.VISIBLE);
        browseBookLayout.setVisibility(View.VISIBLE);
        hintLayout.setVisibility(View.GONE);
        usernameView.setClickable(true);
        planLayout.setVisibility(View.VISIBLE);
        planImage.setVisibility(View.VISIBLE);
        // Label and background change only when the current course really has status 1; the
        // visibility changes above apply in any case.
        if(currentCourse != null && currentCourse.getStudy_status() == 1){
            actionText.setText("开始学习");
            backgroundImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.home_bg_start));
            type = 1;
        }
    }

    private void showCreatePlanState(){
        // Without a current course the hint layout replaces the start and browse blocks and the
        // course name cannot be tapped.
        if(currentCourse != null){
            startStudyLayout.setVisibility(View.VISIBLE);
            browseBookLayout.setVisibility(View.VISIBLE);
            hintLayout.setVisibility(View.GONE);
            topImage.setVisibility(View.VISIBLE);
            usernameView.setClickable(true);
        }
        else {
            startStudyLayout.setVisibility(View.GONE);
            browseBookLayout.setVisibility(View.GONE);
            hintLayout.setVisibility(View.VISIBLE);
            topImage.setVisibility(View.GONE);
            usernameView.setClickable(false);
        }
        // Parses the count shown by planCountView: "0" hides the plan block, while "3" shows it.
        if(Integer.valueOf(planCountView.getText().toString()) == 0){
            planLayout.setVisibility(View.GONE);
            planImage.setVisibility(View.GONE);
        }
        else {
            planLayout.setVisibility(View.VISIBLE);
            planImage.setVisibility(View.VISIBLE);
        }

        // Label, background and type change only for a course with status 0.
        if(currentCourse != null && currentCourse.getStudy_status() == 0){
            backgroundImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.home_bg_create_plan));
            actionText.setText(createPlanText);
            type = 2;
        }
    }
    private void showNoCourseState(){
        // Used for error code "605": everything but the hint layout is hidden and the course name
        // cannot be tapped.
        usernameView.setText("大嘴吧");
        usernameView.setClickable(false);
        planLayout.setVisibility(View.GONE);
        topImage.setVisibility(View.GONE);
        startStudyLayout.setVisibility(View.GONE);
        browseBookLayout.setVisibility(View.GONE);
        planImage.setVisibility(View.GONE);
        hintLayout.setVisibility(View.VISIBLE);
        type = 3;
    }

}
