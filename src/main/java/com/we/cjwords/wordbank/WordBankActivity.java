/*
 * Shows the server's course list in a three-column grid and routes taps either to a purchase
 * detail screen or, for bought courses, into today's study stage. loadCourses fetches the list
 * into courseList and the adapter; initView must run first because loadCourses reads the adapter.
 * The fetch runs on create, on every resume, after the detail screen returns, and when the reload
 * text is tapped. The loading view appears only while the grid is empty, and the reload view
 * appears when a fetch fails with nothing shown. For a bought course, the dialog's listener
 * fetches today's plan and opens the screen for its first stage, passing the other stages.
 */
package com.we.cjwords.wordbank;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

import com.we.cjwords.ApiClient;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.common.StageType;
import com.we.cjwords.common.adapter.CourseAdapter;
import com.we.cjwords.common.bean.ApiResult;
import com.we.cjwords.common.bean.Course;
import com.we.cjwords.common.bean.ListResponse;
import com.we.cjwords.common.bean.Plan;
import com.we.cjwords.common.recyclerview.DividerItemDecoration;
import com.we.cjwords.recitewords.study.StudyActivity;
import com.we.cjwords.recitewords.studythird.ThirdStageActivityA;
import com.we.cjwords.recitewords.studythird.ThirdStageActivityB;
import com.we.cjwords.recitewords.studytwo.SecondStageActivitya;
import com.we.cjwords.recitewords.studytwo.SecondStageActivityb;
import com.we.cjwords.util.CommonUtils;
import com.we.cjwords.util.Logger;
import com.we.cjwords.util.NetworkUtil;
import com.we.cjwords.util.PreferenceHelper;
import com.we.cjwords.view.CustomViewPager;
import com.we.cjwords.view.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class WordBankActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;
    private LinearLayout loadingLayout;
    private RelativeLayout reloadLayout;
    private RecyclerView recyclerView;

    private CourseAdapter adapter;
    /**
     * Starts empty and is handed to the adapter in initView; a successful fetch replaces this
     * reference with the server's list.
     */
    private List<Course> courseList = new ArrayList<Course>();
    private ApiClient apiClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wordbank_activity);
        mContext = this;
        apiClient = new ApiClient();
        initView();
        loadCourses();
    }

    /**
     * Checking the adapter's item count makes a refresh over an already filled grid run quietly,
     * with no loading or reload view covering the courses.
     */
    private void loadCourses() {
        if (adapter.getItemCount() == 0) {
            loadingLayout.setVisibility(View.VISIBLE);
            reloadLayout.setVisibility(View.GONE);
        }
        apiClient.createService().getAllCourses().enqueue(new Callback<ListResponse<Course>>() {
            @Override
            public void onResponse(Call<ListResponse<Course>> call, Response<ListResponse<Course>> response) {
                // Retrofit gives a null body for a non-2xx reply, so that case is handled like a
                // failure below: the reload view appears only when there is nothing to show.
                if (response.body() != null) {
                    loadingLayout.setVisibility(View.GONE);
                    reloadLayout.setVisibility(View.GONE);
                    if (response.body().getSuccess()) {
                        // The adapter gets the new list by setCourses rather than through the list
                        // it was built with, so the field and adapter stay pointed at the same
                        // list.
                        courseList = response.body().getResult();
                        adapter.setCourses(courseList);
                    } else {
                        // Only error code "400" gets a reaction, the login conflict dialog from
                        // the base class; other unsuccessful replies leave the screen as it is.
                        if (TextUtils.equals(response.body().getErrorcode(), "400")) {
                            showLoginConflictDialog(400);
                        }
                    }
                } else {
                    if (adapter.getItemCount() == 0) {
                        loadingLayout.setVisibility(View.GONE);
                        reloadLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<ListResponse<Course>> call, Throwable t) {
                // Any transport failure or parse error lands here. The "please turn on the
                // network" toast below is shown only when no network is available.
                Logger.log( "" + t);
                if (adapter.getItemCount() == 0) {
                    loadingLayout.setVisibility(View.GONE);
                    reloadLayout.setVisibility(View.VISIBLE);
                }
                if (!NetworkUtil.isNetworkAvailable(getApplication())) {
                    showToast("请打开网络");
                }
            }
        });
    }

    private void initView() {
        titleView = (TextView) findViewById(R.id.title_name);
        titleView.setText("课程购买");
        titleView.setVisibility(View.VISIBLE);
        // This screen hides the title bar's return button.
        findViewById(R.id.relyout_return).setVisibility(View.GONE);

        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);

        reloadLayout = (RelativeLayout) findViewById(R.id.relyout_reloaddata);
        findViewById(R.id.tv_reloaddata).setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        adapter = new CourseAdapter(this, courseList);
        // Three courses per row.
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 3));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(mContext, null));
        adapter.setListener(new CourseAdapter.ItemClickListener() {
            @Override
            public void onItemClick(final View v, int position) {
                // The adapter's item view carries its Course as the tag; a tap on a view without a
                // tag does nothing.
                if (v.getTag() != null) {
                    final Course mCourse = (Course) v.getTag();
                    if(mCourse.getBought() != 0) {
                        // A bought course shows its valid period. The first ten characters of each
                        // date string are used, with slashes turned into dashes, so both dates
                        // must be at least ten characters long or substring throws.
                        new MessageDialog.MessageDialogBuilder(mContext).setTitle("课程已购买").setMessage(
                                "有效时间：" + mCourse.getStart_date().substring(0, 10).replace("/", "-")
                                        + "——" + mCourse.getExpiry_date().substring(0, 10).replace("/", "-")
                                ).setType(1).setNegativeText("前往学习").setPositiveText("确定").setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The plan is looked up for this course and today's date, using
                                // the Course held in the clicked view's tag.
                                // The start time is saved as 首页's start saves it, for the day's upload.
                                PreferenceHelper.setString(mContext, "upload_result_time", (int)(System.currentTimeMillis() / 1000) + "");
                                // Both fields go as form parts: the tagged course's id and today's
                                // date from CommonUtils.
                                ApiClient.getInstance().getPlanStep(RequestBody.create(MultipartBody.FORM, ((Course) v.getTag()).getCourse_id()), RequestBody.create(MultipartBody.FORM, CommonUtils.getTodayDate())).enqueue(new Callback<ApiResult<Plan>>() {
                                    @Override
                                    public void onResponse(Call<ApiResult<Plan>> call, Response<ApiResult<Plan>> response) {
                                        // A missing body is skipped here and falls through to the
                                        // branches below, which also need a body, so a null body
                                        // shows nothing.
                                        if (response.body() != null && response.body().getSuccess()) {
                                            if (response.body().getResult() != null && response.body().getResult().getStage() != null
                                                    && !response.body().getResult().getStage().isEmpty()) {
                                                // Open the activity for the plan's first stage; the remaining stages are passed along
                                                Intent intent = new Intent();
                                                // Stage 0 of today's plan chooses the screen to
                                                // open. A name matching no StageType leaves the
                                                // intent without a target, and nothing is started.
                                                if (TextUtils.equals(response.body().getResult().getStage().get(0), StageType.Study.getName())) {
                                                    intent.setClass(mContext, StudyActivity.class);
                                                } else if (TextUtils.equals(response.body().getResult().getStage().get(0), StageType.SecondStageA.getName())) {
                                                    intent.setClass(mContext, SecondStageActivitya.class);
                                                } else if (TextUtils.equals(response.body().getResult().getStage().get(0), StageType.SecondStageB.getName())) {
                                                    intent.setClass(mContext, SecondStageActivityb.class);
                                                } else if (TextUtils.equals(response.body().getResult().getStage().get(0), StageType.ThridStageA.getName())) {
                                                    intent.setClass(mContext, ThirdStageActivityA.class);
                                                } else if (TextUtils.equals(response.body().getResult().getStage().get(0), StageType.ThridStageB.getName())) {
                                                    intent.setClass(mContext, ThirdStageActivityB.class);
                                                }
                                                // The target activity reads the course, the plan and
                                                // the stages still to run.
                                                intent.putExtra("course_id", ((Course) v.getTag()).getCourse_id());
                                                intent.putExtra("plan_id", response.body().getResult().getPlan_id());
                                                if (response.body().getResult().getStage() != null) {
                                                    // The stages are copied so that removing the first
                                                    // one leaves the reply untouched. For example, a
                                                    // stage list of [Study, SecondStageA, ThridStageB]
                                                    // opens the Study screen and passes [SecondStageA,
                                                    // ThridStageB] as "stage".
                                                    ArrayList<String> stageList = new ArrayList<String>();
                                                    stageList.addAll(response.body().getResult().getStage());
                                                    stageList.remove(0);
                                                    intent.putStringArrayListExtra("stage", stageList);

                                                    if (intent.getComponent() != null) {
                                                        startActivity(intent);
                                                    }
                                                }
                                            } else {
                                                // A successful reply with no plan (or no stage) for today stores
                                                // this course as the home course and jumps the host
                                                // pager to page 0. This only happens when the
                                                // launching intent carried a pager.
                                                CustomViewPager viewPager = (CustomViewPager) getIntent().getSerializableExtra("mViewpager");
                                                if(viewPager != null){
                                                    PreferenceHelper.setString(mContext,"homecourse",mCourse.getCourse_id());
                                                    viewPager.setCurrentItem(0,false);
                                                }
                                            }
                                        } else if (response.body() != null) {
                                            if (TextUtils.equals(response.body().getErrorcode(), "400")) {
                                                showLoginConflictDialog(400);
                                            } else if (!TextUtils.isEmpty(response.body().getError())) {
                                                showToast(response.body().getError());
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ApiResult<Plan>> call, Throwable t) {
                                        // A failed plan request shows a "plan fetch failed" toast,
                                        // whatever the cause.
                                        showToast("计划获取失败！");
                                    }
                                });
                            }
                        }).create().show();
                    } else {
                        // An unbought course opens its detail screen with request code 0.
                        // onActivityResult reloads the list for any result, so a purchase made
                        // there shows up as bought.
                        Intent intent = new Intent(WordBankActivity.this, WordBankDetailActivity.class);
                        intent.putExtra("course_id", ((Course) v.getTag()).getCourse_id());
                        startActivityForResult(intent, 0);
                    }
                }
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also follows onCreate, so a fresh start sends two course requests. Returning
        // from any stage or detail screen refreshes the bought state and dates.
        loadCourses();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_reloaddata:
                // The reload text lives in the reload view, which is visible only after a failed
                // fetch left the grid empty, so this retry starts from the loading view again.
                loadCourses();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This runs for every request and result code, including a cancelled detail screen. It
        // refreshes after onResume has already fetched, so both requests update the same adapter.
        loadCourses();
    }
}
