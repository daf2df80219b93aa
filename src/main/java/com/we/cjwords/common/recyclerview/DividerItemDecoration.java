/*
 * Draws a one-pixel line under and to the right of each cell. getItemOffsets reserves exactly that
 * pixel, so the lines are visible between cells instead of drawn under them.
 */
package com.we.cjwords.common.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.we.cjwords.R;

/**
 * Draws a one-pixel line under and to the right of each cell of a grid; with no divider given, a
 * light grey one.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    public DividerItemDecoration(Context context, Drawable divider) {
        // A null divider falls back to a ColorDrawable of R.color.color_f2f2f2, so onDraw never
        // has to check for null.
        this.divider = divider != null ? divider
                : new ColorDrawable(context.getResources().getColor(R.color.color_f2f2f2));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // One pixel on the right and bottom only, matching the width of the lines drawn in onDraw.
        // Cells on the top and left edges get no line before them.
        outRect.set(0, 0, 1, 1);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Walks only the children on screen, so cells scrolled out of view cost nothing.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The bottom line runs one pixel past the right edge to fill the corner where the two
            // lines meet. For a child spanning x 0 to 100 with bottom 50, the bounds are (0, 50,
            // 101, 51).
            divider.setBounds(child.getLeft(), child.getBottom(), child.getRight() + 1, child.getBottom() + 1);
            divider.draw(c);
            // The right line covers the child's full height in the one-pixel column just past its
            // right edge. The same drawable is rebounded for each line, so setBounds must come
            // before each draw.
            divider.setBounds(child.getRight(), child.getTop(), child.getRight() + 1, child.getBottom());
            divider.draw(c);
        }
    }
}
