/*
 * Shows the user's study plans in a list and lets them open, close, stop or start studying one, or
 * go choose a course. loadPlans fetches every plan, fills PlanAdapter and sets the type field from
 * the success flag or error code. updateViewState then uses type to choose between the list and
 * the empty hint. The adapter's action listener sends status or step requests: close and stop
 * reload the list on success, and study opens one of five stage activities picked by the first
 * stage name. loadPlans runs from onCreate, every onResume, the reload button and each activity
 * result with request code 0.
 */
package com.we.cjwords.learningsituation;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.we.cjwords.R;
import com.we.cjwords.ApiClient;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.common.bean.Plan;
import com.we.cjwords.common.bean.Plan2;
import com.we.cjwords.common.bean.PlanStatusResult;
import com.we.cjwords.common.bean.ApiResult;
import com.we.cjwords.common.bean.ListResponse;
import com.we.cjwords.common.PlanStatusAction;
import com.we.cjwords.common.StageType;
import com.we.cjwords.common.adapter.PlanAdapter;
import com.we.cjwords.common.recyclerview.DefaultTouchCallback;
import com.we.cjwords.common.recyclerview.ItemTouchHelperAttacher;
import com.we.cjwords.util.Logger;
import com.we.cjwords.util.PreferenceHelper;
import com.we.cjwords.util.CommonUtils;
import com.we.cjwords.recitewords.punchcard.PunchCardActivity;
import com.we.cjwords.recitewords.study.StudyActivity;
import com.we.cjwords.recitewords.studythird.ThirdStageActivityA;
import com.we.cjwords.recitewords.studythird.ThirdStageActivityB;
import com.we.cjwords.recitewords.studytwo.SecondStageActivitya;
import com.we.cjwords.recitewords.studytwo.SecondStageActivityb;
import com.we.cjwords.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public class PlanPreviewActivity extends BaseActivity implements View.OnClickListener {
	
	private RecyclerView recyclerView;
	private PlanAdapter planAdapter;
	private List<Plan2> planList;
	private CustomViewPager viewPager;
	private TextView titleName;
	private ImageView toggleButton;
	private TextView hintText;
	private TextView hintButton;
	private RelativeLayout tipLayout, emptyLayout;
	private Context mContext;
	private ApiClient.ApiService planService;
	private ItemTouchHelperAttacher itemTouchHelper;
	private ItemTouchHelperAttacher.ItemTouchCallback itemTouchCallback;
	private LinearLayout loadingLayout;
	private RelativeLayout reloadLayout;

	/**
	 * Stays 0 until a response sets it. updateViewState has no branch for 0, and an unrecognised
	 * error code or a successful reply with a null result leaves the previous value in place.
	 */
	private int type = 0;//1表示计划，2表示购买课程，3表示制定计划
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan_preview);
		mContext = this;
		// The host pager arrives as a serializable extra and may be null; the two places that
		// switch its page check for null first.
		viewPager = (CustomViewPager) getIntent().getSerializableExtra("mViewpager");
		initView();
		planService = new ApiClient().createService();

		loadPlans();
	}
	
	private void loadPlans(){
		// The spinner and reload screen are only managed while the list is empty, so a refresh
		// with plans already showing keeps the old rows visible until new data arrives.
		if(planAdapter.getItemCount()==0){
			loadingLayout.setVisibility(View.VISIBLE);
			reloadLayout.setVisibility(View.GONE);
		}
		planService.getAllUserPlans().enqueue(new Callback<ListResponse<Plan2>>() {

			@Override
			public void onResponse(Call<ListResponse<Plan2>> call,
					Response<ListResponse<Plan2>> response) {
				// When this is null (an HTTP error), it is handled like a failed request.
				if(response.body()!=null){
					loadingLayout.setVisibility(View.GONE);
					reloadLayout.setVisibility(View.GONE);
					// A 400 error code opens the login conflict dialog and leaves type unchanged;
					// only codes 600 and 605 change the empty-state mode.
					if(response.body().getSuccess()){
						if(response.body().getResult()!=null){
							planAdapter.setPlans(response.body().getResult());
							type = 1;
						}
						
					}else{
						if(TextUtils.equals(response.body().getErrorcode(), "400")){
							showLoginConflictDialog(400);
						}else if(response.body().getErrorcode().equals("600")){//没有计划的情况
							type = 3;
						}else if(response.body().getErrorcode().equals("605")){
							type = 2;
						}
					}
					// Runs for every non-null body, including error replies, so the views always
					// match the current type after a server answer.
					updateViewState();
				}else if(planAdapter.getItemCount()==0){
					loadingLayout.setVisibility(View.GONE);
					reloadLayout.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFailure(Call<ListResponse<Plan2>> call, Throwable t) {
				Logger.log(t+"");
				if(planAdapter.getItemCount()==0){
					loadingLayout.setVisibility(View.GONE);
					reloadLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	private void initView() {
		loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
		reloadLayout = (RelativeLayout) findViewById(R.id.relyout_reloaddata);
		findViewById(R.id.tv_reloaddata).setOnClickListener(this);
		findViewById(R.id.relyout_return).setVisibility(View.GONE);
		
		findViewById(R.id.rel_horn).setVisibility(View.VISIBLE);
		titleName = (TextView) findViewById(R.id.title_name);
		titleName.setVisibility(View.VISIBLE);
		titleName.setText("计划预览");
		
		toggleButton = (ImageView) findViewById(R.id.iv_toggle_btn);
		toggleButton.setOnClickListener(this);
		toggleButton.setVisibility(View.VISIBLE);
		toggleButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bg_plan_add));
		toggleButton.setScaleType(ImageView.ScaleType.CENTER);
		
		findViewById(R.id.close_tip).setOnClickListener(this);
		tipLayout = (RelativeLayout) findViewById(R.id.tip_layout);
		emptyLayout = (RelativeLayout) findViewById(R.id.empty_layout);
		hintText = (TextView) findViewById(R.id.hint_text);
		hintButton = (TextView) findViewById(R.id.hint_button);
		hintButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		planList = new ArrayList<>();
		planAdapter = new PlanAdapter(mContext, planList);
		recyclerView.setAdapter(planAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(mContext,  LinearLayoutManager.VERTICAL, false));
		itemTouchCallback = new DefaultTouchCallback();
		itemTouchHelper = new ItemTouchHelperAttacher(itemTouchCallback);
		itemTouchHelper.attachToRecyclerView(recyclerView);
		planAdapter.setSelectionListener(itemTouchHelper);
		// Each handler casts the clicked view's tag to a String and sends it to the server or the
		// next activity as that plan's identifier.
		planAdapter.setActionListener(new PlanAdapter.PlanActionListener() {
			
			@Override
			public void onContentClick(View clickView, int position) {
				Intent intent = new Intent(mContext, PunchCardActivity.class);
				intent.putExtra("planid", (String)clickView.getTag());
				startActivity(intent);
			}
			
			@Override
			public void onDelete(View clickView, int position) {
				// Asks the server to switch the plan to the Close status; the list reloads only
				// when the returned status equals that value. A network failure is ignored.
				planService.getPlanStatus((String)clickView.getTag(), PlanStatusAction.Close.getValue()).enqueue(new Callback<ApiResult<PlanStatusResult>>() {

					@Override
					public void onResponse(Call<ApiResult<PlanStatusResult>> call,
							Response<ApiResult<PlanStatusResult>> response) {
						if(response.body()!=null){
							if(response.body().getSuccess()){
								if(response.body().getResult().getPlanstatus().equals(PlanStatusAction.Close.getValue())){
									loadPlans();
								}
							}else{
								if(TextUtils.equals(response.body().getErrorcode(), "400")){
									showLoginConflictDialog(400);
								}
							}
						}
					}

					@Override
					public void onFailure(Call<ApiResult<PlanStatusResult>> call,
							Throwable t) {

					}
				});
			}

			@Override
			public void onStudy(View clickView, int position) {
				// Stores the current time in whole seconds as text, for example 1700000000123 ms
				// becomes "1700000000".
				PreferenceHelper.setString(mContext, "upload_result_time", (int)(System.currentTimeMillis() / 1000) + "");
				// Sends the tag and today's date as form parts to fetch the stages due today for
				// this plan.
				ApiClient.getInstance().getPlanStep(RequestBody.create(MultipartBody.FORM, (String)clickView.getTag()),
						RequestBody.create(MultipartBody.FORM, CommonUtils.getTodayDate()))
						.enqueue(new Callback<ApiResult<Plan>>() {

							@Override
							public void onResponse(Call<ApiResult<Plan>> call,
										  Response<ApiResult<Plan>> response) {
								// Opening a stage needs a successful reply with a non-empty stage
								// list; every other case ends in the no-plan toast.
								if(response.body()!=null&&response.body().getSuccess()&&response.body().getResult()!=null
										&&response.body().getResult().getStage()!=null&&!response.body().getResult().getStage().isEmpty()) {
									Intent intent = new Intent();
									// Only the first stage picks the target activity. A name that
									// matches none of the five StageType names leaves the intent
									// without a component.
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
									// The same tag is sent here under "course_id", while the plan
									// id comes from the reply.
									intent.putExtra("course_id", (String) clickView.getTag());
									intent.putExtra("plan_id", response.body().getResult().getPlan_id());
									if (response.body().getResult().getStage() != null) {
										ArrayList<String> stageList = new ArrayList<String>();
										stageList.addAll(response.body().getResult().getStage());
										// The next activity receives the stages still ahead, for
										// example [A, B, C] becomes [B, C].
										stageList.remove(0);
										intent.putStringArrayListExtra("stage", stageList);
										// only start when a known stage set the target activity
										if (intent.getComponent() != null) {
											startActivity(intent);
										}
									}
								}else{
									showToast("今天没有计划");
								}
							}

							@Override
							public void onFailure(Call<ApiResult<Plan>> call,
										  Throwable t) {


								showToast("计划获取失败！");

							}
						});
			}
			
			@Override
			public void onStop(View clickView, int position) {
				// Requests the Stop status; any successful reply reloads the list, whatever status
				// comes back. Error 613 shows the server's own message, other errors and failures
				// are silent.
				planService.getPlanStatus((String)clickView.getTag(), PlanStatusAction.Stop.getValue()).enqueue(new Callback<ApiResult<PlanStatusResult>>() {

					@Override
					public void onResponse(Call<ApiResult<PlanStatusResult>> call,
							Response<ApiResult<PlanStatusResult>> response) {
						if(response.body()!=null){
							if(response.body().getSuccess()){
								Logger.log(response.body().getResult().getPlanstatus());
								loadPlans();
							}else{
								if(response.body().getErrorcode().equals("613")){
									showToast(response.body().getError());
								}
							}
						}
					}

					@Override
					public void onFailure(Call<ApiResult<PlanStatusResult>> call,
							Throwable t) {
						
					}
				});
				
			}
		});
		
		// type is still 0 here, so no branch matches and the layout keeps its initial visibility
		// until the first response.
		updateViewState();
	}
	
	/**
	 * type 1 shows the list and the add button, and shows the tip only while the "firstshow"
	 * preference is still true. types 2 and 3 hide the list, the button and the tip and reuse one
	 * empty layout with different text.
	 */
	private void updateViewState(){
		if(type==1){//有计划的情况
			recyclerView.setVisibility(View.VISIBLE);
			if(PreferenceHelper.getBoolean(mContext, "firstshow", true)){
				tipLayout.setVisibility(View.VISIBLE);
			}
			emptyLayout.setVisibility(View.GONE);
			toggleButton.setVisibility(View.VISIBLE);
		}else if(type==2){
			recyclerView.setVisibility(View.GONE);
			toggleButton.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			hintText.setText("请购买课程后创建您的学习计划");
			hintButton.setText("购买课程");
			tipLayout.setVisibility(View.GONE);
		}else if(type==3){
			recyclerView.setVisibility(View.GONE);
			toggleButton.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			hintText.setText("您还没有创建计划");
			hintButton.setText("创建计划");
			tipLayout.setVisibility(View.GONE);
		}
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
		// Reloading on every resume refreshes the list after returning from a study, punch card or
		// course screen.
		loadPlans();
		
	}
	
	
	
	@Override
	public void onStop() {
		super.onStop();
		
	}


	@Override
	public void onClick(View view) {
		// Only clicks on the four listeners set in initView reach this switch.
		switch (view.getId()) {
			case R.id.close_tip:
				tipLayout.setVisibility(View.GONE);
				// Saving false keeps the tip hidden on later loads, because updateViewState only
				// ever makes it visible.
				PreferenceHelper.setBoolean(mContext, "firstshow", false);
				break;
			case R.id.hint_button:
				// In buy-course mode the button moves the host pager to page 2 without animation;
				// in no-plan mode it opens course selection with request code 0 so the list
				// reloads on return.
				if(type==2){
					if(viewPager!=null){
						viewPager.setCurrentItem(2,false);
					}
				}else if(type==3){
					startActivityForResult(new Intent(mContext, ChoiceCourseActivity.class), 0);
				}
				break;

			case R.id.tv_reloaddata:
				loadPlans();
				break;

			case R.id.iv_toggle_btn:
				Intent intent = new Intent(mContext, ChoiceCourseActivity.class);
				// Forwards the host pager so the course screen can receive it the same way this
				// one did.
				intent.putExtra("mViewpager",viewPager);
				planAdapter.notifySelected();
				startActivityForResult(intent, 0);
				break;

			default:
				break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.log(resultCode+"{-=-=-=-=--}");
		// Both course selection launches use request code 0, so any return from them reloads the
		// plans.
		if(requestCode==0){
			loadPlans();
		}
		// Result code 99 selects the same pager page, 2, as the buy-course hint button.
		if(resultCode==99 && viewPager!=null){
			viewPager.setCurrentItem(2,false);
		}
	}
}
