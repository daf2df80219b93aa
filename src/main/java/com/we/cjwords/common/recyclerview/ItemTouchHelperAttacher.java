package com.we.cjwords.common.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Swipe-to-reveal for the rows of a RecyclerView whose holders are SwipeItemViews: a horizontal
 * drag slides the row to the left by up to its reveal width, releasing past half of it leaves the
 * row open, and only one row is open at a time. The callback moves the row.
 */
public class ItemTouchHelperAttacher implements RecyclerView.OnItemTouchListener {
    private final ItemTouchCallback callback;
    private RecyclerView recyclerView;
    private RecyclerView.ViewHolder touched, opened;
    private float downX, downY, startDx;
    private boolean dragging;
    private int touchSlop;

    public ItemTouchHelperAttacher(ItemTouchCallback callback) {
        this.callback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The system's slop, scaled for the screen's density.
        touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
        recyclerView.addOnItemTouchListener(this);
    }

    /**
     * Closes the open row, if any.
     */
    public void notifySelected() {
        if (opened != null) {
            // opened is only ever set from touched, which holds only SwipeItemView holders, so the
            // cast holds.
            callback.onSwipe(opened, 0);
            ((SwipeItemView) opened).resetSwipe();
            opened = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                RecyclerView.ViewHolder holder = child == null ? null : rv.getChildViewHolder(child);
                touched = holder instanceof SwipeItemView ? holder : null;
                // Touching any other row, or empty space, closes the open row first.
                if (opened != null && touched != opened) {
                    notifySelected();
                }
                downX = e.getX();
                downY = e.getY();
                // Grabbing the open row again starts from its open offset, so it can be pushed
                // closed.
                startDx = touched == opened && opened != null ? -((SwipeItemView) opened).getRevealWidth() : 0;
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getX() - downX;
                // The gesture is claimed only past the touch slop and when more sideways than
                // vertical, so vertical scrolling still works.
                if (touched != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(e.getY() - downY)) {
                    dragging = true;
                    // Stops scrolling parents from taking the gesture mid-swipe.
                    rv.getParent().requestDisallowInterceptTouchEvent(true);
                }
                // true sends the rest of the gesture to onTouchEvent.
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (touched == null) {
            return;
        }
        float reveal = ((SwipeItemView) touched).getRevealWidth();
        // Clamped to -reveal..0, e.g. reveal 200 keeps dx within -200..0, so the row never slides
        // right of closed or past fully open.
        float dx = Math.max(-reveal, Math.min(0, startDx + e.getX() - downX));
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                callback.onSwipe(touched, dx);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Past half snaps fully open, e.g. reveal 200: release at -120 opens to -200, at
                // -80 closes.
                if (dx < -reveal / 2) {
                    callback.onSwipe(touched, -reveal);
                    opened = touched;
                } else {
                    // Setting opened first lets notifySelected close and reset this row.
                    opened = touched;
                    notifySelected();
                }
                dragging = false;
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
    }

    /**
     * Moves a row: dx 0 is closed, minus the reveal width is fully open.
     */
    public interface ItemTouchCallback {
        void onSwipe(RecyclerView.ViewHolder holder, float dx);
    }
}
