/*
 * Base Activity that the app's screens extend for shared behaviour: status bar styling on KitKat
 * and later, page begin/end reporting to StatService, a toast helper that replaces rather than
 * queues, a forced re-login dialog for server code 400, and an optional confirm-before-leaving
 * back press. mContext is set in onCreate and used by the toast and dialog code, so those helpers
 * need onCreate to have run. Subclasses choose the back behaviour by setting backPressMode.
 */
package com.we.cjwords.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.stat.StatService;
import com.we.cjwords.R;
import com.we.cjwords.slidingmenu.StatusBarTinter;
import com.we.cjwords.util.PreferenceHelper;
import com.we.cjwords.user.LoginActivity;
import com.we.cjwords.view.MessageDialog;

public class BaseActivity extends Activity {

    /**
     * Holds this activity; it is null until onCreate runs.
     */
    public Context mContext;

    /**
     * 0 keeps the platform back behaviour and 1 asks for confirmation in onBackPressed; any other
     * value behaves like 0.
     */
    protected int backPressMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The lookup only finds root_rly if the layout is already set when this runs; with no such
        // view the status bar is left unstyled.
        View root_rly = findViewById(R.id.root_rly);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && root_rly != null) {
            root_rly.setFitsSystemWindows(true);
            applyStatusBarStyle();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the simple class name, so each subclass is reported as its own page; onPause closes
        // the same page name.
        StatService.trackBeginPage(this, getClass().getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.trackEndPage(this, getClass().getSimpleName());
    }

    /**
     * The last toast shown, kept so the next call can cancel it.
     */
    private Toast toast;

    public void showToast(final String message) {
        // Posting to the UI thread lets callers on worker threads use this, and cancelling the
        // previous toast makes rapid calls replace the message instead of queueing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * Translucency lets content draw under the status bar, and the tinter then paints that area
     * with the title_bar colour.
     */
    private void applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        StatusBarTinter tintManager = new StatusBarTinter(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.title_bar);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // ORing sets only the translucent-status bit and ANDing with its complement clears only
        // that bit, so the other window flags are kept; setAttributes applies the change.
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /*
    * 弹出对话框(登录冲突)
    * */
    public void showLoginConflictDialog(final int errorCode) {
        // Only code 400 shows anything, and other codes are ignored. Posting to the main looper
        // lets a network callback thread call this.
        if (errorCode == 400) {
            // 重复登录
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final Dialog loginDialog = new Dialog(mContext,
                            R.style.homedialog_style);
                    loginDialog.show();
                    Window window = loginDialog.getWindow();
                    window.setContentView(R.layout.over_create_plan_dialog);
                    window.setGravity(Gravity.CENTER);
                    // Outside touches do not close the dialog, and any dismissal finishes the
                    // activity through the listener below.
                    loginDialog.setCanceledOnTouchOutside(false);
                    loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    loginDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Only the first back event counts, so a held key does not repeat the
                            // logout; returning false lets the dialog also handle the key.
                            if (keyCode == KeyEvent.KEYCODE_BACK
                                    && event.getRepeatCount() == 0) {
                                PreferenceHelper.clearUserData(mContext);
                                Intent intent = new Intent(mContext,
                                        LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                dialog.dismiss();
                                BaseActivity.this.finish();
                            }
                            return false;
                        }
                    });
                    View tv_over = window.findViewById(R.id.positiveBtn);
                    tv_over.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Follows the same path as the back key: stored user data is cleared,
                            // LoginActivity starts in a fresh task that replaces the current one,
                            // and then the dialog and this activity close.
                            PreferenceHelper.clearUserData(mContext);
                            Intent intent = new Intent(mContext,
                                    LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            loginDialog.dismiss();
                            BaseActivity.this.finish();
                        }
                    });
                    TextView tv = (TextView) window.findViewById(R.id.content);
                    RelativeLayout relativeLayout = (RelativeLayout) window.findViewById(R.id.popup_window);
                    tv.setText("您的账号已在其他设备登录");
                    relativeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.sso_bg));
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        switch (backPressMode) {
            case 1: {
                // onPause is called directly so the page is reported as ended while the dialog is
                // up; the negative button and the dismissal call onResume to report it again.
                onPause();
                Dialog dialog = new MessageDialog.MessageDialogBuilder(mContext)
                        .setMessage("是否要退出当前页？")
                        .setType(3)
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setNegativeButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onResume();
                            }
                        }).create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onResume();
                    }
                });
                dialog.show();
                break;
            }
            default:
                super.onBackPressed();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
