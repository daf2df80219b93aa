/*
 * Draws two translucent white sine waves, each filled down to the bottom edge. Each setPhase call
 * stores the phase and asks for a redraw, so the waves shift as WaveAnimator changes it.
 */
package com.we.cjwords.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A decorative water surface: two sine waves whose phase WaveAnimator moves.
 */
public class WaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float phase;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x55FFFFFF);
    }

    public void setPhase(float phase) {
        this.phase = phase;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        for (int wave = 0; wave < 2; wave++) {
            // The one Path is reset and rebuilt for each wave, so no shape is allocated per frame.
            path.reset();
            path.moveTo(0, h);
            for (int x = 0; x <= w; x += 4) {
                // One full period spans the width, and the second wave runs a quarter period ahead
                // of the first. Math.max(w, 1) keeps the division defined when the view has no
                // width yet.
                double angle = 2 * Math.PI * x / Math.max(w, 1) + phase + wave * Math.PI / 2;
                // Each wave is centred at h/2 and swings by h/4 on either side; for example, h =
                // 200 keeps y between 50 and 150.
                path.lineTo(x, (float) (h / 2 + h / 4 * Math.sin(angle)));
            }
            path.lineTo(w, h);
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
