/*
 * Shows an order taken from the launching intent and pays it when the pay button is tapped,
 * calling PayClient.pay directly from the click handler. A cancel result carrying the order number
 * is set at creation, so leaving by the return arrow reports the order as unpaid. Only a PAID
 * answer replaces that result with RESULT_OK and closes the screen. Any other answer updates the
 * status text and shows a toast, leaving the screen open for another attempt.
 */
package com.we.cjwords.wordbank;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.payment.sdk.PayClient;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;

/**
 * Shows an order (extras "order_no", "coursename", "price") and pays it through the payment
 * provider. The result goes back to the caller: RESULT_OK with the order number once paid,
 * RESULT_CANCELED while it is not.
 */
public class PayActivity extends BaseActivity implements View.OnClickListener {
    private String orderNo, price;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        orderNo = getIntent().getStringExtra("order_no");
        price = getIntent().getStringExtra("price");
        ((TextView) findViewById(R.id.title_name)).setText("支付订单");
        findViewById(R.id.relyout_return).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_order_no)).setText("订单号：" + orderNo);
        ((TextView) findViewById(R.id.tv_coursename)).setText(getIntent().getStringExtra("coursename"));
        ((TextView) findViewById(R.id.tv_price)).setText("￥" + price);
        statusText = (TextView) findViewById(R.id.tv_pay_status);
        findViewById(R.id.pay_btn).setOnClickListener(this);
        // This is set before any tap so that an exit without payment still hands the order number
        // back, with RESULT_CANCELED.
        setResult(RESULT_CANCELED, new Intent().putExtra("order_no", orderNo));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relyout_return:
                finish();
                break;
            case R.id.pay_btn:
                // Only PayClient.PAID counts as success; every other return value falls through to
                // the unpaid branch.
                if (PayClient.pay(orderNo, price) == PayClient.PAID) {
                    statusText.setText("支付成功");
                    showToast("支付成功");
                    // The result is set before finish() so the caller receives RESULT_OK instead
                    // of the cancel result set in onCreate.
                    setResult(RESULT_OK, new Intent().putExtra("order_no", orderNo));
                    finish();
                } else {
                    statusText.setText("订单未支付");
                    showToast("支付未完成");
                }
                break;
        }
    }
}
