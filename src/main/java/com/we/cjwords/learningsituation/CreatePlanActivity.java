/*
 * Lets the user pick a daily study time of 30, 60 or 120 minutes for one course and create a study
 * plan for it on the server. onCreate reads the user id from preferences and the course id, name
 * and image from the launching intent, builds the API service and binds the views. It then asks
 * the server for a preview, and the start date, finish date and day count of that preview fill
 * each of the three option cards. A tap on a card stores its minute value and restyles the cards,
 * and the create button posts the user, the course and that value. On success a dialog opens, and
 * closing it finishes the activity; onDestroy clears context, and the create callback checks it
 * before touching the screen.
 */
package com.we.cjwords.learningsituation;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.we.cjwords.ApiClient;
import com.we.cjwords.ApiClient.ApiService;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.util.ImageLoader;
import com.we.cjwords.util.PreferenceHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for the return bar, the three option cards and the create
 * button, so onClick dispatches on the tapped view's id.
 */
public class CreatePlanActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout returnLayout;
    private TextView titleView;
    private ImageView courseImage,iconOne,iconTwo,iconThree;
    private RelativeLayout oneLayout,twoLayout,threeLayout;
    private RelativeLayout oneBgLayout,twoBgLayout,threeBgLayout;
    private TextView courseNameView;
    private String TAG="CreatePlanActivity";
    /**
     * Kept as a field rather than using this directly, so onDestroy can set it to null and a late
     * createPlan callback can see that the screen is gone.
     */
    private Context context=this;
    /**
     * The num and day text views are recoloured in onClick to mark which of the three cards is
     * selected; they are never given text here.
     */
    private TextView numOneView,numTwoView,numThreeView,dayOneView,dayTwoView,dayThreeView;//30,60,120分钟
    /**
     * Filled only by loadPlanDays: the first set for the 30-minute card, the second for 60 and the
     * third for 120.
     */
    private TextView  startTimeOne,startTimeTwo,startTimeThree,endTimeOne, endTimeTwo, endTimeThree,
            totalDaysOne, totalDaysTwo, totalDaysThree;
    private RelativeLayout createPlanButton;
    /**
     * onCreate overwrites these defaults with intent extras, and getStringExtra returns null for
     * an extra that is absent.
     */
    private String courseid="",courseName="",courseImageUrl="";
    private ApiService planService;
    private String userId="";
    /**
     * Sent as the "minutes" form part by createPlan, and always one of "30", "60" or "120"; it
     * stays "30" until the user taps a card.
     */
    private String selectedMinutes="30";
    /**
     * Held as a field so the positive button's listener, an inner class created later, can dismiss
     * the same dialog.
     */
    private Dialog overDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_plan_activity);
        // Falls back to an empty string when no "userid" preference is stored, and createPlan
        // sends that as user_id.
        userId= PreferenceHelper.getString(context, "userid","");
        courseid=this.getIntent().getStringExtra("courseid");
        courseName=this.getIntent().getStringExtra("course_name");
        courseImageUrl=this.getIntent().getStringExtra("course_image");
        // One service instance serves both the preview request and the create request.
        planService =new ApiClient().createService();
        // initView must run before the two calls after it, because both write into view fields
        // that are still null until findViewById has filled them.
        initView();
        bindCourseInfo();
        loadPlanDays();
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
     * Posts the course id as a multipart form part and expects a JSON string in reply, which
     * should carry success plus a result object keyed "30", "60" and "120", each with start_date,
     * finish_date and days.
     */
    private void loadPlanDays(){
        Map<String, RequestBody> params=new HashMap<String,RequestBody>();
        params.put("course_id", RequestBody.create(MultipartBody.FORM, courseid));
        planService.postPlanPreview(params).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // An empty or null body leaves every card showing whatever the layout defines.
                if(response.body() == null || "".equals(response.body())) {
                    return;
                }
                try {
                    JSONObject result = new JSONObject(response.body());
                    // org.json's getString turns a boolean into its text, so both a JSON true and
                    // the string "true" count as success.
                    String success = result.has("success") ? result.getString("success") : "";
                    if("true".equals(success)) {
                        // getJSONObject throws JSONException when "result" exists but is not an
                        // object, and the catch below then ends parsing with no card updated.
                        JSONObject resultObj=result.has("result")?result.getJSONObject("result"):null;
                        if(resultObj!=null){
                            // Each duration key is read on its own, so a reply that lacks "60"
                            // still fills the 30 and 120 cards and leaves the middle one
                            // unchanged.
                            JSONObject object30=resultObj.has("30")?resultObj.getJSONObject("30"):null;
                            if(object30!=null&&!object30.equals("")){
                                String startTime=object30.has("start_date")?object30.getString("start_date"):"0";
                                String endTime=object30.has("finish_date")?object30.getString("finish_date"):"0";
                                // A missing field shows "0"; for example days "14" becomes "14天"
                                // on the card, and a missing days value becomes "0天".
                                String days=object30.has("days")?object30.getString("days"):"0";
                                startTimeOne.setText(startTime);
                                endTimeOne.setText(endTime);
                                totalDaysOne.setText(days+"天");
                            }
                            JSONObject object60=resultObj.has("60")?resultObj.getJSONObject("60"):null;
                            if(object60!=null&&!"".equals(object60)){
                                String startTime=object60.has("start_date")?object60.getString("start_date"):"0";
                                String endTime=object60.has("finish_date")?object60.getString("finish_date"):"0";
                                String days=object60.has("days")?object60.getString("days"):"0";
                                startTimeTwo.setText(startTime);
                                endTimeTwo.setText(endTime);
                                totalDaysTwo.setText(days+"天");
                            }
                            JSONObject object120=resultObj.has("120")?resultObj.getJSONObject("120"):null;
                            if(object120!=null&&!object120.equals("")){
                                String startTime=object120.has("start_date")?object120.getString("start_date"):"0";
                                String endTime=object120.has("finish_date")?object120.getString("finish_date"):"0";
                                String days=object120.has("days")?object120.getString("days"):"0";
                                startTimeThree.setText(startTime);
                                endTimeThree.setText(endTime);
                                totalDaysThree.setText(days+"天");
                            }
                        }
                    } else {
                        // getInt throws JSONException when errorcode is not numeric. Only code 400
                        // reacts, through showLoginConflictDialog from the base activity, and any
                        // other code leaves the screen silent.
                        int errorCode = result.has("errorcode") ? result.getInt("errorcode") : 0;
                        if(errorCode == 400) {
                            showLoginConflictDialog(errorCode);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed preview is only logged, and the cards keep their layout text.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }


    /**
     * Looks up every view this screen uses. The background overlays and the text views get no
     * listener; onClick only toggles and recolours them.
     */
    private void initView() {
        returnLayout = (RelativeLayout) findViewById(R.id.relyout_return);
        returnLayout.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_name);
        // The title view may be hidden in the shared layout, so it is given its text and then made
        // visible.
        titleView.setText("创建计划");
        titleView.setVisibility(View.VISIBLE);
        this.courseImage = (ImageView) findViewById(R.id.image_course);
        this.iconOne = (ImageView) findViewById(R.id.iv_one);
        this.iconTwo = (ImageView) findViewById(R.id.iv_two);
        this.iconThree = (ImageView) findViewById(R.id.iv_three);
        this.courseNameView=(TextView)findViewById(R.id.tv_name);
        oneLayout=(RelativeLayout)findViewById(R.id.rely_one);
        oneLayout.setOnClickListener(this);
        twoLayout=(RelativeLayout)findViewById(R.id.rely_two);
        twoLayout.setOnClickListener(this);
        threeLayout=(RelativeLayout)findViewById(R.id.rely_three);
        threeLayout.setOnClickListener(this);
        oneBgLayout=(RelativeLayout)findViewById(R.id.rely_one_bg);
        twoBgLayout=(RelativeLayout)findViewById(R.id.rely_two_bg);
        threeBgLayout=(RelativeLayout)findViewById(R.id.rely_three_bg);
        numOneView=(TextView)findViewById(R.id.tv_num_one);
        numTwoView=(TextView)findViewById(R.id.tv_num_two);
        numThreeView=(TextView)findViewById(R.id.tv_num_three);
        dayOneView=(TextView)findViewById(R.id.tv_tian);
        dayTwoView=(TextView)findViewById(R.id.tv_tian2);
        dayThreeView=(TextView)findViewById(R.id.tv_tian3);
        startTimeOne=(TextView)findViewById(R.id.start_time);
        startTimeTwo=(TextView)findViewById(R.id.start_time2);
        startTimeThree=(TextView)findViewById(R.id.start_time3);
        endTimeOne=(TextView)findViewById(R.id.end_time);
        endTimeTwo=(TextView)findViewById(R.id.end_time2);
        endTimeThree=(TextView)findViewById(R.id.end_time3);
        totalDaysOne=(TextView)findViewById(R.id.total_time);
        totalDaysTwo=(TextView)findViewById(R.id.total_time2);
        totalDaysThree=(TextView)findViewById(R.id.total_time3);
        createPlanButton=(RelativeLayout)findViewById(R.id.create_planBtn);
        createPlanButton.setOnClickListener(this);
    }
    /**
     * Loads the course image only when a non-empty URL came with the intent, and sets the name,
     * which may be null, as given.
     */
    private void bindCourseInfo(){
        if(this.courseImage!=null&&!"".equals(courseImageUrl)){
            ImageLoader.getInstance().loadImage(context,courseImageUrl,this.courseImage);
        }
        if(this.courseNameView!=null){
            this.courseNameView.setText(courseName);
        }
    }

    @Override
    public void onClick(View v) {
        // Every card case updates three things together for all three cards: the overlay's
        // visibility, the card background and watch icon, and the text colour. A new option has to
        // update each group on every card, or two cards would look selected at once.
        switch (v.getId()){
            case R.id.relyout_return:
                this.finish();
                break;
            case R.id.create_planBtn:
                createPlan();
                break;
            case R.id.rely_one:
                // After this tap a create request sends minutes=30. The visibility checks below
                // only call setVisibility when the state differs, and whatever the starting state,
                // overlay one ends up visible and the other two gone.
                selectedMinutes="30";
                if(oneBgLayout!=null&&oneBgLayout.getVisibility()== View.GONE){
                    oneBgLayout.setVisibility(View.VISIBLE);
                }
                if(twoBgLayout!=null&&twoBgLayout.getVisibility()==View.VISIBLE){
                    twoBgLayout.setVisibility(View.GONE);
                }
                if(threeBgLayout!=null&&threeBgLayout.getVisibility()==View.VISIBLE){
                    threeBgLayout.setVisibility(View.GONE);
                }
                oneLayout.setBackgroundResource(R.drawable.create_plan_lan);
                iconOne.setImageDrawable(getResources().getDrawable(R.drawable.icon_watch_t));
                twoLayout.setBackgroundResource(R.drawable.create_plan_hei);
                iconTwo.setImageDrawable(getResources().getDrawable(R.drawable.icon_watch));
                threeLayout.setBackgroundResource(R.drawable.create_plan_hei);
                iconThree.setImageDrawable(getResources().getDrawable(R.drawable.icon_watch));
                numOneView.setTextColor(getResources().getColor(R.color.color_60bcff));
                dayOneView.setTextColor(getResources().getColor(R.color.color_60bcff));
                numTwoView.setTextColor(getResources().getColor(R.color.color_c4c4c4));
                dayTwoView.setTextColor(getResources().getColor(R.color.color_c4c4c4));
                numThreeView.setTextColor(getResources().getColor(R.color.color_c4c4c4));
                dayThreeView.setTextColor(getResources().getColor(R.color.color_c4c4c4));
                break;
            case R.id.rely_two:
                // Selects the middle card, so createPlan then sends minutes=60; only the second
                // overlay is left visible, and only the second card turns blue.
                selectedMinutes="60";
                if(oneBgLayout!=null&&oneBgLayout.getVisibility()==View.VISIBLE){
                    oneBgLayout.setVisibility(View.GONE);
                }
                if(twoBgLayout!=null&&twoBgLayout.getVisibility()== View.GONE){
                    twoBgLayout.setVisibility(View.VISIBLE);
                }
                if(threeBgLayout!=null&&threeBgLayout.getVisibility()==View.VISIBLE){
                    threeBgLayout.setVisibility(View.GONE);
                }
                oneLayout.setBackgroundResource(R.drawable.create_plan_hei);
                iconOne.setImageDrawable(getResources().getDrawable(R.drawable.icon_watch));
                twoLayout.setBackgroundResource(R.drawable.create_plan_lan);
                iconTwo.setImageDrawable(getResources().getDrawable(R.drawable.icon_watch_t));
                threeLayout.setBackgroundResource(R.drawable.create_plan_hei);
                iconThree.setImageDrawable(getResources().getDrawable(R.drawable.icon_watch));
                numOneView.setTextColor(getResources().getColor(R.color.color_c4c4c4));
                dayOneView.setTextColor(getResources().getColor(R.color.color_c4c4c4));
                numTwoView.setTextColor(getResources().getColor(R.color.color_60bcff));
                dayTwoView.setTextColor(getResources().getColor(R.color.color_60bcff));
                numThreeView.setTextColor(getResources().getColor(R.color.color_c4c4c4));
                dayThreeView.setTextColor(getResources().getColor(R.color.color_c4c4c4));
                break;
            case R.id.rely_three:
                // Selects the third card, so createPlan then sends minutes=120, and the first two
                // cards are set back to the grey style.
                selectedMinutes="120";
                if(oneBgLayout!=null&&oneBgLayout.getVisibility()==View.VISIBLE){
                    oneBgLayout.setVisibility(View.GONE);
                }
                if(twoBgLayout!=null&&twoBgLayout.getVisibility()==View.VISIBLE){
                    twoBgLayout.setVisibility(View.GONE);
                }
                if(threeBgLayout!=null&&threeBgLayout.getVisibility()==View.GONE){
                    threeBgLayout.setVisibility(View.VISIBLE);
                }
                oneLayout.setBackgroundResource(R.drawable.create_plan_hei);
                iconOne.setImageDrawable(getResources().getDrawable(R.drawable.icon_watch));
                twoLayout.setBackgroundResource(R.drawable.create_plan_hei);
                iconTwo.setImageDrawable(getResources().getDrawable(R.drawable.icon_watch));
                threeLayout.setBackgroundResource(R.drawable.create_plan_lan);
                iconThree.setImageDrawable(getResources().getDrawable(R.drawable.icon_watch_t));
                numOneView.setTextColor(getResources().getColor(R.color.color_c4c4c4));
                dayOneView.setTextColor(getResources().getColor(R.color.color_c4c4c4));
                numTwoView.setTextColor(getResources().getColor(R.color.color_c4c4c4));
                dayTwoView.setTextColor(getResources().getColor(R.color.color_c4c4c4));
                numThreeView.setTextColor(getResources().getColor(R.color.color_60bcff));
                dayThreeView.setTextColor(getResources().getColor(R.color.color_60bcff));
                break;
        }
    }

    /**
     * Sends user_id, course_id and the selected minutes as multipart form parts; for example,
     * tapping the middle card and then create sends minutes=60 for this course.
     */
    private void createPlan(){
        Map<String, RequestBody> params=new HashMap<String,RequestBody>();
        params.put("user_id", RequestBody.create(MultipartBody.FORM, userId));
        params.put("course_id", RequestBody.create(MultipartBody.FORM, courseid));
        params.put("minutes", RequestBody.create(MultipartBody.FORM, selectedMinutes));
        planService.postPlanCreate(params).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // The screen was left while the request ran: there is no screen to tell.
                if(context == null) {
                    return;
                }
                // An empty or null body counts as a server error, and the user sees a failure
                // toast instead of silence.
                if(response.body() == null || "".equals(response.body())) {
                    showToast("系统出错，创建失败");
                    return;
                }
                try {
                    JSONObject result = new JSONObject(response.body());
                    String success = result.has("success") ? result.getString("success") : "";
                    // A success reply with a result object opens the success dialog, and a success
                    // reply that lacks "result" shows nothing at all.
                    if("true".equals(success)) {
                        JSONObject resultObj=result.has("result")?result.getJSONObject("result"):null;
                        if(resultObj!=null){
                            String palnId=resultObj.has("plan_id")?resultObj.getString("plan_id"):"";
                            showCreateSuccessDialog();
                        }
                    } else {
                        // As in the preview, code 400 opens the login conflict dialog. Any other
                        // failure shows the server's "error" text, which is empty when that field
                        // is absent.
                        int errorCode = result.has("errorcode") ? result.getInt("errorcode") : 0;
                        if(errorCode == 400) {
                            showLoginConflictDialog(errorCode);
                        }else {
                            String error = result.has("error") ? result.getString("error") : "";
                            showToast(error);
                        }
                    }
                } catch (JSONException e) {
                    // Unlike the preview, a parse error here is both logged and reported to the
                    // user with a toast.
                    e.printStackTrace();
                    showToast("数据解析错误");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Reached for transport-level failures such as no connection or a timeout, and not
                // for HTTP error statuses, which arrive in onResponse.
                showToast("网络出错，请检查网络设置");
            }
        });
    }
    /**
     * 创建计划成功的弹窗
     */
    public void showCreateSuccessDialog() {
        // The content view is set on the window after show(). Touching outside does not close the
        // dialog, but any dismissal, including a back-key cancel, runs the listener below and ends
        // the activity.
        overDialog = new Dialog(context, R.style.homedialog_style);
        overDialog.show();
        Window window = overDialog.getWindow();
        window.setContentView(R.layout.over_create_plan_dialog);
        window.setGravity(Gravity.CENTER);
        overDialog.setCanceledOnTouchOutside(false);
        overDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {//退出此次Activity
                CreatePlanActivity.this.finish();
            }
        });
        // The button is looked up through the dialog's window because it lives in the dialog
        // layout, not in the activity's content view.
        View positiveBtn = window.findViewById(R.id.positiveBtn);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overDialog.dismiss();
                CreatePlanActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing context here is what makes the createPlan callback return early when its
        // response arrives after the activity is destroyed.
        context = null;
    }
}
