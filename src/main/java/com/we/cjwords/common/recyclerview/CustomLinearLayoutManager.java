package com.we.cjwords.common.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A vertical LinearLayoutManager for lists laid out inside a scrolling page.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    /**
     * Behaves as LinearLayoutManager does; vertical is that class's default orientation.
     */
    public CustomLinearLayoutManager(Context context) {
        super(context);
    }
}
