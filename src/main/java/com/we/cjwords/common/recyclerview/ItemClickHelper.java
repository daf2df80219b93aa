package com.we.cjwords.common.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a tap on a row of a RecyclerView with the row's adapter position. The tap is taken, so
 * when several helpers are added to one list only the first of them reports it.
 */
public class ItemClickHelper implements RecyclerView.OnItemTouchListener {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private final GestureDetector gestureDetector;
    private final ItemClickListener listener;

    public ItemClickHelper(Context context, ItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Only a finished single tap returns true here; down, scroll and fling return
                // false.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        // Drags and long presses pass through to the list as usual.
        if (gestureDetector.onTouchEvent(e)) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                // The position can be RecyclerView.NO_POSITION (-1) for a row being removed or not
                // yet laid out.
                listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
