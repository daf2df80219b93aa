/*
 * RecyclerView adapter that shows a list of Order objects, with one layout per row. bindOrder
 * fills the text from the order and styles the row by status: 0 is unpaid with pay and cancel
 * buttons, while 1 (paid) and 2 (closed) show an info text instead. It also loads the cover with
 * Picasso. Pay and cancel taps put the row's Order in the view's tag and pass the view and
 * position to the OnItemButtonClickListener, which can be set at any time.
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
import com.we.cjwords.common.bean.Order;

import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {

    /**
     * Kept by reference as given; a null list shows no rows.
     */
    private List<Order> orders;
    private Context context;

    public OrderAdapter(Context context, List<Order> orders) {
        this.context = context;
        this.orders = orders;
    }

    /**
     * Checked at tap time, so setting it after rows are bound still takes effect; while it is
     * null, taps do nothing.
     */
    private OnItemButtonClickListener itemClickListener;

    public void setOnItemButtonClickListener(OnItemButtonClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public OrderAdapter.OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOrderHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(OrderAdapter.OrderViewHolder holder, int position) {
        bindOrder(holder, position);
    }

    @Override
    public int getItemCount() {
        return (orders != null) ? orders.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public OrderViewHolder createOrderHolder(ViewGroup parent, int viewType) {
        View orderView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_layout_alloder, parent, false);

        return new OrderViewHolder(orderView);
    }

    public void bindOrder(final OrderAdapter.OrderViewHolder holder, final int position) {
        holder.titleText.setText(orders.get(position).getTitle());
        // For example, a word_total of 30 gives 共30个单词.
        holder.wordCountText.setText("共" + orders.get(position).getWord_total() + "个单词");
        holder.createTimeText.setText(orders.get(position).getCreattime());
        // getPaytype must not be null. Only Alipay and Wxpay are mapped; any other value leaves
        // the text the view already held.
        if (orders.get(position).getPaytype().equals("Alipay")) {
            holder.payTypeText.setText("支付方式:  支付宝");
        } else if (orders.get(position).getPaytype().equals("Wxpay")) {
            holder.payTypeText.setText("支付方式:  微信支付");
        }
        holder.priceText.setText("购买金额：￥" + orders.get(position).getPrice_amout());
        // A status other than 0, 1 or 2 leaves the image, status text and buttons as the view
        // already held them.
        int status = orders.get(position).getStatus();
        // Unpaid rows offer the buttons and hide the info text; paid and closed rows reverse this
        // and show the state in payInfoText.
        if (status == 0) {
            holder.payImage.setImageDrawable(context.getResources().getDrawable(R.drawable.oder_bg_nopay));
            holder.statusText.setTextColor(context.getResources().getColor(R.color.color_f6a623));
            holder.statusText.setText("未付款");
            holder.payButton.setVisibility(View.VISIBLE);
            holder.cancelButton.setVisibility(View.VISIBLE);
            holder.payInfoText.setVisibility(View.GONE);
        } else if (status == 1) {
            holder.payImage.setImageDrawable(context.getResources().getDrawable(R.drawable.oder_bg_payment));
            holder.statusText.setTextColor(context.getResources().getColor(R.color.color_48b6e7));
            holder.statusText.setText("已付款");
            holder.payInfoText.setText("已付款");
            holder.payButton.setVisibility(View.GONE);
            holder.cancelButton.setVisibility(View.GONE);
            holder.payInfoText.setVisibility(View.VISIBLE);
        } else if (status == 2) {
            holder.payImage.setImageDrawable(context.getResources().getDrawable(R.drawable.oder_bg_closepay));
            holder.statusText.setTextColor(context.getResources().getColor(R.color.color_616161));
            holder.statusText.setText("已关闭");
            holder.payInfoText.setText("已关闭");
            holder.payButton.setVisibility(View.GONE);
            holder.cancelButton.setVisibility(View.GONE);
            holder.payInfoText.setVisibility(View.VISIBLE);
        }

        // position is fixed at bind time but the order is read at tap time, so the tag is whatever
        // order sits at that index when the button is tapped.
        holder.payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The tag is set before the callback so the listener can read the Order with
                    // getTag().
                    v.setTag(orders.get(position));
                    itemClickListener.onPayClick(v, position);
                }
            }
        });
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    v.setTag(orders.get(position));
                    itemClickListener.onCancelClick(v, position);
                }
            }
        });
        // getImage must not be null. The chain below runs whenever the order has an image, so a
        // recycled holder shows this order's cover.
        if (!orders.get(position).getImage().isEmpty()) {
            // Picasso's centerCrop needs a target size, which resize(150, 150) supplies; the
            // placeholder shows until the image loads.
            Picasso.with(context).load(orders.get(position).getImage())
                    .resize(150, 150).centerCrop()
                    .placeholder(context.getResources().getDrawable(R.drawable.word_bg_1))
                    .into(holder.coverImage);
        }
    }

    public class OrderViewHolder extends RecyclerView.ViewHolder {

        private ImageView coverImage;
        private ImageView payImage;
        private TextView titleText;
        private TextView wordCountText;
        private TextView createTimeText;
        private TextView payTypeText;    //支付方式
        private TextView priceText;      //购买金额
        private TextView statusText;
        /**
         * Shown only for unpaid orders, together with cancelButton.
         */
        private TextView payButton;
        private TextView cancelButton;
        private TextView payInfoText;

        /**
         * Field names follow their role in bindOrder rather than the view ids: the price goes in
         * status_view, the status label in payinfo and the paid or closed text in payinfo2.
         */
        public OrderViewHolder(View v) {
            super(v);

            coverImage = (ImageView) v.findViewById(R.id.image_view);
            payImage = (ImageView) v.findViewById(R.id.pay_image);
            titleText = (TextView) v.findViewById(R.id.text_title);
            wordCountText = (TextView) v.findViewById(R.id.text1);
            createTimeText = (TextView) v.findViewById(R.id.start_view);
            payTypeText = (TextView) v.findViewById(R.id.text2);
            priceText = (TextView) v.findViewById(R.id.status_view);
            statusText = (TextView) v.findViewById(R.id.payinfo);
            payButton = (TextView) v.findViewById(R.id.pay_view);
            cancelButton = (TextView) v.findViewById(R.id.cancel_view);
            payInfoText = (TextView) v.findViewById(R.id.payinfo2);
        }
    }

    /**
     * Receives pay and cancel taps; the view passed in carries the tapped Order as its tag.
     */
    public interface OnItemButtonClickListener {
        void onPayClick(View view, int position);

        void onCancelClick(View view, int position);
    }
}
