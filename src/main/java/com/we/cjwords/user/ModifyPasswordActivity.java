/*
 * Password-change screen: the title bar's right-hand text acts as a confirm button. It checks that
 * both fields hold at least six characters, encrypts the old and new passwords with RsaCipher
 * using an embedded Base64 string, and sends them through ApiClient's resetPassword. A successful
 * ApiResult shows a toast and closes the screen. A failed one shows the server's error text, and
 * errorcode "400" also opens the inherited showLoginConflictDialog. The title bar's back control
 * simply finishes the activity.
 */
package com.we.cjwords.user;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.we.cjwords.ApiClient;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.common.bean.ApiResult;
import com.we.cjwords.util.RsaCipher;

/**
 * 修改个人密码
 *
 **/
public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener{

    private TextView titleTextView;//标题
    private TextView rightTextView;

    private EditText oldPasswordEditText;//原始密码
    private EditText newPasswordEditText;//新密码

    private ApiClient.ApiService userService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        // Unlike the login screen, the service is built once per screen and reused for every
        // confirm tap.
        userService = new ApiClient().createService();
        initView();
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
     * Configures a shared title bar: the title and the right-hand text are both made visible, and
     * the right-hand text becomes the confirm button.
     */
    private void initView(){
        findViewById(R.id.relyout_return).setOnClickListener(this);
        titleTextView = (TextView)findViewById(R.id.title_name);
        rightTextView = (TextView)findViewById(R.id.right_textview);
        titleTextView.setText("修改密码");
        titleTextView.setVisibility(View.VISIBLE);
        rightTextView.setText("确定");
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setOnClickListener(this);

        oldPasswordEditText = (EditText)findViewById(R.id.old_password);
        newPasswordEditText = (EditText)findViewById(R.id.new_password);
        // Returns true, consuming the event, only for an Enter key event. Actions that arrive with
        // a null event return false and are left to the default handling.
        oldPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });
        newPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()){
            case R.id.relyout_return:
                finish();
                break;
            case R.id.right_textview:
                // The checks run in order: old empty, old too short, new empty, new too short. The
                // first hit shows its toast and returns. Length counts raw characters with no
                // trimming, so "abc12" (5) is rejected, while six spaces pass.
                if(oldPasswordEditText.getText().length()==0){
                    showToast("请输入旧密码");
                    return;
                }else if(oldPasswordEditText.getText().length()<6){
                    showToast("旧密码最少六位");
                    return;
                }else if(newPasswordEditText.getText().length()==0){
                    showToast("请输入新密码");
                    return;
                }else if(newPasswordEditText.getText().length()<6){
                    showToast("新密码最少六位");
                    return;
                }else{
                    try {
                        // Unlike on the login screen, the text is not trimmed before encryption.
                        // Both passwords use the same decoded Base64 string with RsaCipher, and
                        // each result is Base64-encoded into its own form part.
                        String oldCode = Base64.encodeToString(RsaCipher.encrypt(oldPasswordEditText.getText().toString().getBytes(), Base64.decode("MIGfMA0GCShBJOe1XHHUSKASA4WMLJINeJEUaHTQJ6nThfss7MgMxiPmFQMsIIXHsFlJNG2LkbAQZrdYODRmvMrYAKxinYAN/CmCwtYBk5Y8lY5jCIXjNZdvzuZF/hiwOMdlM25P8Y1FdkGnecHeOR7NCjI3Auv5ah8AiR1+5M9CU8PG8/nNmAPpZKYLA0pHLZlgLE3zPNJYf4+/tOHPAOCW", Base64.DEFAULT)), Base64.DEFAULT);
                        String newCode = Base64.encodeToString(RsaCipher.encrypt(newPasswordEditText.getText().toString().getBytes(), Base64.decode("MIGfMA0GCShBJOe1XHHUSKASA4WMLJINeJEUaHTQJ6nThfss7MgMxiPmFQMsIIXHsFlJNG2LkbAQZrdYODRmvMrYAKxinYAN/CmCwtYBk5Y8lY5jCIXjNZdvzuZF/hiwOMdlM25P8Y1FdkGnecHeOR7NCjI3Auv5ah8AiR1+5M9CU8PG8/nNmAPpZKYLA0pHLZlgLE3zPNJYf4+/tOHPAOCW", Base64.DEFAULT)), Base64.DEFAULT);
                        userService.resetPassword(RequestBody.create(MultipartBody.FORM, oldCode), RequestBody.create(MultipartBody.FORM, newCode)).enqueue(new Callback<ApiResult<Object>>() {
                            @Override
                            public void onResponse(Call<ApiResult<Object>> call, Response<ApiResult<Object>> response) {
                                // With Retrofit, a non-2xx status gives a null body, and in that
                                // case nothing happens.
                                if (response.body() != null) {
                                    if (response.body().getSuccess() == true) {
                                        showToast( "修改成功");
                                        finish();
                                    } else {
                                        // The error code is compared as a string. "400" opens the
                                        // login-conflict dialog, and the server's error text is
                                        // shown for every failure, including 400.
                                        if(!"".equals(response.body().getErrorcode())){
                                            if("400".equals(response.body().getErrorcode())){
                                                showLoginConflictDialog(400);
                                            }
                                        }
                                        showToast(response.body().getError());
                                    }
                                }
                            }
                            @Override
                            public void onFailure(Call<ApiResult<Object>> call, Throwable t) {
                            }
                        });
                    }catch(Exception e){
                        // An exception from encryption or from building the call is only logged:
                        // no request is sent and the user sees no message.
                        e.printStackTrace();
                    }
                }
                break;
        }
    }
}
