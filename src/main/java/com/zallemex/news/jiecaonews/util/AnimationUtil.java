/*
 * Scales a button from 1 to 1.5 and back on both axes together over 300 ms. The other three public
 * methods each only call playAnimation, so all four behave the same.
 */
package com.zallemex.news.jiecaonews.util;

import android.widget.CompoundButton;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * The like pop: the box scales up and back, and the listener gets the animation's callbacks.
 */
public class AnimationUtil {

    public static void playAnimation(CompoundButton button, Animator.AnimatorListener listener) {
        AnimatorSet set = new AnimatorSet();
        // Listing 1, 1.5, 1 makes each animator grow and then shrink in one run, ending at normal
        // size. playTogether runs X and Y in parallel.
        set.playTogether(ObjectAnimator.ofFloat(button, "scaleX", 1f, 1.5f, 1f),
                ObjectAnimator.ofFloat(button, "scaleY", 1f, 1.5f, 1f));
        set.setDuration(300);
        // The listener is attached to the whole set, so its end callback fires once, after both
        // axes finish.
        set.addListener(listener);
        set.start();
    }

    public static void startAnimation(CompoundButton button, Animator.AnimatorListener listener) {
        playAnimation(button, listener);
    }

    public static void playLikeAnimation(CompoundButton button, Animator.AnimatorListener listener) {
        playAnimation(button, listener);
    }

    public static void animateLike(CompoundButton button, Animator.AnimatorListener listener) {
        playAnimation(button, listener);
    }
}
