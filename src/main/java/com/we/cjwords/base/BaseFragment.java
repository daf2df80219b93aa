/*
 * Support-library Fragment base that styles its host activity's status bar and requires the host
 * to implement FragmentCallbacks. onAttach runs before onCreate, so callbacks is set and
 * getActivity is available by the time onCreate runs. onCreate looks up root_rly in the activity's
 * view tree and, on KitKat and later, applies the translucent, title_bar-tinted status bar to the
 * activity window.
 */
package com.we.cjwords.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.we.cjwords.R;
import com.we.cjwords.slidingmenu.StatusBarTinter;

@TargetApi(11)
public abstract class BaseFragment extends Fragment {
    protected FragmentCallbacks callbacks = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes root_rly is a RelativeLayout; a view of another type with that id would
        // throw ClassCastException.
        RelativeLayout root_rly = (RelativeLayout) getActivity().findViewById(R.id.root_rly);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && root_rly != null) {
            root_rly.setFitsSystemWindows(true);
            applyStatusBarStyle();
        }
    }

    private void applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        StatusBarTinter tintManager = new StatusBarTinter(getActivity());
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.title_bar);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setTranslucentStatus(boolean on) {
        Window win = getActivity().getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails at attach time with a
        // ClassCastException naming the activity.
        try {
            callbacks = (FragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement "
                    + FragmentCallbacks.class);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Declares no methods; a host only needs to implement it to pass the check in onAttach.
     */
    public interface FragmentCallbacks {
    }
}
