package com.we.cjwords.common.recyclerview;

/**
 * A row holder that ItemTouchHelperAttacher can swipe aside to reveal the actions behind it.
 */
public interface SwipeItemView {
    /**
     * How far, in pixels, the row slides to the left when open.
     */
    float getRevealWidth();

    /**
     * Called when the row is closed again.
     */
    void resetSwipe();
}
