/*
 * Builds the end-of-evaluation summary, grades it, and uploads the grade to the server.
 * loadResults takes either one ResultSummary from the intent extra or up to four stage results
 * stored in preferences as '#'-separated strings, and turns them into list rows and an
 * averageScore. initView must run after it, because it uses that average to choose the icon,
 * background, message and grade letter (优, 良 or 差), then calls uploadResult, which posts the grade
 * together with plan_id and uploadTime. onDestroy clears the stored stage strings.
 */
package com.we.cjwords.recitewords;

import okhttp3.RequestBody;
import okhttp3.MultipartBody;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.we.cjwords.ApiClient;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.common.bean.ResultSummary;
import com.we.cjwords.util.Logger;
import com.we.cjwords.util.PreferenceHelper;
import com.we.cjwords.recitewords.studythird.ThirdStageActivityA;
import com.we.cjwords.recitewords.studythird.ThirdStageActivityB;
import com.we.cjwords.recitewords.studytwo.SecondStageActivitya;
import com.we.cjwords.recitewords.studytwo.SecondStageActivityb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 测评总结界面,显示各个学习阶段的测试结果
 */

public class EvaluationResultActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for a single ResultSummary; when it is present, the stored stage results
     * are not read.
     */
    public static String EXTRA_RESULT = "evalua";

    private Context context;

    //后台api
    private ApiClient.ApiService api;
    /**
     * 测评结果布局
     */
    private TextView resultBackground;
    /**
     * 结果图标
     */
    private TextView iconView;
    /**
     * 测评结果描述
     */
    private TextView messageView;
    /**
     * 测评结果列表
     */
    private List<ResultSummary> resultList = new ArrayList<>();

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private RelativeLayout createPlanButton;
    private ResultAdapter adapter;


    /**
     * In the extra path, scoreFirst and scoreSecond hold the success and total counts. In the
     * stored path, each of the four holds the sixth field of its stage string, and each stays
     * empty if that stage has nothing stored.
     */
    private String scoreFirst = "";
    private String scoreSecond = "";
    private String scoreThird = "";
    private String scoreFourth = "";

    /**
     * The grade thresholds in initView compare this against 0.95 and 0.70, so it is treated as a
     * fraction of 1.
     */
    private double averageScore=0.0;


    private String plan_id="";
    /**
     * The grade letter chosen in initView and sent as score_result.
     */
    private String result ="";

    private String uploadTime ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.evaluation_activity);

        context = this;
        api = new ApiClient().createService(); //初始化api
        // Uses the stored upload_result_time if there is one; otherwise it defaults to the current
        // time in whole seconds, as a string.
        uploadTime = PreferenceHelper.getString(context,"upload_result_time",""+((int)(System.currentTimeMillis()/1000)));

        // Must come before initView, which reads resultList and averageScore and then uploads the
        // grade.
        loadResults();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void loadResults() {
        ResultSummary summary = (ResultSummary) getIntent().getSerializableExtra(EXTRA_RESULT);
        plan_id = getIntent().getStringExtra("plan_id");
        if (summary != null) {
            resultList.add(summary);
            scoreFirst = summary.getSuccessNum();
            scoreSecond = summary.getTotalNum();
            // An empty or missing success count becomes 0, and an empty or missing total becomes
            // 1. For example, success 18 of total 20 gives 0.9, which grades as 良.
            if(scoreFirst==null||"".equals(scoreFirst))
            {
                scoreFirst="0";
            }
            if(scoreSecond==null||"".equals(scoreSecond))
            {
                scoreSecond="1";
            }
            averageScore = (Double.valueOf(scoreFirst)/Double.valueOf(scoreSecond));

        } else {
            // Each stored stage string is read as name#total#success#general#noEval#score, with
            // fields 0 to 5. A stage adds a row only when its string contains '#'.
            String scorFirst = PreferenceHelper.getString(context, SecondStageActivitya.evaluationResultKey, "");
            String scorSecond = PreferenceHelper.getString(context, SecondStageActivityb.evaluationResultKey, "");
            String scorThird = PreferenceHelper.getString(context, ThirdStageActivityA.evaluationResultKey, "");
            String scorFourth = PreferenceHelper.getString(context, ThirdStageActivityB.evaluationResultKey, "");

            Logger.log("stringBuilder.toStrings2a" + scorFirst);
            Logger.log("stringBuilder.toStrings2b" + scorSecond);
            Logger.log("stringBuilder.toStrings3a" + scorThird);
            Logger.log("stringBuilder.toStrings3b" + scorFourth);

            // The literal-first equals already handles null, so the later null check never changes
            // the outcome.
            if (!"".equals(scorFirst) && scorFirst != null && scorFirst.contains("#")) {
                String f[] = scorFirst.split("#");
                ResultSummary resultSummaryTwo = new ResultSummary();
                resultSummaryTwo.setResultName(f[0]);
                resultSummaryTwo.setTotalNum(f[1]);
                resultSummaryTwo.setSuccessNum(f[2]);
                resultSummaryTwo.setGeneralNum(f[3]);
                resultSummaryTwo.setNoEvaluNum(f[4]);
                scoreFirst = f[5];
                resultList.add(resultSummaryTwo);
            }
            if (!"".equals(scorSecond) && scorSecond != null && scorSecond.contains("#")) {
                String s[] = scorSecond.split("#");
                ResultSummary resultSummaryTwo = new ResultSummary();
                resultSummaryTwo.setResultName(s[0]);
                resultSummaryTwo.setTotalNum(s[1]);
                resultSummaryTwo.setSuccessNum(s[2]);
                resultSummaryTwo.setGeneralNum(s[3]);
                resultSummaryTwo.setNoEvaluNum(s[4]);
                scoreSecond = s[5];
                resultList.add(resultSummaryTwo);
            }
            if (!"".equals(scorThird) && scorThird != null && scorThird.contains("#")) {
                String t[] = scorThird.split("#");
                ResultSummary resultSummaryThr = new ResultSummary();
                resultSummaryThr.setResultName(t[0]);
                resultSummaryThr.setTotalNum(t[1]);
                resultSummaryThr.setSuccessNum(t[2]);
                resultSummaryThr.setGeneralNum(t[3]);
                resultSummaryThr.setNoEvaluNum(t[4]);
                // Only the ThirdStageActivityA result is marked type 1; bindItem hides the
                // no-evaluation column for such rows and relabels the other two counts.
                resultSummaryThr.setTpye(1);
                scoreThird = t[5];
                resultList.add(resultSummaryThr);
            }
            if (!"".equals(scorFourth) && scorFourth != null && scorFourth.contains("#")) {
                String fo[] = scorFourth.split("#");
                ResultSummary resultSummaryFou = new ResultSummary();
                resultSummaryFou.setResultName(fo[0]);
                resultSummaryFou.setTotalNum(fo[1]);
                resultSummaryFou.setSuccessNum(fo[2]);
                resultSummaryFou.setGeneralNum(fo[3]);
                resultSummaryFou.setNoEvaluNum(fo[4]);
                scoreFourth = fo[5];
                resultList.add(resultSummaryFou);
            }

            // Takes the mean of the stage scores over the rows added. Stages with no row leave
            // their score empty and add 0. For example, stored scores 0.9 and 1.0 from two stages
            // give 1.9 / 2 = 0.95, which grades as 优. With no rows, 0 / 0 is NaN, which fails both
            // threshold tests and falls through to 差.
            averageScore =((!"".equals(scoreFirst)?Double.valueOf(scoreFirst):(double)0)+
                    (!"".equals(scoreSecond)?Double.valueOf(scoreSecond):(double)0)+
                    (!"".equals(scoreThird)?Double.valueOf(scoreThird):(double)0)+
                    (!"".equals(scoreFourth)?Double.valueOf(scoreFourth):(double)0))/resultList.size();
        }


    }

    private void initView() {
        resultBackground = (TextView) findViewById(R.id.tv_result);
        iconView = (TextView) findViewById(R.id.tv_icon);
        messageView = (TextView) findViewById(R.id.tv_relustmesg);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        createPlanButton = (RelativeLayout) findViewById(R.id.create_planBtn);
        createPlanButton.setOnClickListener(this);
        // A one-column vertical grid, so each summary takes a full row.
        layoutManager = new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new ResultAdapter();
        recyclerView.setAdapter(adapter);
        // Passes the list that loadResults has already filled; setResults then triggers the first
        // bind.
        adapter.setResults(resultList);


            // 0.95 and above is 优, above 0.70 is 良, and anything else, including exactly 0.70, is
            // 差.
            if (averageScore>= 0.95) {
                iconView.setBackgroundDrawable(getResources().getDrawable(R.drawable.review_good_icon));
                resultBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.you_bg));
                messageView.setText("今日成绩很棒！");
                result="优";

            } else if (averageScore> 0.70) {
                iconView.setBackgroundDrawable(getResources().getDrawable(R.drawable.review_bad_icon2));
                resultBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.liang_bg));
                messageView.setText("评测结果不太理想！加油哦...");
                result="良";
            } else {
                iconView.setBackgroundDrawable(getResources().getDrawable(R.drawable.review_bad_icon2));
                resultBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.cha_bg));
                messageView.setText("评测结果不太理想！加油哦...");
                result="差";
            }
        // Called only after result has been set by one of the branches above, so the upload always
        // carries a grade letter.
        uploadResult();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_planBtn:
                // The create-plan button only closes this screen.
                finish();
                break;
        }
    }

    private class ResultAdapter extends RecyclerView.Adapter {
        /**
         * Null until setResults is called.
         */
        private List<ResultSummary> resultList;

        public ResultAdapter() {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with a null root drops any layout params set on the item layout's root
            // element.
            View view = View.inflate(context, R.layout.item_evaluationresult, null);
            return new ResultViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ResultViewHolder) {
                ((ResultViewHolder) holder).bindItem(position);
            }
        }

        @Override
        public int getItemCount() {
            return resultList.size();
        }

        private void setResults(List<ResultSummary> results) {
            resultList = results;
            notifyDataSetChanged();
        }

        private class ResultViewHolder extends RecyclerView.ViewHolder {
            TextView resultName;
            TextView totalNumView;
            TextView successNumView;
            TextView generalNumView;
            TextView noEvalNumView;
            TextView perfectView;
            TextView generalView;
            LinearLayout noEvalLayout;

            public ResultViewHolder(View itemView) {
                super(itemView);
                resultName = (TextView) itemView.findViewById(R.id.tv_result_name);
                totalNumView = (TextView) itemView.findViewById(R.id.tv_totalnum);
                successNumView = (TextView) itemView.findViewById(R.id.tv_successnum);
                generalNumView = (TextView) itemView.findViewById(R.id.tv_generalnum);
                noEvalNumView = (TextView) itemView.findViewById(R.id.tv_noevlanum);
                perfectView = (TextView) itemView.findViewById(R.id.tv_perfect);
                generalView = (TextView) itemView.findViewById(R.id.tv_general);
                noEvalLayout = (LinearLayout) itemView.findViewById(R.id.ll_noevla);
            }

            private void bindItem(int position) {
                // Guards against binding when the list is empty.
                if(resultList.size()>0)
                {
                    ResultSummary summary = resultList.get(position);
                    if (summary.getTpye() == 1) {
                        noEvalLayout.setVisibility(View.INVISIBLE);
                        resultName.setText(summary.getResultName());
                        totalNumView.setText(summary.getTotalNum());
                        successNumView.setText(summary.getSuccessNum());
                        generalNumView.setText(summary.getGeneralNum());
                        perfectView.setText("正确读音");
                        generalView.setText("未识别");
                    } else {
                        resultName.setText(summary.getResultName());
                        totalNumView.setText(summary.getTotalNum());
                        successNumView.setText(summary.getSuccessNum());
                        generalNumView.setText(summary.getGeneralNum());
                        noEvalNumView.setText(summary.getNoEvaluNum());
                    }
                }

            }


        }
    }

    /**
     * Sends a multipart form with the service name, plan_id, date (uploadTime) and score_result
     * (the grade letter), then reports the outcome with a toast.
     */
    private void uploadResult()
    {

        Map<String, RequestBody> widgetParams = new HashMap<String, RequestBody>();
        widgetParams.put("service", RequestBody.create(MultipartBody.FORM,"main.createStudyEvaluate"));
        widgetParams.put("plan_id",RequestBody.create(MultipartBody.FORM,plan_id));
        widgetParams.put("date",RequestBody.create(MultipartBody.FORM,uploadTime));
        widgetParams.put("score_result",RequestBody.create(MultipartBody.FORM,result));
        Call<String> uploadCall = api.postServiceData(widgetParams);
        uploadCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, final Response<String> response) {
                // An errorcode of 400 opens the login-conflict dialog even if success is also set;
                // otherwise only a success value reading "true" counts as uploaded. A body with no
                // success field therefore shows the failure toast.
                if(response.body()!=null){
                    try {
                        JSONObject jsonObject = new JSONObject(response.body());
                        String success = "";
                        if(jsonObject.has("success"))
                            success=jsonObject.getString("success");
                        int errorcode = 0;
                        if(jsonObject.has("errorcode")){
                            errorcode = jsonObject.getInt("errorcode");
                        }

                        if (errorcode==400){
                            showLoginConflictDialog(errorcode);

                        } else if("true".equals(success)){
                            showToast("上传成功");

                        }else{

                            showToast("上传失败");

                        }

                    } catch (JSONException e1) {
                        // A body that is not valid JSON is only logged, so no toast is shown.
                        e1.printStackTrace();
                    }
                }else{
                    showToast("上传失败");

                }
            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Network errors show the same failure toast as an unsuccessful response.
                showToast("上传失败");

            }
        });

    }
    /**
     * Clears the four stored stage results so the next opening without an extra starts with no
     * rows; a screen recreated for a configuration change (e.g. rotation) keeps them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isChangingConfigurations()) {
            PreferenceHelper.setString(context, SecondStageActivitya.evaluationResultKey,"");
            PreferenceHelper.setString(context, SecondStageActivityb.evaluationResultKey,"");
            PreferenceHelper.setString(context, ThirdStageActivityA.evaluationResultKey,"");
            PreferenceHelper.setString(context, ThirdStageActivityB.evaluationResultKey,"");
        }
        context = null;

    }
}
