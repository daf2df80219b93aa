/*
 * Shows the user's orders in a RecyclerView and lets the user pay for or close each one. onCreate
 * builds the views in initView and then calls loadOrders. loadOrders fetches the list from the
 * order service asynchronously and shows the loading, reload, empty or list panel depending on the
 * outcome. Paying opens PayActivity for a result, and closing goes through a confirm dialog and a
 * close request. The list is fetched again whenever PayActivity returns and whenever a close
 * succeeds. Pressing back starts the main screen in a fresh task instead of returning to the
 * previous screen.
 */
package com.we.cjwords.user;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.we.cjwords.ApiClient;
import com.we.cjwords.CJViewGroupActivity;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.common.adapter.OrderAdapter;
import com.we.cjwords.common.bean.ApiResult;
import com.we.cjwords.common.bean.ListResponse;
import com.we.cjwords.common.bean.Order;
import com.we.cjwords.util.NetworkUtil;
import com.we.cjwords.view.ConfirmDialog.ConfirmDialogBuilder;
import com.we.cjwords.wordbank.PayActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示全部订单界面的Activity
 */
public class AllOrderActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;

    private RecyclerView orderRecycler;

    private LinearLayout loadingLayout;

    private RelativeLayout reloadLayout;

    private LinearLayout emptyLayout;

    private Context mContext;

    /**
     * Retrofit service built once in onCreate and used for both the list request and the close
     * request.
     */
    private ApiClient.ApiService orderService;

    private OrderAdapter orderAdapter;

    /**
     * Created in initView and passed to orderAdapter; loadOrders clears and refills this same
     * instance and then notifies the adapter.
     */
    private List<Order> orderList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_order);
        mContext = this;
        orderService = new ApiClient().createService();

        // initView must run first: loadOrders and its callbacks use the layouts, orderList and
        // orderAdapter that it creates, and would hit a NullPointerException without them.
        initView();

        loadOrders();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Starts an asynchronous fetch of the order list, and the callbacks later decide which panels
     * stay visible. It is called from onCreate, from the reload button, after a successful close
     * and after any return from PayActivity.
     */
    private void loadOrders() {
        loadingLayout.setVisibility(View.VISIBLE);
        reloadLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        orderService.getOrderList().enqueue(new Callback<ListResponse<Order>>() {
            @Override
            public void onResponse(Call<ListResponse<Order>> call, Response<ListResponse<Order>> response) {
                // Retrofit gives a null body for a non-2xx response, so such a response is handled
                // like an empty result: only the empty panel stays visible.
                if (response.body() != null) {
                    loadingLayout.setVisibility(View.GONE);
                    reloadLayout.setVisibility(View.GONE);
                    // When the server reports no success, the recycler is hidden and the empty
                    // panel is shown, while orderList keeps whatever it held before.
                    if (response.body().getSuccess()) {
                        orderRecycler.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.GONE);
                        orderList.clear();
                        // Copies the result in reverse of the server's order, so a result of A, B,
                        // C is listed as C, B, A. An empty result leaves orderList empty while the
                        // recycler is still shown.
                        for (int i = response.body().getResult().size() - 1; i >= 0; i--) {
                            orderList.add(response.body().getResult().get(i));
                        }
                        // Required because orderList was changed directly rather than through the
                        // adapter, so the adapter must be told to redraw.
                        orderAdapter.notifyDataSetChanged();
                    } else {
                        orderRecycler.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    orderRecycler.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    reloadLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ListResponse<Order>> call, Throwable t) {
                loadingLayout.setVisibility(View.GONE);
                // The reload panel appears only when nothing is on screen yet; if an earlier load
                // filled the adapter, the old orders stay visible instead.
                if (orderAdapter.getItemCount() == 0) {
                    reloadLayout.setVisibility(View.VISIBLE);
                }
                // A toast is shown only when the device reports no network; any other failure
                // shows no message.
                if (!NetworkUtil.isNetworkAvailable(getApplication())) {
                    showToast("请打开网络");
                }
            }
        });
    }

    private void initView() {
        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
        reloadLayout = (RelativeLayout) findViewById(R.id.relyout_reloaddata);
        findViewById(R.id.tv_reloaddata).setOnClickListener(this);
        findViewById(R.id.relyout_return).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_name);
        orderRecycler = (RecyclerView) findViewById(R.id.recycler_view);
        emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
        titleView.setText("全部订单");
        titleView.setVisibility(View.VISIBLE);
        orderRecycler.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        orderList = new ArrayList<>();
        orderAdapter = new OrderAdapter(mContext, orderList);
        orderRecycler.setAdapter(orderAdapter);
        // Each button's view carries its Order in the view tag. With a null tag, onPayClick does
        // nothing, and the cancel dialog still opens but confirming it does nothing.
        orderAdapter.setOnItemButtonClickListener(new OrderAdapter.OnItemButtonClickListener() {
            @Override
            public void onPayClick(View view, int position) {
                if (view.getTag() != null) {
                    Order order = (Order) view.getTag();
                    Intent intent = new Intent(mContext, PayActivity.class);
                    intent.putExtra("order_no", order.getOrder_no());
                    intent.putExtra("coursename", order.getTitle());
                    intent.putExtra("price", order.getPrice_amout());
                    // Request code 0. onActivityResult reloads for every result, so both a
                    // finished and an abandoned payment refresh the list.
                    startActivityForResult(intent, 0);
                }
            }

            @Override
            public void onCancelClick(View view, int position) {
                // The close request is sent only after the user confirms in the dialog.
                new ConfirmDialogBuilder(AllOrderActivity.this).setOnConfirmListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (view.getTag() != null) {
                            Order order = (Order) view.getTag();
                            // The order number is sent as a request body with the multipart form
                            // media type.
                            orderService.closeOrder(RequestBody.create(MultipartBody.FORM, order.getOrder_no()))
                                    .enqueue(new Callback<ApiResult>() {
                                        @Override
                                        public void onResponse(Call<ApiResult> call, Response<ApiResult> response) {
                                            // Only a successful close reloads the list; a response
                                            // without success shows nothing, and a failed request
                                            // shows the failure toast.
                                            if (response.body() != null && response.body().getSuccess()) {
                                                loadOrders();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ApiResult> call, Throwable t) {
                                            showToast("修改失败");
                                        }
                                    });
                        }
                    }
                }).create().show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whatever the requestCode and resultCode are, including a payment the user
        // cancelled.
        loadOrders();
    }

    @Override
    public void onClick(View v) {
        // The return button only finishes this activity, while the back key goes through
        // onBackPressed below.
        switch (v.getId()) {
            case R.id.tv_reloaddata:
                loadOrders();
                break;
            case R.id.relyout_return:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // FLAG_ACTIVITY_NEW_TASK together with FLAG_ACTIVITY_CLEAR_TASK removes the existing task,
        // so CJViewGroupActivity becomes the only activity in it; finish then ends this one.
        Intent intent = new Intent(mContext,CJViewGroupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

}
