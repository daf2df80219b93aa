/*
 * Lists courses in rows inflated from item_layout_word_pop, and a tap hands the tapped view,
 * tagged with its Course, to an OnCourseSelected callback. Each bind writes the course name, greys
 * it and shows the status view when study_status is 1, and hides the divider under the last row.
 * The click handler is attached during binding, so setListener has to be called before rows bind.
 */
package com.we.cjwords.common.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.we.cjwords.R;
import com.we.cjwords.common.bean.Course;

import java.util.List;

public class CourseSelectListener extends RecyclerView.Adapter<CourseSelectListener.WordPopViewHolder> {
    private List<Course> courses;
    private Context context;
    private OnCourseSelected listener;

    public CourseSelectListener(Context context, List<Course> courses) {
        this.context = context;
        this.courses = courses;
    }

    @Override
    public WordPopViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_layout_word_pop, viewGroup, false);
        return new WordPopViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WordPopViewHolder holder, final int position) {
        if (listener != null) {
            holder.mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The callback receives only the view, so the Course travels in its tag.
                    view.setTag(courses.get(position));
                    listener.onItemClick(view);
                }
            });
        }
        // Only the last row hides its divider: with 4 courses, position 3. Both branches set
        // visibility because a recycled holder keeps the state from its previous bind.
        if (position == getItemCount() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        holder.nameText.setText(courses.get(position).getCoursename());
        // study_status 1 gives the grey name with a visible status view; any other value restores
        // the black name and hides the status.
        if (courses.get(position).getStudy_status() == 1) {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.color_999999));
            holder.statusView.setVisibility(View.VISIBLE);
        } else {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.black_33));
            holder.statusView.setVisibility(View.GONE);
        }
    }

    public void setListener(OnCourseSelected listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return courses != null ? courses.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public interface OnCourseSelected {
        void onItemClick(View view);
    }

    public class WordPopViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView nameText, statusView;
        private View mainView, divider;

        public WordPopViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            nameText = (TextView) itemView.findViewById(R.id.name_text);
            statusView = (TextView) itemView.findViewById(R.id.status);
            mainView = itemView.findViewById(R.id.main);
            divider = itemView.findViewById(R.id.line);
        }
    }
}
