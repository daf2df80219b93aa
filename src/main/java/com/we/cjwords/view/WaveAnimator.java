/*
 * Drives a WaveView's phase from 0 to 2π every two seconds, repeating forever, so its waves scroll
 * at a steady speed. Nothing moves until start() is called.
 */
package com.we.cjwords.view;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

/**
 * Moves a WaveView's waves without end.
 */
public class WaveAnimator {
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, (float) (2 * Math.PI));

    public WaveAnimator(final WaveView waveView) {
        animator.setDuration(2000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        // Linear timing keeps the speed even across each wrap from 2π back to 0, where an easing
        // curve would make the waves slow and surge.
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                waveView.setPhase((Float) animation.getAnimatedValue());
            }
        });
    }

    public void start() {
        animator.start();
    }
}
