/*
 * Draws an animated loading cross as a Drawable. The ValueAnimator built in the constructor writes
 * the current angle and invalidates the drawable on each frame. draw then rotates the canvas by
 * that angle and strokes one arm per colour. start and stop only drive the animator, and the
 * constructor is private, so instances come from Builder with four scheme colours and a 3dp
 * stroke.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

import com.zallemex.news.jiecaonews.R;

/**
 * Indeterminate loading spinner: a cross of four coloured arms that keeps rotating while running.
 */
public class NexusRotationCrossDrawable extends Drawable implements Animatable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] colors;
    private final ValueAnimator animator;
    private float angle;
    /**
     * Drawable-level alpha from 0 to 255. draw multiplies each colour's own alpha by it.
     */
    private int alpha = 255;

    private NexusRotationCrossDrawable(int[] colors, float strokeWidth) {
        this.colors = colors;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        // 0 to 360 degrees in 1000 ms, linear and repeated without end, so the cross turns once
        // per second at a constant speed.
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // The stroke width is subtracted so the rounded caps stay inside the bounds. For example,
        // 48x48 bounds with a 6px stroke give an arm length of 24 - 6 = 18.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f - paint.getStrokeWidth();
        canvas.save();
        canvas.rotate(angle, cx, cy);
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            // setColor has just replaced the paint alpha with the colour's alpha, so it is scaled
            // here. An opaque colour (255) with alpha 128 gives 255 * 128 / 255 = 128.
            paint.setAlpha((colors[i] >>> 24) * alpha / 255);
            canvas.drawLine(cx, cy, cx + radius, cy, paint);
            // Each arm is drawn along the positive x axis and the canvas is then turned by 360 /
            // n. With four colours, the arms sit 90 degrees apart.
            canvas.rotate(360f / colors.length, cx, cy);
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // The stored value is what draw uses, because draw overwrites the paint alpha for every
        // arm.
        this.alpha = alpha;
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        // The guard keeps a second start call from restarting the rotation at 0 degrees.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        // After cancel, angle keeps its last value, so the cross stays still at that rotation.
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public NexusRotationCrossDrawable build() {
            int[] colors = {
                    context.getResources().getColor(R.color.color_scheme_1_1),
                    context.getResources().getColor(R.color.color_scheme_1_2),
                    context.getResources().getColor(R.color.color_scheme_1_3),
                    context.getResources().getColor(R.color.color_scheme_1_4)
            };
            // The stroke is 3dp converted to pixels; at density 2 that is 6px.
            return new NexusRotationCrossDrawable(colors, 3 * context.getResources().getDisplayMetrics().density);
        }
    }
}
