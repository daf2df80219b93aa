package com.we.cjwords.common.recyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The same spacing, in pixels, around every item of a list or grid.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public GridSpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Half on each side gives a full spacing between neighbours, e.g. 10 gives 5+5; an odd
        // spacing loses a pixel, 7 gives 3+3.
        int half = spacing / 2;
        outRect.set(half, half, half, half);
    }
}
