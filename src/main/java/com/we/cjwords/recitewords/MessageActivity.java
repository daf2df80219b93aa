/*
 * Message notification screen. onCreate stores the context, builds an ApiClient and runs initView,
 * which sets the title and return button, attaches a MessageAdapter to a vertical RecyclerView and
 * then sends two requests, one for the message list and one marking a message read. Their
 * callbacks change nothing on screen. onDestroy drops the context and the client.
 */
package com.we.cjwords.recitewords;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.we.cjwords.ApiClient;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.common.adapter.MessageAdapter;

public class MessageActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private RelativeLayout returnLayout;

    private RecyclerView recyclerView;

    /**
     * Built once in onCreate; each request below gets a service from its own createService call.
     */
    private ApiClient apiClient;
    private Context context;
    private MessageAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        context = this;
        apiClient = new ApiClient();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override protected void onPause() {
        super.onPause();

    }

    private void initView(){
        returnLayout = (RelativeLayout) findViewById(R.id.relyout_return);
        titleView = (TextView) findViewById(R.id.title_name);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText("消息通知");
        returnLayout.setOnClickListener(this);
        adapter = new MessageAdapter(context);
        // Vertical, not reversed: messages appear top to bottom in adapter order.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // Requested on every creation of the screen, not on each resume.
        apiClient.createService().getMessageList().enqueue(new Callback<String>() {
            @Override public void onResponse(Call<String> call, Response<String> response) {

            }

            @Override public void onFailure(Call<String> call, Throwable t) {

            }
        });

        // Marks message "1" read, its id sent as a multipart part.
        apiClient.createService().readMessage(RequestBody.create(MultipartBody.FORM, "1")).enqueue(new Callback<String>() {
            @Override public void onResponse(Call<String> call, Response<String> response) {

            }

            @Override public void onFailure(Call<String> call, Throwable t) {

            }
        });

    }

    @Override public void onClick(View v) {
        switch (v.getId()){
            case R.id.relyout_return:
                finish();
                break;
            default:
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both references are cleared once the screen is destroyed.
        context = null;
        apiClient = null;
    }
}
