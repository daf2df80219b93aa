/*
 * Draws only a ring; clicks go to whatever listener the screen sets, since the constructor makes
 * the view clickable.
 */
package com.we.cjwords.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round, clickable area drawn as a thin ring; the explanation screen lays it over the video.
 */
public class CircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // Two density-independent pixels, e.g. 6 px on a density-3 screen.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        // White at about half alpha (0x80 of 0xFF).
        paint.setColor(0x80FFFFFF);
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius is reduced by the full stroke width, so the ring, which straddles its path,
        // stays inside the view's bounds.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f - paint.getStrokeWidth(), paint);
    }
}
