/*
 * Draws a filled circle centred in the drawable's bounds that grows from nothing to maxRadius
 * while fading from opaque to transparent, repeating every duration milliseconds. startAnimation
 * builds two infinitely repeating animators of equal length and plays them together: one writes
 * the fraction field, the other drives alpha through setAlpha. draw combines both values into the
 * circle's radius and paint alpha.
 */
package com.soltelio.artplacemuseum.cc;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;

public class PulseDrawable extends Drawable {
    private AnimatorSet animatorSet;
    private Paint paint;
    private int color;
    private int maxRadius;
    private int alpha;
    private Interpolator fractionInterpolator;
    private Interpolator alphaInterpolator;
    /**
     * Share of maxRadius drawn, from 0 to 1 within each cycle; the fraction animator writes it
     * without invalidating, so redraws come from the alpha animator's setAlpha calls.
     */
    private float fraction;
    private long duration = 1500l;
    private Animator animator;
    private ObjectAnimator alphaAnimator;
    private ValueAnimator fractionAnimator;

    public PulseDrawable(int color, int maxRadius) {
        this.color = color;
        this.maxRadius = maxRadius;
        fraction = 0f;
        alpha = 255;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        animatorSet = new AnimatorSet();
    }

    public Animator createAnimator() {
        fractionAnimator = ValueAnimator.ofFloat(0f, 1f);
        fractionAnimator.setDuration(duration);
        // The interpolator is read only here, so setInterpolator must be called before
        // startAnimation to have any effect.
        if (fractionInterpolator != null) {
            fractionAnimator.setInterpolator(fractionInterpolator);
        }
        fractionAnimator.setRepeatCount(ValueAnimator.INFINITE);
        fractionAnimator.setRepeatMode(ValueAnimator.RESTART);
        fractionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                fraction = valueAnimator.getAnimatedFraction();
            }
        });

        // Animates the property named "alpha", which resolves to setAlpha below, from 255 down to
        // 0 over the same duration as the fraction.
        alphaAnimator = ObjectAnimator.ofInt(this, "alpha", 255, 0);
        alphaAnimator.setDuration(duration);
        if (alphaInterpolator != null) {
            alphaAnimator.setInterpolator(alphaInterpolator);
        }
        alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        alphaAnimator.setRepeatMode(ValueAnimator.RESTART);
        animatorSet.playTogether(fractionAnimator, alphaAnimator);
        return animatorSet;
    }

    public void setInterpolator(Interpolator interpolator) {
        fractionInterpolator = interpolator;
    }

    public void startAnimation() {
        animator = createAnimator();
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAlpha(alpha);
        // Radius is maxRadius times fraction, e.g. maxRadius 80 at fraction 0.25 gives a 20-pixel
        // circle.
        canvas.drawCircle(rect.centerX(), rect.centerY(), maxRadius * fraction, paint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }
}
