/*
 * Wraps a focusable PopupWindow holding a RecyclerView whose adapter shares the courses list with
 * this class. setCourses refills that list in place and notifies the adapter. setOnCourseSelected
 * wraps the caller's listener so that a pick first dismisses the popup. showAt opens the popup
 * below the anchor.
 */
package com.we.cjwords.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.we.cjwords.R;
import com.we.cjwords.common.adapter.CourseSelectListener;
import com.we.cjwords.common.bean.Course;

import java.util.ArrayList;
import java.util.List;

/**
 * A drop-down list of the user's courses under a view; picking one closes it and reports the row,
 * whose tag is the Course.
 */
public class CoursePopup {
    private final PopupWindow popupWindow;
    /**
     * Given to the adapter by reference, so it is only changed in place and never replaced.
     */
    private final List<Course> courses = new ArrayList<>();
    private final CourseSelectListener adapter;

    public CoursePopup(Activity activity) {
        View content = View.inflate(activity, R.layout.popup_course, null);
        RecyclerView list = (RecyclerView) content.findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new CourseSelectListener(activity, courses);
        list.setAdapter(adapter);
        // Sized to its content; the true makes it focusable, so it takes key events and the back
        // key closes it.
        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A transparent background drawable; together with setOutsideTouchable, a touch outside
        // closes the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
    }

    public void setCourses(List<Course> list) {
        courses.clear();
        // A null list empties the popup.
        if (list != null) {
            courses.addAll(list);
        }
        adapter.notifyDataSetChanged();
    }

    public void showAt(View anchor) {
        popupWindow.showAsDropDown(anchor);
    }

    public void setOnCourseSelected(final CourseSelectListener.OnCourseSelected listener) {
        adapter.setListener(new CourseSelectListener.OnCourseSelected() {
            @Override
            public void onItemClick(View view) {
                popupWindow.dismiss();
                // The caller's listener gets the clicked row view after the popup is gone; it must
                // not be null, as it is called without a check.
                listener.onItemClick(view);
            }
        });
        adapter.notifyDataSetChanged();
    }
}
