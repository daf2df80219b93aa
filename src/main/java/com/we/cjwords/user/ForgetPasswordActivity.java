/*
 * Walks a user through resetting a forgotten password in two on-screen steps, using three posts to
 * one form-based service. requestCode checks the phone number and asks the server to send a code,
 * then saves the account name from the reply and locks the code button for 60 seconds. submitCode
 * sends the phone, the saved name and the code, and on success swaps the first panel for the
 * password panel. submitNewPassword sends the phone and both passwords, then closes the screen on
 * success. The steps must run in that order, because they share the phone and userName fields.
 */
package com.we.cjwords.user;

import okhttp3.RequestBody;
import okhttp3.MultipartBody;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.we.cjwords.ApiClient;
import com.we.cjwords.ApiClient.ApiService;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.util.CommonUtils;
import com.we.cjwords.util.RsaCipher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Text inputs for both steps: phone and code sit in the first panel, and the two password
	 * fields sit in the second.
	 */
	private EditText phoneEdit, codeEdit, newPasswordEdit, confirmPasswordEdit;

	private Button getCodeButton;

	private TextView titleText;

	/**
	 * nextLayout acts as the button that submits the code, and overLayout as the one that submits
	 * the new password.
	 */
	private RelativeLayout nextLayout, overLayout;

	/**
	 * Only one of these panels is meant to be visible at a time; submitCode hides step1Layout and
	 * shows step2Layout.
	 */
	private LinearLayout step1Layout, step2Layout;

	/**
	 * Non-null from onCreate until onDestroy, so showToast can tell whether the screen still
	 * exists when a late reply arrives.
	 */
	private Context context;

	private ResendCodeTimer resendTimer;

	private ApiService apiService;

	/**
	 * Set by requestCode and submitCode and read by later steps: submitNewPassword posts the phone
	 * held here rather than re-reading the input.
	 */
	private String phone, userName;

	/**
	 * Kept so that each new message can cancel the one still on screen.
	 */
	private Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.forget_pwd_activity);

		// Cleared again in onDestroy.
		context = this;

		findViewById(R.id.relyout_return).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						finish();
					}
				});

		// One service instance is reused by all three requests.
		apiService = (new ApiClient()).createService();

		// Must run after setContentView, because findViewById only searches the layout inflated
		// there.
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

	private void initView() {
		titleText = (TextView) findViewById(R.id.forgetpw_text);
		phoneEdit = (EditText) findViewById(R.id.user_et_phone);
		codeEdit = (EditText) findViewById(R.id.edit_code);
		getCodeButton = (Button) findViewById(R.id.btn_getcode);
		getCodeButton.setOnClickListener(this);
		nextLayout = (RelativeLayout) findViewById(R.id.relayout_next);
		nextLayout.setOnClickListener(this);
		newPasswordEdit = (EditText) findViewById(R.id.et_newPassword);
		confirmPasswordEdit = (EditText) findViewById(R.id.pre_edit_newpw);
		overLayout = (RelativeLayout) findViewById(R.id.relayout_over);
		overLayout.setOnClickListener(this);
		step1Layout = (LinearLayout) findViewById(R.id.ll_forget_pw);
		step2Layout = (LinearLayout) findViewById(R.id.ll_forget_pw2);
	}

	@Override
	public void onClick(View view) {
		// Handles only the three views whose listener initView sets to this activity; the back
		// control has its own listener.
		switch (view.getId()) {
		case R.id.btn_getcode:
			requestCode();
			break;
		case R.id.relayout_next:
			submitCode();
			break;
		case R.id.relayout_over:
			submitNewPassword();
			break;
		}
	}

	/**
	 * Second step: confirms the code the user received. The phone is re-read from the input here,
	 * so the value stored in phone is the one checked with the code.
	 */
	private void submitCode() {
		String code = codeEdit.getText().toString().trim();
		phone = phoneEdit.getText().toString().trim();
		if ("".equals(phone)) {
			showToast("请输入手机号");
		} else if ("".equals(code)) {
			showToast("请输入验证码");
		} else if (!CommonUtils.isPhoneNumber(phone)) {
			showToast("您输入的手机号码不正确请重新输入");
		} else if (!"".equals(userName)) {
			try {

				// Each field is RSA-encrypted with the server's public key, then Base64-encoded
				String mPhone = Base64.encodeToString(
						RsaCipher.encrypt(phone.getBytes(),
								Base64.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCYT4gLowgh3WxUmyAmVEKpMPTHmEmTEJ0BpeKRIszGREPswTlMHIxleAAR/XdIdcJXt3N0sM2pDUOuSJsxfcBM/mfbZIuiW16W8Y7TcrRqjjMdCU1WIbP8Eeg3wu1AaD9+6Q9VQ3VV1/kViNXuBECHN1kJKYknUO6wJYIWy2+/iQIDAQAB",
										Base64.DEFAULT)), Base64.DEFAULT);

				String mCode = Base64.encodeToString(
						RsaCipher.encrypt(code.getBytes(),
								Base64.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCYT4gLowgh3WxUmyAmVEKpMPTHmEmTEJ0BpeKRIszGREPswTlMHIxleAAR/XdIdcJXt3N0sM2pDUOuSJsxfcBM/mfbZIuiW16W8Y7TcrRqjjMdCU1WIbP8Eeg3wu1AaD9+6Q9VQ3VV1/kViNXuBECHN1kJKYknUO6wJYIWy2+/iQIDAQAB",
										Base64.DEFAULT)), Base64.DEFAULT);
				String mUserName = Base64.encodeToString(
						RsaCipher.encrypt(userName.getBytes(),
								Base64.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCYT4gLowgh3WxUmyAmVEKpMPTHmEmTEJ0BpeKRIszGREPswTlMHIxleAAR/XdIdcJXt3N0sM2pDUOuSJsxfcBM/mfbZIuiW16W8Y7TcrRqjjMdCU1WIbP8Eeg3wu1AaD9+6Q9VQ3VV1/kViNXuBECHN1kJKYknUO6wJYIWy2+/iQIDAQAB",
										Base64.DEFAULT)), Base64.DEFAULT);

				// Each value goes as a form part; the service part selects which server operation
				// handles the post.
				Map<String, RequestBody> params = new HashMap<String, RequestBody>();
				params.put(
						"service",
						RequestBody.create(MultipartBody.FORM,
								"Resetpwd.checkCode"));
				params.put("mode_value",
						RequestBody.create(MultipartBody.FORM, mPhone));
				params.put("redis_name",
						RequestBody.create(MultipartBody.FORM, mUserName));
				params.put("code",
						RequestBody.create(MultipartBody.FORM, mCode));
				// enqueue returns at once, and the reply is handled later in the callback, so the
				// panel swap happens only after the server answers.
				apiService.postServiceData(params).enqueue(
						new Callback<String>() {

							@Override
							public void onResponse(
									Call<String> call,
									Response<String> response) {
								// Retrofit leaves the body null for a non-2xx status, and in that
								// case the user sees nothing.
								Object body = response.body();
								try {
									if (body != null) {
										JSONObject json = new JSONObject(
												response.body());

										String success = "";
										if (json.has("success")) {
											success = json
													.getString("success");
										}

										// Only the exact string "true" passes. A missing success
										// key leaves "", which fails.
										if (!"".equals(success)
												&& "true"
														.equals(success)) {

											// Switches to the password step in place, so the same
											// activity keeps phone for submitNewPassword.
											titleText
													.setText("重新设置密码");
											step1Layout
													.setVisibility(View.GONE);
											step2Layout
													.setVisibility(View.VISIBLE);

										} else {
											// If the reply has no error key, the toast shows an
											// empty message.
											String error = "";
											if (json.has("error")) {
												error = json
														.getString("error");
											}
											showToast(error);
										}

									}
								} catch (JSONException e) {
									// A reply that is not valid JSON is only logged, with no
									// message to the user.
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(Call<String> call,
									Throwable throwable) {
								showToast("网络连接失败，请检查网络设置！");
							}
						});

			} catch (Exception e) {
				// Reached if encryption or request building throws, in which case no request is
				// sent.
				e.printStackTrace();
			}

		}

	}

	/**
	 * First step: validates the phone and asks the server to send a code. On success, it stores
	 * the account name needed by submitCode and starts the resend countdown.
	 */
	private void requestCode() {
		phone = phoneEdit.getText().toString().trim();
		if ("".equals(phone)) {
			showToast("请输入手机号");
		} else if (!CommonUtils.isPhoneNumber(phone)) {
			showToast("您输入的手机号码不正确请重新输入");
		} else {
			try {

				String mPhone = Base64.encodeToString(
						RsaCipher.encrypt(phone.getBytes(),
								Base64.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCYT4gLowgh3WxUmyAmVEKpMPTHmEmTEJ0BpeKRIszGREPswTlMHIxleAAR/XdIdcJXt3N0sM2pDUOuSJsxfcBM/mfbZIuiW16W8Y7TcrRqjjMdCU1WIbP8Eeg3wu1AaD9+6Q9VQ3VV1/kViNXuBECHN1kJKYknUO6wJYIWy2+/iQIDAQAB",
										Base64.DEFAULT)), Base64.DEFAULT);

				Map<String, RequestBody> params = new HashMap<String, RequestBody>();
				params.put("service", RequestBody.create(
						MultipartBody.FORM, "Resetpwd.check"));
				params.put("mode_value",
						RequestBody.create(MultipartBody.FORM, mPhone));
				apiService.postServiceData(params).enqueue(
						new Callback<String>() {
							@Override
							public void onResponse(
									Call<String> call,
									Response<String> response) {
								Object body = response.body();
								try {
									if (body != null) {
										JSONObject json = new JSONObject(
												response.body());

										String success = "";
										if (json.has("success")) {
											success = json
													.getString("success");
										}
										// result is optional; without it, userName stays empty.
										JSONObject result = null;
										if (json.has("result")) {
											result = json
													.getJSONObject("result");
										}

										if (!"".equals(success)
												&& "true"
														.equals(success)) {
											showToast("验证码已发送");
											// Reset before reading, so a name from an earlier
											// request does not carry over when this reply lacks
											// one.
											userName = "";
											if (result != null && result.has("name")) {
												userName = result
														.getString("name");
											}
											// Runs 60 seconds with a tick about every second; the
											// button stays unclickable until onFinish.
											resendTimer = new ResendCodeTimer(
													60000, 1000);
											resendTimer.start();
										} else {
											String error = "";
											if (json.has("error")) {
												error = json
														.getString("error");
											}
											showToast(error);
										}

									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(Call<String> call,
									Throwable throwable) {
								showToast("网络连接失败，请检查网络设置！");
							}
						});

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Drives the code button's countdown label and re-enables the button when time runs out.
	 */
	class ResendCodeTimer extends CountDownTimer {
		public ResendCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			getCodeButton.setBackgroundColor(Color.parseColor("#62c9f7"));
			getCodeButton.setTextColor(Color.parseColor("#ffffff"));
			getCodeButton.setClickable(false);
			// Integer division drops the fraction, e.g. 42500 ms left shows 42; the first tick
			// near 60000 ms shows 60.
			getCodeButton.setText((millisUntilFinished / 1000) + "S后重新获取");
		}

		@Override
		public void onFinish() {
			// Restores the clickable state and grey look so the user can request another code.
			getCodeButton.setText("重新获取验证码");
			getCodeButton.setTextColor(Color.parseColor("#999999"));
			getCodeButton.setClickable(true);
			getCodeButton.setBackgroundColor(Color.parseColor("#F2F2F2"));
		}
	}

	/**
	 * Last step: checks the two passwords locally, then posts them with the phone stored by the
	 * earlier steps, and closes the screen when the server accepts.
	 */
	private void submitNewPassword() {

		String newPassword = newPasswordEdit.getText().toString().trim();
		String confirmPassword = confirmPasswordEdit.getText().toString()
				.trim();
		if ("".equals(newPassword)) {
			showToast("请输入新密码");
		} else if ("".equals(confirmPassword)) {
			showToast("请再次输入新密码");
		} else if (!newPassword.equals(confirmPassword)) {
			showToast("两次输入密码不一致");
		} else {
			try {
				// phone here is the value left by submitCode, not the current text of the input.
				String mPhone = Base64.encodeToString(
						RsaCipher.encrypt(phone.getBytes(),
								Base64.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCYT4gLowgh3WxUmyAmVEKpMPTHmEmTEJ0BpeKRIszGREPswTlMHIxleAAR/XdIdcJXt3N0sM2pDUOuSJsxfcBM/mfbZIuiW16W8Y7TcrRqjjMdCU1WIbP8Eeg3wu1AaD9+6Q9VQ3VV1/kViNXuBECHN1kJKYknUO6wJYIWy2+/iQIDAQAB",
										Base64.DEFAULT)), Base64.DEFAULT);

				String mNewPassword = Base64.encodeToString(
						RsaCipher.encrypt(newPassword.getBytes(),
								Base64.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCYT4gLowgh3WxUmyAmVEKpMPTHmEmTEJ0BpeKRIszGREPswTlMHIxleAAR/XdIdcJXt3N0sM2pDUOuSJsxfcBM/mfbZIuiW16W8Y7TcrRqjjMdCU1WIbP8Eeg3wu1AaD9+6Q9VQ3VV1/kViNXuBECHN1kJKYknUO6wJYIWy2+/iQIDAQAB",
										Base64.DEFAULT)), Base64.DEFAULT);
				String mConfirmPassword = Base64.encodeToString(
						RsaCipher.encrypt(
								confirmPassword.getBytes(), Base64.decode(
										"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCYT4gLowgh3WxUmyAmVEKpMPTHmEmTEJ0BpeKRIszGREPswTlMHIxleAAR/XdIdcJXt3N0sM2pDUOuSJsxfcBM/mfbZIuiW16W8Y7TcrRqjjMdCU1WIbP8Eeg3wu1AaD9+6Q9VQ3VV1/kViNXuBECHN1kJKYknUO6wJYIWy2+/iQIDAQAB", Base64.DEFAULT)),
						Base64.DEFAULT);

				Map<String, RequestBody> params = new HashMap<String, RequestBody>();
				params.put(
						"service",
						RequestBody.create(MultipartBody.FORM,
								"Resetpwd.changepwd"));
				params.put("mode_value",
						RequestBody.create(MultipartBody.FORM, mPhone));
				params.put("password",
						RequestBody.create(MultipartBody.FORM, mNewPassword));
				params.put(
						"verify_password",
						RequestBody
								.create(MultipartBody.FORM, mConfirmPassword));
				apiService.postServiceData(params).enqueue(
						new Callback<String>() {

							@Override
							public void onResponse(
									Call<String> call,
									Response<String> response) {
								Object body = response.body();
								try {
									if (body != null) {
										JSONObject json = new JSONObject(
												response.body());

										String success = "";
										if (json.has("success")) {
											success = json
													.getString("success");
										}

										if (!"".equals(success)
												&& "true"
														.equals(success)) {

											showToast("密码修改成功");
											// Closes the screen after showing the message;
											// showToast still shows it because context is only
											// cleared in onDestroy.
											finish();

										} else {
											String error = "";
											if (json.has("error")) {
												error = json
														.getString("error");
											}
											showToast(error);
										}

									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(Call<String> call,
									Throwable throwable) {
								showToast("网络连接失败，请检查网络设置！");
							}
						});

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	public void showToast(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The screen was left before a late reply: there is no screen to tell.
				if (context == null) {
					return;
				}
				// Cancelling the previous toast stops rapid messages from queueing up behind each
				// other.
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
		// Cleared so that a reply arriving after the screen is gone shows nothing.
		context = null;
	}
}
