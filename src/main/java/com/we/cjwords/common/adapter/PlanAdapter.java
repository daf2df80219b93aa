/*
 * Shows study plans as swipeable rows in a RecyclerView and passes taps on each row's stop,
 * delete, content and study controls to a PlanActionListener. bindPlan fills a PlanViewHolder from
 * the Plan2 at the bound position. It tags the tapped view with the plan id or course id, and
 * picks the status label, its colour and the button visibility from the plan status. The holder
 * implements SwipeItemView, so swipe handling can ask how far a row opens to reveal its action
 * area and can restore the buttons afterwards. Both setActionListener and setSelectionListener
 * must be called before rows are tapped, because the click handlers use them without a null check.
 */
package com.we.cjwords.common.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.we.cjwords.R;
import com.we.cjwords.common.PlanStatusAction;
import com.we.cjwords.common.bean.Plan2;
import com.we.cjwords.common.recyclerview.ItemTouchHelperAttacher;
import com.we.cjwords.common.recyclerview.SwipeItemView;

import java.util.List;

public class PlanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * This is the same list object the constructor receives. setPlans clears and refills it in
     * place, so the caller's list changes too.
     */
    private List<Plan2> plans;
    private Context context;
    private PlanActionListener listener;
    private ItemTouchHelperAttacher selectionListener;

    public PlanAdapter(Context context,List<Plan2> plan2s){
        this.context = context;
        this.plans =plan2s;
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one row layout, so every position uses type 0.
        return 0;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onBindViewHolder(RecyclerView.ViewHolder holder,int position) {
        // The cast holds because onCreateViewHolder only ever builds a PlanViewHolder.
        bindPlan((PlanViewHolder) holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        return createPlanHolder(parent,viewType);
    }

    public PlanViewHolder createPlanHolder(ViewGroup parent,int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_layout_priew_plan,parent,false);
        return new PlanViewHolder(view);
    }

    public void setSelectionListener(ItemTouchHelperAttacher selectionListener){
        this.selectionListener = selectionListener;
    }

    /**
     * All four click listeners are registered again on every bind. Each one captures position, so
     * a click reads the plan at the position the row was last bound to.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void bindPlan(final PlanViewHolder holder,final int position){
        holder.stopButton.setClickable(true);
        holder.stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stop button is hidden as soon as it is tapped; a later bind draws it again
                // from the plan status.
                holder.stopButton.setVisibility(View.GONE);

                // The tag carries the plan id as a String, so the listener can read it from the
                // view alone.
                v.setTag(plans.get(position).getPlanid().toString());
                listener.onStop(v,position);
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection listener is called directly here, so setSelectionListener must
                // have been called before a delete tap. The notifySelected method below is the
                // null-checked path.
                selectionListener.notifySelected();
                // The tag goes on the whole row layout, and that layout, not the tapped button, is
                // what onDelete receives.
                holder.layoutView.setTag(plans.get(position).getPlanid().toString());
                listener.onDelete(holder.layoutView,position);
            }
        });
        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap counts only when the content view has no horizontal offset, so a row
                // shifted sideways ignores taps.
                if (v.getTranslationX()==0)
                {
                    v.setTag(plans.get(position).getPlanid().toString());
                    listener.onContentClick(v,position);
                }
            }
        });
        holder.studyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other actions, study tags the view with the course id rather than the
                // plan id.
                v.setTag(plans.get(position).getCourseid().toString());
                listener.onStudy(v,position);
            }
        });
        // A null status, or one that matches none of the three values, leaves the status text and
        // buttons as the recycled holder last had them.
        if (plans.get(position).getPlanstatus()!=null) {
            // Completed and Stop both hide the study and stop buttons; only Studying shows them.
            if (plans.get(position).getPlanstatus().equals(PlanStatusAction.Completed.getValue())) {
                holder.statusText.setText("已学习");
                holder.statusText.setTextColor(context.getResources().getColor(R.color.color_bebebe));
                holder.studyButton.setVisibility(View.GONE);
                holder.stopButton.setVisibility(View.GONE);
            } else if (plans.get(position).getPlanstatus().equals(PlanStatusAction.Studying.getValue())) {
                holder.statusText.setText("学习中");
                holder.statusText.setTextColor(context.getResources().getColor(R.color.color_48b6e7));
                holder.studyButton.setVisibility(View.VISIBLE);
                holder.stopButton.setVisibility(View.VISIBLE);
            } else if (plans.get(position).getPlanstatus().equals(PlanStatusAction.Stop.getValue())) {
                holder.statusText.setText("暂停中");
                holder.statusText.setTextColor(context.getResources().getColor(R.color.color_48b6e7));
                holder.studyButton.setVisibility(View.GONE);
                holder.stopButton.setVisibility(View.GONE);
            }
        }
        holder.titleText.setText(plans.get(position).getCoursename());
        holder.startText.setText(plans.get(position).getStarttime());
        holder.endText.setText(plans.get(position).getEndtime());
        // The plan_content string is formatted with finished days, deviated days, remaining days
        // and the countdown, in that order. It is then parsed as HTML so markup in the resource is
        // rendered.
        holder.contentText.setText(Html.fromHtml(context.getResources().getString(R.string.plan_content,
                plans.get(position).getFinish_days(),plans.get(position).getDeviate_days(),
                plans.get(position).getStay_days(),plans.get(position).getCountdown())));
        holder.stopNumText.setText("(" + plans.get(position).getPause_num() + ")");
        // An empty image string skips loading, and the recycled view keeps whatever cover it last
        // showed.
        if (!plans.get(position).getImage().isEmpty()) {
            Picasso.with(context).load(plans.get(position).getImage()).into(holder.coverImage);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return plans != null ? plans.size() : 0;
    }

    public void notifySelected(){
        if(selectionListener != null) {
            selectionListener.notifySelected();
        }
    }

    public void setActionListener(PlanActionListener listener){
        this.listener = listener;
    }

    /**
     * A null list is ignored. Otherwise items are copied in reverse: the loop runs i from size
     * down to 1 and reads index i-1, so passing [A, B, C] leaves plans as [C, B, A].
     */
    public void setPlans(List<Plan2> list){
        if (list!=null) {
            this.plans.clear();
            for (int i = list.size(); i>0; i--)
            {
                this.plans.add(list.get(i-1));
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 课程回调响应
     */
    public interface PlanActionListener {
        void onStop(View view, int position);
        void onDelete(View view, int position);
        void onContentClick(View view, int position);
        void onStudy(View v, int position);
    }

    public class PlanViewHolder extends RecyclerView.ViewHolder implements SwipeItemView{
        private ImageView coverImage;
        private TextView titleText,startText,endText,contentText,statusText,stopNumText;
        public View contentView,actionView,studyButton;
        private View stopButton,deleteButton,layoutView;

        public PlanViewHolder(View itemView) {
            super(itemView);
            coverImage = (ImageView) itemView.findViewById(R.id.image_view);
            titleText = (TextView) itemView.findViewById(R.id.text_title);
            startText = (TextView) itemView.findViewById(R.id.start_view);
            endText = (TextView) itemView.findViewById(R.id.end_view);
            contentText = (TextView) itemView.findViewById(R.id.text1);
            statusText = (TextView) itemView.findViewById(R.id.status_view);
            contentView = itemView.findViewById(R.id.view_content);
            actionView = itemView.findViewById(R.id.view_action);
            layoutView = itemView.findViewById(R.id.layout);
            stopButton = itemView.findViewById(R.id.stop_view);
            deleteButton = itemView.findViewById(R.id.delete_view);
            studyButton = itemView.findViewById(R.id.study_view);
            stopNumText = (TextView) itemView.findViewById(R.id.stop_num);
        }

        @Override
        public float getRevealWidth() {
            // The width of the action area is how far the row can be swiped open.
            return actionView .getWidth();
        }

        @Override
        public void resetSwipe(){
            // Does nothing when getAdapterPosition() falls outside plans. Unlike bindPlan, this needs a non-null
            // plan status.
            if(getAdapterPosition() < 0 || getAdapterPosition() >= plans.size())
                return ;

            // Studying shows the study button again; any other status only hides the stop button.
            if (plans.get(getAdapterPosition()).getPlanstatus().equals(PlanStatusAction.Studying.getValue())) {
                studyButton.setVisibility(View.VISIBLE);
            } else {
                stopButton.setVisibility(View.GONE);
            }
        }
    }
}
