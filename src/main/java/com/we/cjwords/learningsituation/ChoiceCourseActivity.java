/*
 * Shows the user's bought courses in a three-column grid and lets them pick one to build a study
 * plan. loadCourses clears the shared courses list, requests courses with status "bought", parses
 * the JSON reply into Course objects and refreshes the grid. Along the way it switches between the
 * loading panel and a reload panel. CourseAdapter and CourseViewHolder read that same list by
 * position and colour each cell by its study status. A tapped course opens CreatePlanActivity only
 * when its status is 0 or 2; otherwise a toast is shown. The header button ends the screen with
 * result code 99, and the reload link or a returning request code 99 runs loadCourses again.
 */
package com.we.cjwords.learningsituation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.we.cjwords.ApiClient;
import com.we.cjwords.R;
import com.we.cjwords.ApiClient.ApiService;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.common.bean.Course;
import com.we.cjwords.common.recyclerview.ItemClickHelper;
import com.we.cjwords.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceCourseActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private RecyclerView courseList;
    private GridLayoutManager layoutManager;
    private CourseAdapter adapter;
    /**
     * Backing list shared by the adapter, the view holder and the click handler; only loadCourses
     * fills or clears it, so its size is always the grid's item count.
     */
    private List<Course> courses = new ArrayList<>();
    private TextView rightTextView;
    private ApiService courseService;
    /**
     * The four selection fields hold the last tapped course. They start as empty strings and -1,
     * so a tap while no courses are loaded falls to the toast branch unless an earlier tap already
     * set them.
     */
    private String courseid = "";
    private String coursename = "";
    private String courseImage = "";
    private int studyStatus = -1;
    private LinearLayout loadingLayout;
    private RelativeLayout reloadLayout;
    /**
     * Kept so that showToast can cancel the previous toast before showing the next one.
     */
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choice_course_activity);

        // Must be set before initView, which hands context to the layout manager, the click helper
        // and, later, the adapter's inflater.
        context = this;
        initView();
        loadCourses();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initView() {
        findViewById(R.id.relyout_return).setOnClickListener(this);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
        reloadLayout = (RelativeLayout) findViewById(R.id.relyout_reloaddata);
        findViewById(R.id.tv_reloaddata).setOnClickListener(this);
        rightTextView = (TextView) findViewById(R.id.right_textview);
        // This header button's click is handled in onClick, where it ends the screen with result
        // 99.
        rightTextView.setText("购买新课程");
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setOnClickListener(this);

        courseList = (RecyclerView) findViewById(R.id.recyclerView);
        // Three cells per row; the items are laid out row by row, so position 4 sits in row two,
        // column two.
        layoutManager = new GridLayoutManager(context, 3);
        courseList.setLayoutManager(layoutManager);
        adapter = new CourseAdapter();
        courseList.setAdapter(adapter);
        courseList.addOnItemTouchListener(new ItemClickHelper(context, new ItemClickHelper.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(context, CreatePlanActivity.class);
                // Reads the tapped course only when the list has items, since position indexes
                // straight into courses.
                if (courses.size()>0) {
                    courseid = courses.get(position).getCourse_id();
                    coursename = courses.get(position).getCoursename();
                    courseImage = courses.get(position).getImage();
                    studyStatus = courses.get(position).getStudy_status();
                }
                intent.putExtra("courseid", courseid);
                intent.putExtra("course_name", coursename);
                intent.putExtra("course_image", courseImage);
                // A plan can only be created for a course that is not started (0) or already finished (2)
                if (studyStatus==0||studyStatus==2) {
                    startActivity(intent);
                    // The chooser is closed after the plan screen starts, so going back from that
                    // screen does not return here.
                    finish();
                } else {
                    showToast("已在学习中...");
                }
            }
        }));
    }

    private void loadCourses() {
        loadingLayout.setVisibility(View.VISIBLE);
        reloadLayout.setVisibility(View.GONE);
        // A new service is built for each load, including reloads.
        courseService = new ApiClient().createService();
        // The list is emptied before the request so that a reload replaces the courses instead of
        // appending to them; the grid is told at once, so it never shows courses that are gone.
        courses.clear();
        adapter.notifyDataSetChanged();
        // The request runs in the background; on Android, Retrofit delivers both callbacks on the
        // main thread, so they update views directly.
        courseService.getCoursesByStatus("bought").enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                loadingLayout.setVisibility(View.GONE);
                // An empty or null body counts as a failed load: the reload panel is shown and the
                // list stays empty.
                if (response.body() == null || "".equals(response.body())) {
                    reloadLayout.setVisibility(View.VISIBLE);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(response.body());
                    // The flag is compared as the string "true"; a missing key becomes "" and goes
                    // to the error branch.
                    String success = jsonObject.has("success") ? jsonObject.getString("success") : "";
                    if ("true".equals(success)) {
                        reloadLayout.setVisibility(View.GONE);
                        JSONArray jsonArray = jsonObject.has("result") ? jsonObject.getJSONArray("result") : null;
                        // A successful reply with no courses or no "result" key leaves the list
                        // (and the grid, already told of the clear) empty.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            JSONObject courseJson;
                            Course course;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                courseJson = (JSONObject) jsonArray.get(i);
                                course = new Course();
                                // Each missing field gets a default, "" for text and -1 for
                                // study_status. For example, {"course_id":"7"} gives a course with
                                // an empty name and status -1, which bind draws as learned and a
                                // tap rejects with the toast.
                                course.setCourse_id(courseJson.has("course_id") ? courseJson.getString("course_id") : "");
                                course.setImage(courseJson.has("image") ? courseJson.getString("image") : "");
                                course.setCoursename(courseJson.has("coursename") ? courseJson.getString("coursename") : "");
                                course.setPrice(courseJson.has("price") ? courseJson.getString("price") : "");
                                course.setStudy_status(courseJson.has("study_status") ? courseJson.getInt("study_status") : -1);
                                courses.add(course);
                            }
                            // The grid is notified once, after the whole reply has been added, not
                            // per course.
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        // A missing errorcode reads as 0. Only 400 opens the login-conflict
                        // dialog; every other code, 0 included, shows the reload panel.
                        int errorcode = jsonObject.has("errorcode") ? jsonObject.getInt("errorcode") : 0;
                        if (errorcode == 400) {
                            showLoginConflictDialog(errorcode);
                        } else {
                            reloadLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    // On a parse error the loading panel is already hidden and the reload panel is
                    // not shown, so only the toast tells the user.
                    e.printStackTrace();
                    showToast("数据解析错误");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A network failure swaps the loading panel for the reload panel, whose link calls
                // loadCourses again.
                loadingLayout.setVisibility(View.GONE);
                reloadLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relyout_return:
                finish();
                break;
            case R.id.tv_reloaddata:
                loadCourses();
                break;
            case R.id.right_textview:
                // Result code 99 is what the header button hands back to the caller when it closes
                // this screen.
                setResult(99);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 99 reloads the list, so courses bought on the opened screen appear when
            // it returns.
            case 99:
                loadCourses();
                break;
            default:
                break;
        }
    }

    /**
     * Inner, non-static class: bind reads the activity's courses list, context and resources.
     */
    class CourseViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageCourse;
        private ImageView pointIcon;
        private TextView nameText;
        private TextView messageText;

        public CourseViewHolder(View itemView) {
            super(itemView);
            imageCourse = (ImageView) itemView.findViewById(R.id.image_course);
            pointIcon = (ImageView) itemView.findViewById(R.id.iv_point);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            messageText = (TextView) itemView.findViewById(R.id.tv_message);
        }

        public void bind(int position) {
            // Position comes from the adapter and indexes the same list that getItemCount counts.
            Course course = courses.get(position);
            ImageLoader.getInstance().loadImage(context, course.getImage(), imageCourse);
            nameText.setText(course.getCoursename());
            // Status 0 is grey "未学习", 1 is blue "学习中...", and any other value, 2 or the default
            // -1, is grey "已学习".
            if (course.getStudy_status()==0) {
                nameText.setTextColor(getResources().getColor(R.color.color_999999));
                messageText.setText("未学习");
                messageText.setTextColor(getResources().getColor(R.color.color_999999));
                pointIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_circle_b6b6b6));
            } else if (course.getStudy_status()==1) {
                nameText.setTextColor(getResources().getColor(R.color.color_48b6e7));
                messageText.setText("学习中...");
                messageText.setTextColor(getResources().getColor(R.color.color_48b6e7));
                pointIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_circle_card));
            } else {
                nameText.setTextColor(getResources().getColor(R.color.color_999999));
                messageText.setText("已学习");
                messageText.setTextColor(getResources().getColor(R.color.color_999999));
                pointIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_circle_b6b6b6));
            }

        }
    }

    private class CourseAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with no parent, so the item layout's root layout parameters are not applied
            // against the grid.
            View itemView = View.inflate(context, R.layout.item_choice_course, null);
            return new CourseViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((CourseViewHolder) holder).bind(position);
        }

        @Override
        public int getItemCount() {
            // Read straight from courses, which is why clearing the list and notifying at once
            // empties the grid.
            return courses.size();
        }
    }

    @Override
    public void showToast(final String msg) {
        // Posted to the UI thread so showToast can be called from any thread. Cancelling the old
        // toast first means quick repeated messages replace one another instead of queueing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the self-reference taken in onCreate once the activity is destroyed.
        context = null;
    }
}
