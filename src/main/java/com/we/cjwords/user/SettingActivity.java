/*
 * Shows the settings screen: it displays the cache folder's size, and offers log-out, a
 * password-change screen and a cache clear that first asks for confirmation. Log-out clears stored
 * user data and opens the login screen in a fresh task. The cache size is measured once in
 * initView() and stored in cacheSize, which the clear-cache confirmation reuses for its message.
 */
package com.we.cjwords.user;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.util.AppPaths;
import com.we.cjwords.util.PreferenceHelper;
import com.we.cjwords.view.MessageDialog;

import java.io.File;
import java.text.DecimalFormat;

/**
 * setting
 * */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
	private Context context;
	private TextView titleView,memorySizeView;
	private double cacheSize;
	private Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		context = this;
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
	
	private void initView(){
		findViewById(R.id.relyout_return).setOnClickListener(this);
		titleView = (TextView)findViewById(R.id.title_name);
		titleView.setText("设置");
		titleView.setVisibility(View.VISIBLE);  //title
		memorySizeView = (TextView)findViewById(R.id.tv_memory_size); //cache size
		// The folder size is divided by 1024 twice to get the megabyte figure shown with an "M"
		// suffix; it is measured only here, when the screen is built.
		cacheSize = AppPaths.getFolderSize(new File(AppPaths.CACHE_PATH))/1024.0/1024.0;
		// "0.00" keeps the leading zero and two decimals, so 0.5 shows as "0.50M".
		DecimalFormat decimalFormat=new DecimalFormat("0.00");//format 2 decimal places
		memorySizeView.setText(decimalFormat.format(cacheSize)+"M");
		findViewById(R.id.layout1).setOnClickListener(this);
		findViewById(R.id.layout2).setOnClickListener(this);
		findViewById(R.id.clear_memory).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// One Intent serves both branches that open a screen; the other cases leave it unused.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.layout2:  //log out
			
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);  //start as a new task and clear the old one
			intent.setClass(context, LoginActivity.class);  //back to login page
			// User data is cleared before the login screen starts, so login opens with no stored
			// user.
			PreferenceHelper.clearUserData(context);
			startActivity(intent);
			finish();
			break;
			
		case R.id.layout1:  //change password
			intent.setClass(context, ModifyPasswordActivity.class);
			startActivity(intent);
			break;
			
		case R.id.clear_memory:  //clear cache
			showDialog();
			break;
			
		case R.id.relyout_return:  //return
			finish();
			break;
		default:
			break;
		}
	}
	
	
	//show dialog for confirmation
	private void showDialog() {
		MessageDialog dialog = new MessageDialog.MessageDialogBuilder(context)
				.setMessage("您确定要清除缓存吗？")
				.setType(2)
				.setNegativeText("取消")
				.setPositiveText("确定")
				.setNegativeButton(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearCache();              //clear cache
					    // The label is set to zero directly rather than measuring the folder
					    // again.
					    memorySizeView.setText("0.00M");
						// This pattern drops a leading zero, so a cacheSize of 0.5 reads ".50";
						// the figure is the one from initView().
						DecimalFormat decimalFormat=new DecimalFormat("#.00");//format
						showToast("为您清除了"+decimalFormat.format(cacheSize)+"M"+"缓存");
					}
				}).create();
		dialog.show();
	}

	/**
	 * clear cache
	 * */
	private void clearCache(){
		AppPaths.deleteFolder(AppPaths.CACHE_PATH, true);
	}
	
	
	  @Override
		public void showToast(final String message) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The previous toast is cancelled so a new message replaces it instead of
					// waiting behind it.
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
		// The context reference is dropped with the screen.
		context = null;
	}
	
}
