package com.we.cjwords.common.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Slides the front-most child of the row (the content lying over the actions) sideways.
 */
public class DefaultTouchCallback implements ItemTouchHelperAttacher.ItemTouchCallback {
    @Override
    public void onSwipe(RecyclerView.ViewHolder holder, float dx) {
        View front = holder.itemView;
        // A plain view, or a group with no children, moves as a whole.
        if (front instanceof ViewGroup && ((ViewGroup) front).getChildCount() > 0) {
            // The last child is drawn on top, so it is the content; the children beneath stay in
            // place.
            front = ((ViewGroup) front).getChildAt(((ViewGroup) front).getChildCount() - 1);
        }
        front.setTranslationX(dx);
    }
}
