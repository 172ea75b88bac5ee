// Stand-in for CircularReveal 2.x (ozodrukh): io.codetail.animation.ViewAnimationUtils, handing on
// to the platform's android.view.ViewAnimationUtils (API 21+).
package io.codetail.animation;

import android.animation.Animator;
import android.view.View;

public final class ViewAnimationUtils {
    private ViewAnimationUtils() {
    }

    public static Animator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
    }
}
