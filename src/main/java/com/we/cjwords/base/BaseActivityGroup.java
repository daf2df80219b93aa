/*
 * ActivityGroup base that mirrors BaseActivity's status bar styling. On KitKat and later, if
 * root_rly is already in the content view when onCreate runs, that view is made to fit system
 * windows and the status bar is made translucent and tinted with title_bar. mContext is set to the
 * group in onCreate.
 */
package com.we.cjwords.base;

import android.annotation.TargetApi;
import android.app.ActivityGroup;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.we.cjwords.R;
import com.we.cjwords.slidingmenu.StatusBarTinter;

public class BaseActivityGroup extends ActivityGroup {
    /**
     * Null until onCreate runs.
     */
    protected Context mContext;

    /**
     * The pages run in multiple mode, so each one is resumed with the group and reloads its data.
     */
    public BaseActivityGroup() {
        super(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        View root_rly = findViewById(R.id.root_rly);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && root_rly != null) {
            root_rly.setFitsSystemWindows(true);
            applyStatusBarStyle();
        }
    }

    private void applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        // The tint is applied whenever this method runs; callers reach it only through the KitKat
        // check in onCreate.
        StatusBarTinter tintManager = new StatusBarTinter(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.title_bar);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // Sets or clears only FLAG_TRANSLUCENT_STATUS and keeps the other window flags.
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }
}
