/*
 * Sign-in screen: it checks the typed phone number and password, encrypts each with RsaCipher
 * using an embedded Base64 string, and posts them as multipart form fields through ApiClient's
 * service under the service name "user.singin". When the reply's "success" is "true", the user id
 * and "salt" are stored through UserInfoManager, and three seconds later CJViewGroupActivity opens
 * and this screen finishes. Other replies dismiss the progress dialog and may show a toast. The
 * context field doubles as a liveness flag: onDestroy sets it to null, and the asynchronous
 * callbacks and showToast return early once it is. The other taps lead to the guide, registration
 * or password-reset screens.
 */
package com.we.cjwords.user;

import okhttp3.RequestBody;
import okhttp3.MultipartBody;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.we.cjwords.ApiClient;
import com.we.cjwords.CJViewGroupActivity;
import com.we.cjwords.GuideActivity;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.util.CommonUtils;
import com.we.cjwords.util.RsaCipher;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks: initView registers this activity as the listener for all four tappable
 * views, and onClick tells them apart by view id.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener{


    /**
     * Set to this activity in onCreate; besides acting as the liveness flag, it is the Context
     * used for the toast, the progress dialog and the device id lookup.
     */
    private Context context;

    private EditText phoneEditText;
    private EditText passwordEditText;

    private RelativeLayout loginLayout;
    private TextView registerText;
    private TextView forgetPasswordText;

    /**
     * Holds the last toast so that a new message can cancel the old one instead of queueing behind
     * it.
     */
    private Toast toast;
    /**
     * Created anew on each sign-in attempt; the reply handlers and the delayed task dismiss
     * whichever dialog is current.
     */
    private Dialog progressDialog;

    private UserInfoManager userInfoManager;
    /**
     * Stays null until the first valid sign-in tap, because it is built in onClick rather than in
     * onCreate.
     */
    private ApiClient.ApiService userService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        // Fetched once here and used only on a successful sign-in, to save the user id, phone
        // number and token.
        userInfoManager = UserInfoManager.getInstance();
        // initView must run after setContentView, since it looks up views in the inflated
        // activity_login layout.
        initView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initView(){
        phoneEditText = (EditText) findViewById(R.id.user_et_logo);
        passwordEditText = (EditText) findViewById(R.id.password_et_logo);
        loginLayout = (RelativeLayout) findViewById(R.id.relayoutlogin);
        registerText = (TextView) findViewById(R.id.register_button);
        forgetPasswordText = (TextView) findViewById(R.id.tv_miss_password);
        registerText.setOnClickListener(this);
        forgetPasswordText.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        findViewById(R.id.ll_what).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both fields are cleared each time the screen comes back to the front, so returning from
        // the guide or password-reset screen shows empty inputs.
        phoneEditText.setText("");
        passwordEditText.setText("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_what:
                // The guide opens on top without finishing this screen, so Back returns here.
                Intent intent=new Intent(LoginActivity.this, GuideActivity.class);
                startActivity(intent);
                break;
            case R.id.register_button:
                Intent intentreg = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intentreg);
                // Registration replaces this screen: it is finished so that Back from registration
                // does not return to it.
                finish();
                break;
            case R.id.tv_miss_password:
                Intent intentforgetPassWord = new Intent(this,ForgetPasswordActivity.class);
                startActivity(intentforgetPassWord);
                break;
            case R.id.relayoutlogin:
                // Both values are trimmed, so input made only of spaces counts as empty.
                String userNameStr = phoneEditText.getText().toString().trim();
                String userPasswordStr = passwordEditText.getText().toString().trim();
                // The checks run in order: empty phone, empty password, then phone format. The
                // first failure shows its toast and returns, so no request is sent.
                if (TextUtils.isEmpty(userNameStr)) {
                    showToast("请输入手机号");
                    loginLayout.setClickable(true);
                    return;
                } else if (TextUtils.isEmpty(userPasswordStr)) {
                    showToast("密码不能为空");
                    loginLayout.setClickable(true);
                    return;
                } else if (!CommonUtils.isPhoneNumber(userNameStr)) {
                    showToast("手机号格式不正确");
                    loginLayout.setClickable(true);
                    return;
                } else {
                    userService = new ApiClient().createService();
                    try {
                        // The phone number and password are encrypted separately by RsaCipher with
                        // the same decoded Base64 string, and each ciphertext is Base64-encoded
                        // for the form. An exception here, or while building and enqueueing the
                        // call, ends in the network-error toast in the outer catch.
                        String encodenumber = Base64.encodeToString(RsaCipher.encrypt(userNameStr.getBytes(),Base64.decode("MIGfMA0GCShBJOe1XHHUSKASA4WMLJINeJEUaHTQJ6nThfss7MgMxiPmFQMsIIXHsFlJNG2LkbAQZrdYODRmvMrYAKxinYAN/CmCwtYBk5Y8lY5jCIXjNZdvzuZF/hiwOMdlM25P8Y1FdkGnecHeOR7NCjI3Auv5ah8AiR1+5M9CU8PG8/nNmAPpZKYLA0pHLZlgLE3zPNJYf4+/tOHPAOCW", Base64.DEFAULT)), Base64.DEFAULT);
                        String encodestr = Base64.encodeToString(RsaCipher.encrypt(userPasswordStr.getBytes(),Base64.decode("MIGfMA0GCShBJOe1XHHUSKASA4WMLJINeJEUaHTQJ6nThfss7MgMxiPmFQMsIIXHsFlJNG2LkbAQZrdYODRmvMrYAKxinYAN/CmCwtYBk5Y8lY5jCIXjNZdvzuZF/hiwOMdlM25P8Y1FdkGnecHeOR7NCjI3Auv5ah8AiR1+5M9CU8PG8/nNmAPpZKYLA0pHLZlgLE3zPNJYf4+/tOHPAOCW", Base64.DEFAULT)), Base64.DEFAULT);

                        Map<String, RequestBody> params = new HashMap<>();
                        // The form carries four parts: the service name, the two encrypted values
                        // and the device id.
                        params.put("service", RequestBody.create(MultipartBody.FORM,"user.singin"));
                        params.put("cellphone", RequestBody.create(MultipartBody.FORM,encodenumber));
                        params.put("password", RequestBody.create(MultipartBody.FORM,encodestr));
                        // The device id comes from CommonUtils.getMacAddress and is sent
                        // alongside the credentials.
                        params.put("device_id",RequestBody.create(MultipartBody.FORM, CommonUtils.getMacAddress(context)));
                        // The dialog is shown before enqueueing, so it is already up by the time
                        // any callback can dismiss it.
                        showProgressDialog();
                        // enqueue runs the call asynchronously; the handlers below run later,
                        // possibly after the activity has been destroyed.
                        userService.postServiceData(params).enqueue(new Callback<String>() {
                            @Override
                            public void onResponse(Call<String> call, Response<String> response) {
                                // The screen was left while signing in: nothing is saved or shown.
                                if (context == null) {
                                    return;
                                }
                                // A null or empty body only dismisses the dialog, with no message
                                // shown.
                                if (response.body()!=null&&!"".equals(response.body())) {
                                    try {
                                        JSONObject json = new JSONObject(response.body());
                                        // With Android's org.json, getString turns a JSON boolean
                                        // into text, so both true and "true" match below; a
                                        // missing key gives "", which takes the failure branch.
                                        String success = json.has("success") ? json.getString("success") : "";
                                        String error = "";
                                        int errorCode = 0;

                                        if ("true".equals(success)) {

                                            String userId = "";
                                            String userToken = "";
                                            // A reply without a "result" object throws here and is
                                            // reported by the JSONException catch below.
                                            JSONObject result = json.getJSONObject("result");
                                            // A missing user_id or salt leaves an empty string,
                                            // which is still saved.
                                            if (result.has("user_id")) {
                                                userId = result.getString("user_id");
                                            }
                                            if(result.has("salt")){
                                                // The "salt" value is what is stored as the user's
                                                // token.
                                                userToken= result.getString("salt");
                                            }

                                            //存用户信息
                                            userInfoManager.saveUesrInfo(context, userId,userNameStr ,userToken);
                                            // On success the dialog stays up; openMainAfterDelay
                                            // dismisses it when it switches screens.
                                            openMainAfterDelay();
                                        } else {
                                            if(json.has("error")){
                                                error= json.getString("error");
                                            }
                                            if(json.has("errorcode")){
                                                errorCode = json.getInt("errorcode");
                                            }else{
                                                // -11111 marks a reply that has no errorcode. Like
                                                // any code other than 412, it just closes the dialog
                                                // without a message.
                                                errorCode = -11111;
                                            }
                                            if(progressDialog!=null){
                                                progressDialog.dismiss();
                                            }
                                            // Only 412 produces a toast. For example, an errorcode
                                            // of 500 closes the dialog silently.
                                            if(errorCode==412){
                                                showToast("密码错误");
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        if(progressDialog!=null){
                                            progressDialog.dismiss();
                                        }
                                        // Malformed JSON, or a success reply without a result
                                        // object, lands here: the dialog closes and a generic
                                        // failure toast is shown.
                                        showToast("登入失败");
                                    }
                                }else{
                                    if(progressDialog!=null){
                                        progressDialog.dismiss();
                                    }
                                }
                            }
                            @Override
                            public void onFailure(Call<String> call, Throwable t) {
                                if(progressDialog!=null){
                                    progressDialog.dismiss();
                                }
                                showToast("登入失败");
                                // A transport failure, such as no connection, makes the login
                                // button clickable again after the failure toast.
                                loginLayout.setClickable(true);
                            }
                        });
                    }catch(Exception e){
                        e.printStackTrace();
                        showToast("网络出错，请检查网络设置");
                    }
                    break;
                }
        }
    }

    /**
     * Runs on a new Timer thread 3000 ms after a successful sign-in. It starts
     * CJViewGroupActivity, closes the dialog, posts the success toast through showToast, and
     * finishes this screen so Back does not return to it.
     */
    private void openMainAfterDelay(){
        TimerTask task = new TimerTask() {
            public void run() {
                Intent intent = new Intent(LoginActivity.this, CJViewGroupActivity.class);
                startActivity(intent);
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }
                showToast("登入成功");
                finish();
            }
        };
        new Timer().schedule(task, 3000L);
    }

    /**
     * 显示进度条
     */
    private void showProgressDialog() {
        // A new dialog replaces the field on each call. Taps outside it do not close it while the
        // request runs.
        progressDialog = new Dialog(context, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.progress_dialog);
        progressDialog.setCanceledOnTouchOutside(false);
        TextView progressTitle = (TextView)progressDialog.findViewById(R.id.progresstitle);
        progressTitle.setText("登入中...");
        progressDialog.show();
    }

    @Override
    public void showToast(final String message) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                // The screen was left (a late reply or the delayed start): there is no screen to tell.
                if (context == null) {
                    return;
                }
                // Cancelling the previous toast means quick successive messages replace each other
                // instead of stacking.
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // context is cleared here; the delayed task and a late callback check it before use.
        context = null;
    }
}
