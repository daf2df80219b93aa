/*
 * Runs the sign-up screen: the user enters a phone number, fetches and checks a verification code,
 * sets a password twice, and the account is created on the server. Each request RSA-encrypts its
 * phone, code and password fields with the key in PUK, Base64-encodes them, and posts them as
 * multipart form parts through apiService. The phone, code, password, user id and salt fields are
 * filled by register() and the sign-up reply, then read by postRegister() and onRegisterSuccess().
 * Reply callbacks and the delayed jump check context, which onDestroy() sets to null, so they do
 * nothing once the screen is gone.
 */
package com.we.cjwords.user;

import okhttp3.RequestBody;
import okhttp3.MultipartBody;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.we.cjwords.ApiClient;
import com.we.cjwords.ApiClient.ApiService;
import com.we.cjwords.CJViewGroupActivity;
import com.we.cjwords.GuideActivity;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.util.Logger;
import com.we.cjwords.util.RsaCipher;
import com.we.cjwords.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
* register page
* */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	// RSA public key used to encrypt the request fields
	private static final String PUK = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCYT4gLowgh3WxUmyAmVEKpMPTHmEmTEJ0BpeKRIszGREPswTlMHIxleAAR/XdIdcJXt3N0sM2pDUOuSJsxfcBM/mfbZIuiW16W8Y7TcrRqjjMdCU1WIbP8Eeg3wu1AaD9+6Q9VQ3VV1/kViNXuBECHN1kJKYknUO6wJYIWy2+/iQIDAQAB";
	private TextView agreementLink;  //user agreement text view link
	private Button registerButton,getCodeButton;
	private EditText phoneInput;  //phone number input
	private EditText passwordInput,passwordAgainInput,codeInput;
	/**
	 * Set by register() and the sign-up reply; sendCode() and verifyCode() read the input box into
	 * their own locals instead.
	 */
	private String phone,userid,salt;   //phone number
	private String password,code,confirmPassword;
	private TextView choiceView;
	private TextView errorTip;
	/**
	 * Starts false and is flipped by each tap on choiceView.
	 */
	private boolean agreed;  //user agreement status
	private RelativeLayout successLayout;
	private CodeCountDownTimer countDownTimer;
	private Handler mHandler = new Handler(); 
	private Context context;
	/**
	 * Created by showLoading(); every error path of the sign-up request dismisses it when it is
	 * not null.
	 */
	private Dialog progressDialog;
	private ApiService apiService;
	private Toast toast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Kept in a field so onDestroy() can clear it and late callbacks can tell the screen is
		// gone.
		context = this;
		apiService = new ApiClient().createService();
		initView();  //init view
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initView(){
		agreementLink = (TextView) findViewById(R.id.btn_provision);
		phoneInput = (EditText) findViewById(R.id.edit_phone);
		codeInput = (EditText) findViewById(R.id.edit_code);
		passwordInput = (EditText) findViewById(R.id.edit_password);
		passwordAgainInput = (EditText) findViewById(R.id.edit_password_again);
		registerButton = (Button) findViewById(R.id.register_button);
		getCodeButton = (Button) findViewById(R.id.btn_getcode);
		getCodeButton.setOnClickListener(this);
		choiceView = (TextView)findViewById(R.id.tv_choice);
		errorTip = (TextView)findViewById(R.id.tv_error);
		choiceView.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		agreementLink.setOnClickListener(this);
		findViewById(R.id.login_button).setOnClickListener(this);
		findViewById(R.id.ll_what).setOnClickListener(this);
		successLayout = (RelativeLayout)findViewById(R.id.register_success);
		
		// The code is checked on the server when the box loses focus, not on each keystroke.
		codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {	
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					String code = codeInput.getText().toString().trim();
					// Only a 4-character code is sent; any other length, including empty, just
					// shows the error mark without a request.
					if(code.length() < 4 || code.length() > 4){
						errorTip.setBackgroundDrawable(getResources().getDrawable(R.drawable.error));
						errorTip.setVisibility(View.VISIBLE);
					}else{
						verifyCode(code);
					}
					
				}
			}
		});
	}


	// get verification code
		public void sendCode() {
			String phone = phoneInput.getText().toString().trim();
			if(phone.equals("") || phone.isEmpty()){
				showToast("请输入手机号");
				return;
			}
			// Both checks return before the timer starts, so a bad number leaves the button
			// usable.
			if(!CommonUtils.isPhoneNumber(phone)){
				showToast("您输入的手机号码不正确请重新输入");
				return;
			}
			//60 seconds timer
			countDownTimer = new CodeCountDownTimer(60000,1000);  
			countDownTimer.start();
		try {
			byte[] phoneBytes = phone.getBytes();
			// The key string is Base64-decoded on every call; the encrypted bytes are then
			// Base64-encoded again so they can travel as a text form field.
			byte[] key = Base64.decode(PUK,Base64.DEFAULT);
			phoneBytes = RsaCipher.encrypt(phoneBytes, key);
			phoneBytes = Base64.encode(phoneBytes, Base64.DEFAULT);
			Map<String, RequestBody> params=new HashMap<String, RequestBody>();	
			params.put("service", RequestBody.create(MultipartBody.FORM, "user.VerifyCode"));
			params.put("cellphone", RequestBody.create(MultipartBody.FORM, new String(phoneBytes)));
			// "Fetch" asks the same service that verifyCode() calls with "Verify".
			params.put("type", RequestBody.create(MultipartBody.FORM, "Fetch"));
		    	apiService.postServiceData(params).enqueue(new Callback<String>(){

					@Override
					public void onResponse(Call<String> call, Response<String> response) {
						String result = response.body();
						if (result != null) {
							try {
								JSONObject json = new JSONObject(response.body());
								String success = json.has("success") ? json.getString("success") : "";
								// Only a "success" of "true" gives feedback; a false result, bad
								// JSON or a network failure leaves the user with no message.
								if ("true".equals(success)) {
									showToast("发送成功");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(Call<String> call, Throwable t) {
						
					}});	
		} catch (Exception e) {		
			e.printStackTrace();
		}
	
		
		
		
	}
	
	
	//verify code
	/*
	 * @params code
	 * */
	private void verifyCode(String code){
		String phone = phoneInput.getText().toString().trim();
		try {
			byte[] phoneBytes = phone.getBytes();
			byte[] key = Base64.decode(PUK,Base64.DEFAULT);
			phoneBytes = RsaCipher.encrypt(phoneBytes, key);
			phoneBytes = Base64.encode(phoneBytes, Base64.DEFAULT);
			//encrypt code
			byte[] codes = code.getBytes();
			// The code is encrypted separately from the phone, with the same key.
			byte[] encryptedCode = RsaCipher.encrypt(codes, Base64.decode(PUK,Base64.DEFAULT));
			codes = Base64.encode(encryptedCode, Base64.DEFAULT);
			Map<String, RequestBody> params=new HashMap<String, RequestBody>();	
			params.put("service", RequestBody.create(MultipartBody.FORM, "user.VerifyCode"));
			params.put("cellphone", RequestBody.create(MultipartBody.FORM, new String(phoneBytes)));
			params.put("type", RequestBody.create(MultipartBody.FORM, "Verify"));
			params.put("code", RequestBody.create(MultipartBody.FORM, new String(codes)));
			apiService.postServiceData(params).enqueue(new Callback<String>(){

				@Override
				public void onResponse(Call<String> call,
						Response<String> response) {
					String result = response.body();
					if (result != null) {
						try {
							JSONObject json = new JSONObject(response.body());
							String success = json.has("success") ? json.getString("success") : "";
							// Any "success" other than "true", including a missing field, shows
							// the error mark.
							if ("true".equals(success)) {
								errorTip.setBackgroundDrawable(getResources().getDrawable(R.drawable.vc_rihgt));
								errorTip.setVisibility(View.VISIBLE);
							}else{
								errorTip.setBackgroundDrawable(getResources().getDrawable(R.drawable.error));
								errorTip.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					
				}

				@Override
				public void onFailure(Call<String> call, Throwable t) {
					errorTip.setBackgroundDrawable(getResources().getDrawable(R.drawable.error));
					errorTip.setVisibility(View.VISIBLE);
				}});
			
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * verification code countdown timer
	 *
	 */
	class CodeCountDownTimer extends CountDownTimer{
		/**
		 * Built with a 60000 ms total and a 1000 ms step by sendCode().
		 */
		public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			getCodeButton.setBackgroundColor(Color.parseColor("#F2F2F2"));
			getCodeButton.setClickable(false);
			// Integer division drops the fraction, so 59400 ms left reads "59S后重新获取".
			getCodeButton.setText(millisUntilFinished/1000+"S后重新获取");
		}
		@Override
		public void onFinish() {
			getCodeButton.setText("重新获取验证码");
			getCodeButton.setClickable(true);
			// The button is made clickable again so a new code can be fetched.
			getCodeButton.setBackgroundColor(Color.parseColor("#F2F2F2"));
		}
	}
	
	//click event
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_button:
			// The agreement flag is not read here; whether this case can fire depends on the
			// clickability set in the tv_choice case.
			register();   //register
			break;
		case R.id.ll_what:
			Intent intent = new Intent(this,GuideActivity.class);
			startActivity(intent);
			break;
		case R.id.login_button:
			startActivity(new Intent(context,LoginActivity.class));  // to login page
			// The register screen is closed so going back from login does not return here.
			finish();
			break;
		case R.id.btn_getcode:
			sendCode(); //click event on getting verification code
			break;
		case R.id.tv_choice:  // when click this user agreement status changed
			// The button's background and clickability are set from the new flag value on each
			// tap, so they follow the flag.
			agreed = !agreed;
			if(agreed){
				choiceView.setBackgroundDrawable(getResources().getDrawable(R.drawable.rc));
				registerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.noclick_bg));
				registerButton.setClickable(false);
			}else{
				choiceView.setBackgroundDrawable(getResources().getDrawable(R.drawable.rc_choice));
				registerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.startlearn_bg));
				registerButton.setClickable(true);
			}
			break;
		case R.id.btn_provision:  //to the page of clause agreement
			Intent agreementIntent = new Intent(context,UserAgreementActivity.class);
			startActivity(agreementIntent);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * register
	 * */
	private void register(){
		phone = phoneInput.getText().toString().trim();
		password = passwordInput.getText().toString().trim();
		code = codeInput.getText().toString().trim();
		confirmPassword = passwordAgainInput.getText().toString().trim();
		// Checks run in order and stop at the first failure, so only one toast is shown per tap.
		if(phone.isEmpty()||!CommonUtils.isPhoneNumber(phone)){
			showToast("手机号码格式错误");
			return;
		}
		if(code.isEmpty()){
			showToast("请输入验证码");
			return;
		}
		// Length is counted after trim, so surrounding spaces do not count toward the 6
		// characters.
		if(password.isEmpty() || password.length()<6){
			showToast("密码格式不对，长度至少为6位");
			return;
		}
		if(confirmPassword.isEmpty()){
			showToast("请再次输入密码");
			return;
		}
		// The two passwords must match exactly; the server still receives both.
		if(!password.equals(confirmPassword)){
			showToast("两次密码不一样");
			return;
		}
		// The dialog is shown before the request so every reply path below has one to dismiss.
		showLoading();
		postRegister();
	}
	
	//post to server
	private void postRegister(){
		// The fields set by register() are read here, so this must run after it.
		byte[] phoneBytes;
		try {
			phoneBytes = phone.getBytes();
			byte[] key = Base64.decode(PUK,Base64.DEFAULT);
			phoneBytes = RsaCipher.encrypt(phoneBytes, key);
			phoneBytes = Base64.encode(phoneBytes, Base64.DEFAULT);
			//encrypt code
			byte[] codes = code.getBytes();
			byte[] encryptedCode = RsaCipher.encrypt(codes, Base64.decode(PUK,Base64.DEFAULT));
			codes = Base64.encode(encryptedCode, Base64.DEFAULT);
			byte[] psw = password.getBytes();
			psw = RsaCipher.encrypt(psw, Base64.decode(PUK,Base64.DEFAULT));
			psw = Base64.encode(psw, Base64.DEFAULT);  //password
			byte[] cpsw = confirmPassword.getBytes();
			cpsw = RsaCipher.encrypt(cpsw, Base64.decode(PUK,Base64.DEFAULT));
			cpsw = Base64.encode(cpsw, Base64.DEFAULT);  //confirm password
			Map<String, RequestBody> params=new HashMap<String, RequestBody>();
			// Service and part names are sent as they stand; the server matches them literally.
			params.put("service", RequestBody.create(MultipartBody.FORM, "user.singup"));
			params.put("cellphone", RequestBody.create(MultipartBody.FORM, new String(phoneBytes)));
			params.put("code", RequestBody.create(MultipartBody.FORM, new String(codes)));
			params.put("password", RequestBody.create(MultipartBody.FORM, new String(psw)));
			params.put("comfirm", RequestBody.create(MultipartBody.FORM, new String(cpsw)));
			// The device id comes from CommonUtils.getMacAddress(context), sent as plain text, not
			// encrypted.
			params.put("device_id", RequestBody.create(MultipartBody.FORM,CommonUtils.getMacAddress(context)));
			apiService.postServiceData(params).enqueue(new Callback<String>(){

				@Override
				public void onResponse(Call<String> call, Response<String> response) {
					String result = response.body();
					// An empty or missing body is reported as a network problem rather than
					// parsed.
					if (result != null && !"".equals(result)) {
						try {
							JSONObject json = new JSONObject(response.body());
							Logger.log("registerActivity========", response.body());
							String success = json.has("success") ? json.getString("success") : "";
							if ("true".equals(success)) {
								// On success the "result" object must exist; if it is missing,
								// getJSONObject throws and the catch below reports "注册失败".
								JSONObject resObj = json.getJSONObject("result");
								userid = resObj.has("user_id") ? resObj.getString("user_id") : "";
								// A missing user_id or salt becomes an empty string rather than
								// stopping the success path.
								salt = resObj.has("salt") ? resObj.getString("salt") : "";
								onRegisterSuccess();
							}else{
								// A missing "error" field gives an empty toast text.
								String err = json.has("error") ? json.getString("error") : "";
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
								showToast(err);
								
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							showToast("注册失败");
						}
					}else{
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						showToast("网络出错，请检查网络设置");
					}
					
				}

				@Override
				public void onFailure(Call<String> call, Throwable t) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					showToast("注册失败");
				}});
		} catch (Exception e) {			
			e.printStackTrace();
		}
	
	}
	
	
	
	// register success show tip and jump to main page
	public void onRegisterSuccess(){
		// The screen was left while registering: the new account can sign in later.
		if (context == null) {
			return;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// The success banner is shown before the 3-second wait.
		successLayout.setVisibility(View.VISIBLE);
		//jump to main page three second later
		UserInfoManager.getInstance().saveUesrInfo(context, userid, phone, salt);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The user left the page during the 3 s: the main page is not opened over it.
				if (context == null) {
					return;
				}
				startActivity(new Intent(context,CJViewGroupActivity.class));
				// Finishing removes the register screen so back does not return to it.
				finish();
			}
		}, 3000);
	}
	
	  private void showLoading() {  
	        progressDialog = new Dialog(context, R.style.progress_dialog);  
	        progressDialog.setContentView(R.layout.progress_dialog);  
	        // Outside taps cannot close it; only the reply paths dismiss it.
	        progressDialog.setCanceledOnTouchOutside(false);
	        TextView progresstitle = (TextView) progressDialog.findViewById(R.id.progresstitle); 
	        progresstitle.setText("Loding...");
	        progressDialog.show();  
	 }  
	  
	  @Override
	protected void onDestroy() {
		super.onDestroy();
		// The null context is the signal read by onRegisterSuccess(), the delayed jump and
		// showToast().
		context = null;
	}
	  
	  @Override
		public void showToast(final String message) {
			// runOnUiThread lets callers on any thread show a message.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The screen was left before a late reply: there is no screen to tell.
					if (context == null) {
						return;
					}
					if (toast != null) {
						// The previous toast is cancelled so quick messages replace each other
						// instead of queuing.
						toast.cancel();
					}		
					toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
					toast.show();
				}
			});
		}
}
