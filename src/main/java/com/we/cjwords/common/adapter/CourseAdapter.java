/*
 * Binds a list of Course objects to RecyclerView rows, each showing the course name, an optional
 * expiry line, a purchase-state label and a cover image loaded with Picasso. The constructor's
 * list is held by reference, and setCourses refills that same list before redrawing every row. A
 * listener set with setListener receives the tapped row view, tagged with its Course, and the
 * row's position.
 */
package com.we.cjwords.common.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.we.cjwords.R;
import com.we.cjwords.common.bean.Course;

import java.util.List;

public class CourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Held by reference, not copied: setCourses clears and refills this list object, so the
     * caller's list changes with it.
     */
    private List<Course> courses;
    private ItemClickListener listener;

    public CourseAdapter(Context context, List<Course> courses) {
        this.context = context;
        this.courses = courses;
    }
    /**
     * Must be set before rows bind, because the click handler is attached only during binding
     * while a listener is present.
     */
    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_layout_word_bank, parent, false);
        return new CourseViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ((CourseViewHolder) holder).nameText.setText(courses.get(position).getCoursename());
        // The expiry line is written only for a non-empty date; an empty date leaves whatever text
        // the view already holds.
        if (!courses.get(position).getExpiry_date().isEmpty()) {
            ((CourseViewHolder)holder).expiryText.setText("有效期至  " + courses.get(position).getExpiry_date());
        }
        // Bought values 1, 0 and 2 each set the label text, its colour and the circle's
        // visibility, and only 1 shows the circle. Any other value leaves these views as a
        // previous bind left them.
        if (courses.get(position).getBought() == 1) {
            ((CourseViewHolder) holder).numberText.setText("已购买");
            ((CourseViewHolder)holder).circleView.setVisibility(View.VISIBLE);
            ((CourseViewHolder)holder).numberText.setTextColor(context.getResources().getColor(R.color.color_4bacd9));
        } else if (courses.get(position).getBought() == 0) {
            ((CourseViewHolder) holder).numberText.setText("未购买");
            ((CourseViewHolder)holder).circleView.setVisibility(View.GONE);
            ((CourseViewHolder)holder).numberText.setTextColor(context.getResources().getColor(R.color.color_6c6c6c));
        } else if (courses.get(position).getBought() == 2) {
            ((CourseViewHolder) holder).numberText.setText("已过期");
            ((CourseViewHolder)holder).circleView.setVisibility(View.GONE);
            ((CourseViewHolder)holder).numberText.setTextColor(context.getResources().getColor(R.color.color_6c6c6c));
        }
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row view carries its Course in its tag, so the listener can read the
                    // item from the view it receives; position is the value captured at bind time.
                    holder.itemView.setTag(courses.get(position));
                    listener.onItemClick(holder.itemView, position);
                }
            });
        }
        // Load the course's cover image at every bind, so a recycled holder shows this course's cover
        if (!courses.get(position).getImage().isEmpty()) {
            // Scales to 150 by 150 and crops the centre, showing the word_bg_1 drawable until the
            // load finishes; an empty image string skips loading.
            Picasso.with(context).load(courses.get(position).getImage()).resize(150, 150).centerCrop()
                    .placeholder(context.getResources().getDrawable(R.drawable.word_bg_1)).into(((CourseViewHolder) holder).courseImage);
        }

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

    public void setCourses(List<Course> value) {
        // A null argument is ignored and the current rows stay.
        if (value != null) {
            courses.clear();
            courses.addAll(value);
            notifyDataSetChanged();
        }
    }

    public class CourseViewHolder extends RecyclerView.ViewHolder {
        private ImageView courseImage;
        private TextView nameText, numberText, expiryText;
        private View circleView;

        public CourseViewHolder(View itemView) {
            super(itemView);
            courseImage = (ImageView) itemView.findViewById(R.id.image);
            nameText = (TextView) itemView.findViewById(R.id.name);
            numberText = (TextView) itemView.findViewById(R.id.number);
            expiryText = (TextView) itemView.findViewById(R.id.expiry_date);
            circleView = itemView.findViewById(R.id.circle);
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
