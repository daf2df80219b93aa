package com.we.cjwords.slidingmenu;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Colours the strip behind a translucent status bar: a view of the status bar's height laid over
 * the top of the window's decor.
 */
public class StatusBarTinter {
    private final View tintView;

    public StatusBarTinter(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The height comes from the platform's own status_bar_height dimension. When that can't be
        // found, the strip is 0 px high and shows nothing even when enabled.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.gravity = Gravity.TOP;
        tintView = new View(activity);
        tintView.setLayoutParams(params);
        // The strip starts hidden and takes no space until setStatusBarTintEnabled(true) is
        // called.
        tintView.setVisibility(View.GONE);
        decor.addView(tintView);
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        tintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setStatusBarTintResource(int res) {
        tintView.setBackgroundResource(res);
    }
}
