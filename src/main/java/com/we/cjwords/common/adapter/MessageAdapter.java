/*
 * RecyclerView adapter for a fixed two-row message list that uses one layout and one view type.
 * Row 0 is styled as unread and formats the date text already in its view. Every other position is
 * filled as a read system message with fixed texts. No data source is passed in, only the Context
 * used for resources.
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
import com.we.cjwords.util.CommonUtils;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    private Context context;

    /**
     * The context is only used for drawables and colours.
     */
    public MessageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public MessageAdapter.MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMessageHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MessageAdapter.MessageViewHolder holder, int position) {
        bindMessage(holder, position);
    }

    @Override
    public int getItemCount() {
        // Always two rows, independent of any data.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public MessageViewHolder createMessageHolder(ViewGroup parent, int viewType) {
        View messageView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_layout_message, parent, false);

        return new MessageViewHolder(messageView);
    }

    public void bindMessage(final MessageAdapter.MessageViewHolder holder, final int position) {
        // Row 0 sets no title or message text, so those stay as the view already holds them.
        if (position == 0) {
            holder.typeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.bg_message_type1));
            holder.titleText.setTextColor(context.getResources().getColor(R.color.color_616161));
            // The relative time is computed from the date text before the next line replaces it
            // with the minute-formatted form; swapping the two lines would feed the formatted text
            // to formatRelativeTime.
            holder.timeText.setText(CommonUtils.formatRelativeTime(holder.dateText.getText().toString()));
            holder.dateText.setText(CommonUtils.formatToLocalMinute(holder.dateText.getText().toString()));
            holder.readStatusText.setText("未查看");
            holder.readStatusText.setTextColor(context.getResources().getColor(R.color.color_48b6e7));
            // The unread marker is shown here and hidden in the other branch, so a recycled holder
            // always gets the right state.
            holder.unreadView.setVisibility(View.VISIBLE);
        } else {
            holder.typeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.bg_message_type2));
            holder.titleText.setTextColor(context.getResources().getColor(R.color.color_reback));
            holder.titleText.setText("(系统消息)送干货，这次和四级说拜拜！");
            holder.messageText.setText("创建班级，全班可获vip");
            holder.dateText.setText(CommonUtils.formatToLocalMinute(""));
            holder.timeText.setText("现在");
            holder.readStatusText.setText("已查看");
            holder.readStatusText.setTextColor(context.getResources().getColor(R.color.color_d2d2d2));
            holder.unreadView.setVisibility(View.GONE);
        }
    }

    /**
     * Caches the row's views once per inflated layout so binding does not search the view tree
     * again.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {

        private ImageView typeImage;
        private TextView titleText;
        private TextView messageText;
        private TextView dateText;
        private TextView timeText;
        private TextView readStatusText;
        /**
         * Marker shown only on the unread row.
         */
        private View unreadView;

        public MessageViewHolder(View v) {
            super(v);
            typeImage = (ImageView) v.findViewById(R.id.type_image);
            titleText = (TextView) v.findViewById(R.id.title);
            messageText = (TextView) v.findViewById(R.id.message);
            dateText = (TextView) v.findViewById(R.id.date);
            timeText = (TextView) v.findViewById(R.id.time);
            readStatusText = (TextView) v.findViewById(R.id.read_status);
            unreadView = v.findViewById(R.id.unread_view);
        }
    }
}
