package com.zallemex.news.jiecaonews.util.anim;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Fades a view in from transparent (API 14 and up).
 */
public class FadeInAnimator {

    private final View view;

    public FadeInAnimator(View view) {
        this.view = view;
    }

    public void start(long duration) {
        ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(duration).start();
    }
}
