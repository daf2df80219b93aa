/*
 * Fetches a user's weekly study statistics and shows them as a line chart of scores, a column
 * chart of counts and a pie chart of time spent in six study modes, plus six text labels with
 * formatted durations. On each resume, loadStudyStatus enqueues a Retrofit request and the
 * callback sends a Message to the handler. The handler rebuilds all three charts with zero values,
 * sets target values and starts the data animation. A successful reply supplies the targets from
 * result.studyStatus and result.time; a failed call or any reply whose success is not "true" gets
 * random targets instead. Each setup method replaces its chart data field, so setup must run
 * before targets are set on that field.
 */
package com.we.cjwords.learningsituation;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.we.cjwords.ApiClient;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.common.bean.ApiResponse;
import com.we.cjwords.util.CommonUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PieChartView;

/**
 * The chart data fields and the two label holders, weekdayLabels and percentLabels, are shared
 * between the setup methods and the handler, and all of them are touched only on the main thread.
 */
public class LearnLingSituationActivity extends BaseActivity {
    private Context context;
    /**
     * Sent as the userid parameter on every study-status request.
     */
    private String userid = "2";

    private LineChartView lineChartView;
    private ColumnChartView columnChartView;
    private PieChartView pieChartView;

    private TextView tvStepThreeReturn;//一步三回头记忆
    private TextView tvSmallLoopA;	  //小循环A
    private TextView tvSmallLoopB;    //小循环B
    private TextView tvFastReview;    //快速复习
    private TextView tvSlowReview;    //慢速复习
    private TextView tvTest;          //测试

    private ApiClient.ApiService apiService;

    private LineChartData lineChartData;
    private ColumnChartData columnChartData;
    private PieChartData pieChartData;


    /**
     * lineCount sets how many lines are drawn; dayCount sets the number of points, columns and
     * x-axis labels and the viewport's right edge, so weekdayLabels must hold at least dayCount
     * entries.
     */
    private int lineCount = 1;
    private int sampleCount = 4;
    private int dayCount = 7;

    //初始化一个星期的标签
    private String[] weekdayLabels = {"Mon", "Tue", "Wen", "Thu", "Fri", "Sat", "Sun"};

    /**
     * Pie slice labels, read by index in setupPieChart, so it must hold at least as many entries
     * as sliceColors. It starts with six mode names and is replaced by six percentage strings
     * after a successful load.
     */
    private ArrayList<String> percentLabels = new ArrayList<>();

    //饼状图颜色处理
    private int colorPurple = Color.parseColor("#AA66CC");
    private int colorBlue = Color.parseColor("#33B5E5");
    private int colorRed = Color.parseColor("#ff0000");
    private int colorGreen = Color.parseColor("#99CC00");
    private int colorOrange = Color.parseColor("#FFBB33");
    private int colorPink = Color.parseColor("#ff6666");

    /**
     * The length of this array (six) sets the slice count, matching the six study-mode times and
     * the six entries of percentLabels.
     */
    private int[] sliceColors = {colorPurple,colorBlue,colorRed,colorGreen,colorOrange,colorPink};

    /**
     * Values of Message.what, telling the handler which way to fill the charts.
     */
    private final int SUCCESS = 0;
    private final int ERROR = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.learning_situ_activity);
        context = this;
        // Filled before any handler message can arrive, because setupPieChart reads six labels
        // from this list.
        percentLabels.add("s1");
        percentLabels.add("s2a");
        percentLabels.add("s2b");
        percentLabels.add("s3a");
        percentLabels.add("s3b");
        percentLabels.add("测试");

        initView();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        lineChartView = (LineChartView) findViewById(R.id.line_chart);
        // With automatic calculation off, the fixed range set in setupViewport stays in place
        // instead of being recomputed from the data.
        lineChartView.setViewportCalculationEnabled(false);

        columnChartView = (ColumnChartView) findViewById(R.id.column_chart);
        lineChartView.setValueSelectionEnabled(false);

        pieChartView = (PieChartView) findViewById(R.id.pie_chart);
        pieChartView.setValueSelectionEnabled(false);

        tvStepThreeReturn = (TextView) findViewById(R.id.tv_s1);
        tvSmallLoopA = (TextView) findViewById(R.id.tv_s2a);
        tvSmallLoopB = (TextView) findViewById(R.id.tv_s2b);
        tvFastReview = (TextView) findViewById(R.id.tv_s3a);
        tvSlowReview = (TextView) findViewById(R.id.tv_s3b);
        tvTest = (TextView) findViewById(R.id.tv_test);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Running here rather than in onCreate refetches the statistics each time the screen
        // returns to the foreground.
        loadStudyStatus();
    }

    /**
     * 获取学习状态的方法
     */
    private void loadStudyStatus() {
        // Exactly one of the two callbacks fills in and sends this Message, so it reaches the
        // handler once per request.
        final Message msg = handler.obtainMessage();
        final Map<String, String> params = new HashMap<>();
        params.put("userid", userid);
        params.put("request", "study_status");
        apiService = new ApiClient().createService();
        // enqueue is already asynchronous, so the thread only issues the call; the results reach
        // the UI through the Message rather than through direct view updates.
        new Thread(new Runnable() {
            @Override
            public void run() {

                Call<ApiResponse> call = apiService.getStudyHistory(params);
                call.enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        // Only the exact string "true" counts as success. Any other value,
                        // including null or no body at all (an HTTP error), shows the ERROR charts.
                        if (response.body() != null && "true".equals(response.body().success)) {
                            msg.what = SUCCESS;
                            msg.obj = response.body();
                        } else {
                            msg.what = ERROR;
                        }
                        msg.sendToTarget();

                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        msg.what = ERROR;
                        msg.sendToTarget();
                    }
                });
            }
        }).start();
    }

    /**
     * Created during field initialisation on the main thread, so handleMessage runs there and may
     * touch the views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The viewport is reset before the data on every message, whatever the outcome.
            setupViewport();
            switch (msg.what) {
                case SUCCESS:
                    ApiResponse response = (ApiResponse) msg.obj;
                    if (response.result != null && !"".equals(response.result)) {
                        // Server dates replace the weekday labels before the charts are built, so
                        // the axes show them; slots past the list's size keep their earlier
                        // labels.
                        for (int i = 0; i < response.result.studyStatus.size(); i++) {
                            weekdayLabels[i] = response.result.studyStatus.get(i).date;
                        }
                        //初始化数据源
                        setupLineChart();
                        setupColumnChart();
                        setupPieChart();

                        for (Line line : lineChartData.getLines()) {
                            for (int i = 0; i < line.getValues().size(); i++) {
                                PointValue value = line.getValues().get(i);
                                // Point i takes the score of studyStatus entry i, so the list
                                // needs at least dayCount entries.
                                value.setTarget(value.getX(), response.result.studyStatus.get(i).score);
                            }
                        }

                        for (int i = 0; i < columnChartData.getColumns().size(); i++) {
                            for (SubcolumnValue value : columnChartData.getColumns().get(i).getValues()) {
                                // Column i takes its height from entry i's count, converted with
                                // Integer.valueOf.
                                value.setTarget(Integer.valueOf(response.result.studyStatus.get(i).count));
                            }
                        }


                        int s1 = response.result.time.s1;
                        int s2a = response.result.time.s2a;
                        int s2b = response.result.time.s2b;
                        int s3a = response.result.time.s3a;
                        int s3b = response.result.time.s3b;
                        int test = response.result.time.test;

                        // The null checks leave a label blank if its view is absent from the
                        // layout.
                        if (tvStepThreeReturn != null) {
                            tvStepThreeReturn.setText("一步三回头：" + CommonUtils.formatDuration(s1) + "；");
                        }
                        if (tvSmallLoopA != null) {
                            tvSmallLoopA.setText("小循环A：" + CommonUtils.formatDuration(s2a) + "；");
                        }
                        if (tvSmallLoopB != null) {
                            tvSmallLoopB.setText("小循环B；" + CommonUtils.formatDuration(s2b) + "；");
                        }
                        if (tvFastReview != null) {
                            tvFastReview.setText("快速复习：" + CommonUtils.formatDuration(s3a) + "；");
                        }
                        if (tvSlowReview != null) {
                            tvSlowReview.setText("慢速复习：" + CommonUtils.formatDuration(s3b) + "；");
                        }
                        if (tvTest != null) {
                            tvTest.setText("测试：" + CommonUtils.formatDuration(test) + "；");
                        }
                        List<Integer> times = new ArrayList<>();
                        // Cleared and refilled in slice order, so index i of times, percentLabels
                        // and the pie slices all refer to the same study mode.
                        percentLabels.clear();
                        times.add(s1);
                        times.add(s2a);
                        times.add(s2b);
                        times.add(s3a);
                        times.add(s3b);
                        times.add(test);

                        // Each share is time divided by this sum. With times 60, 60, 30, 30, 60
                        // and 60 the sum is 300, and the first becomes 20%. If all six are zero,
                        // float 0/0 gives NaN rather than throwing.
                        float sumTime = s1 + s2a + s2b + s3a + s3b + test;

                        // Up to two decimals with no trailing zeros: one third gives "33.33%", one
                        // half gives "50%".
                        DecimalFormat fnum = new DecimalFormat("#.##");
                        for (int i = 0; i < times.size(); i++) {
                            float t = (float) times.get(i);
                            float percent = (t / sumTime) * 100;
                            percentLabels.add(fnum.format(percent) + "%");
                        }

                        for (int i = 0; i < pieChartData.getValues().size(); i++) {
                            SliceValue value = pieChartData.getValues().get(i);
                            value.setLabel(percentLabels.get(i));
                            // Targets are the raw times; the pie sizes each slice by its share of
                            // their total, so they need not be percentages.
                            value.setTarget(times.get(i).floatValue());
                        }
                        //刷新
                        lineChartView.startDataAnimation();
                        columnChartView.startDataAnimation();
                        pieChartView.startDataAnimation();
                    }
                    break;
                // Placeholder data: random line scores and column heights from 0 to 100, and pie
                // slices from 15 to 45.
                case ERROR:
                    setupLineChart();
                    setupColumnChart();
                    setupPieChart();

                    for (Line line : lineChartData.getLines()) {
                        for (int i = 0; i < line.getValues().size(); i++) {
                            PointValue value = line.getValues().get(i);
                            float score = (float) Math.random();
                            value.setTarget(value.getX(), score * 100);
                        }
                    }

                    for (Column column : columnChartData.getColumns()) {
                        for (SubcolumnValue value : column.getValues()) {
                            float score = (float) Math.random();
                            value.setTarget(score * 100);
                        }
                    }

                    for (int i = 0; i < pieChartData.getValues().size(); i++) {
                        SliceValue value = pieChartData.getValues().get(i);
                        // Math.random() lies in [0,1), so each slice target falls in [15,45),
                        // which keeps every slice visible.
                        float score = (float) Math.random() * 30 + 15;
                        value.setTarget(score);
                    }
                    lineChartView.startDataAnimation();
                    columnChartView.startDataAnimation();
                    pieChartView.startDataAnimation();
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Builds lineCount lines of dayCount points, all at y = 0, with x-axis labels taken from
     * weekdayLabels, and installs them as a fresh lineChartData.
     */
    private void setupLineChart() {
        /**
         * 创建多条线段
         */
        List<Line> lines = new ArrayList<>();
        for (int i = 0; i < lineCount; ++i) {

            List<PointValue> values = new ArrayList<>();
            for (int j = 0; j < dayCount; ++j) {
                // The x value equals the day index, matching axis value i and the viewport's range
                // from 0 to dayCount - 1.
                values.add(new PointValue(j, 0));
            }

            Line line = new Line(values);
            line.setColor(getResources().getColor(R.color.color_4c78d8));
            line.setShape(ValueShape.CIRCLE);
            line.setCubic(false);
            line.setFilled(false);
            line.setHasLabels(false);
            line.setHasLabelsOnlyForSelected(false);
            line.setHasLines(true);
            line.setHasPoints(true);
            line.setPointColor(getResources().getColor(R.color.color_4c78d8));
            lines.add(line);
        }
        lineChartData = new LineChartData(lines);

        // 设置X/Y轴
        Axis axisX = new Axis().setHasLines(false).setInside(false);
        Axis axisY = new Axis().setHasLines(true);
        List<AxisValue> axisValuesX = new ArrayList<>();
        for (int i = 0; i < dayCount; i++) {
            AxisValue axisValue = new AxisValue(i).setLabel(weekdayLabels[i]);
            axisValuesX.add(axisValue);
        }
        axisX.setValues(axisValuesX);
        lineChartData.setAxisXBottom(axisX);

        lineChartData.setAxisYLeft(axisY);

        lineChartView.setLineChartData(lineChartData);
    }


    /**
     * 柱状图表的处理
     */
    private void setupColumnChart() {
        /**
         * 创建柱形图
         * 显示数量
         * 第一步；先创建每一个柱子的标识
         */
        List<Column> columns = new ArrayList<>();
        for (int i = 0; i < dayCount; ++i) {
            List<SubcolumnValue> values = new ArrayList<>();
            for (int j = 0; j < 1; ++j) {
                int color = getResources().getColor(R.color.color_2de66a);
                values.add(new SubcolumnValue(0, color));
            }
            Column column = new Column(values);
            column.setHasLabels(false);
            column.setHasLabelsOnlyForSelected(false);

            columns.add(column);
        }
        columnChartData = new ColumnChartData(columns);

        //设置轴
        Axis axisX = new Axis();
        Axis axisY = new Axis().setHasLines(true);

        List<AxisValue> axisValuesX = new ArrayList<>();
        for (int i = 0; i < dayCount; i++) {
            AxisValue axisValue = new AxisValue(i).setLabel(weekdayLabels[i]);
            axisValuesX.add(axisValue);
        }
        axisX.setValues(axisValuesX);

        columnChartData.setAxisXBottom(axisX);
        columnChartData.setAxisYLeft(axisY);

        columnChartView.setColumnChartData(columnChartData);
    }

    /**
     * 饼状图显示细节处理
     */
    private void setupPieChart() {
        /**
         * 创建饼状图，设置饼状图的细节
         */
        List<SliceValue> values = new ArrayList<>();
        for (int i = 0; i < sliceColors.length; i++) {
            SliceValue slice = new SliceValue(0, sliceColors[i]);
            slice.setLabel(percentLabels.get(i));

            values.add(slice);
        }
        pieChartData = new PieChartData(values);

        pieChartData.setHasLabels(false);//没有最中心的label

        pieChartData.setHasLabelsOnlyForSelected(true);//设置数据label

        pieChartData.setHasLabelsOutside(false);//label是否在线上还是嵌套在饼的里面

        pieChartData.setHasCenterCircle(false);//label是在中间显示还是在合适部位显示

        // Turns selection on each time the pie is rebuilt, replacing the off setting from
        // initView, since labels appear only for a selected slice.
        pieChartView.setValueSelectionEnabled(true);
        pieChartView.setPieChartData(pieChartData);
    }


    /**
     * 设置viewport展示范围
     */
    private void setupViewport() {
        // Access the Viewport
        final Viewport v = new Viewport(lineChartView.getMaximumViewport());
        // The top of 100 matches the 0–100 score range used by the placeholder data; scores above
        // 100 would fall outside the visible area.
        v.top = 100;
        v.bottom = 0;
        v.left = 0;
        v.right = dayCount - 1;
        lineChartView.setMaximumViewport(v);
        lineChartView.setCurrentViewport(v);
        lineChartView.setZoomEnabled(false);
        columnChartView.setZoomEnabled(false);

        // A ratio of 1.0 draws the pie at the full size the view allows.
        pieChartView.setCircleFillRatio(1.0f);//圆的大小
    }

    /**
     * Rebuilds every chart and animates all values to zero, so the next resume starts from an
     * empty chart before the fresh data animates in.
     */
    @Override
    public void onPause() {
        super.onPause();

        setupLineChart();
        setupColumnChart();
        setupPieChart();

        // 重置为0
        for (Line line : lineChartData.getLines()) {
            for (PointValue value : line.getValues()) {
                value.setTarget(value.getX(), 0);
            }
        }

        for (Column column : columnChartData.getColumns()) {
            for (SubcolumnValue value : column.getValues()) {
                value.setTarget(0);
            }
        }

        for (SliceValue value : pieChartData.getValues()) {
            value.setTarget(0);

        }

        lineChartView.startDataAnimation();
        columnChartView.startDataAnimation();
        pieChartView.startDataAnimation();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
