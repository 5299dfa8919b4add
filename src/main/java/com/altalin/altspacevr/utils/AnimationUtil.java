/*
 * Builds and tears down view animations: a circular reveal or disappear centred on a view, a
 * combined scale and horizontal move, a fade to transparent, and a slide up into place. Each
 * factory only configures its animator and returns it unstarted, so the caller decides when to
 * start, chain or cancel it. The cancelAnimations overloads stop an animator and detach its
 * listeners, so it can be dropped without later callbacks.
 */
package com.altalin.altspacevr.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.ViewAnimationUtils;

public class AnimationUtil {
    /**
     * Listeners are removed last, so callbacks fired by cancel() or end() still reach them, and
     * nothing reaches them afterwards.
     */
    public static void cancelAnimations(Animator animation) {
        animation.cancel();
        animation.end();
        animation.removeAllListeners();
    }

    /**
     * Same sequence as the Animator overload; Java picks this one at compile time for arguments
     * typed as ObjectAnimator.
     */
    public static void cancelAnimations(ObjectAnimator objectAnimator) {
        objectAnimator.cancel();
        objectAnimator.end();
        objectAnimator.removeAllListeners();
    }

    /**
     * The int duration widens to long, and the reveal starts with no delay.
     */
    public static Animator getViewCircularRevealFromCenter(View view, int duration) {
        return getViewCircularRevealFromCenter(view, duration, 0);
    }

    /**
     * Centre and radius come from the view's current size, so call this after layout; before
     * layout getWidth() is 0 and the radius stays 0. Example: a 200x100 view is revealed from
     * (100, 50) with the radius growing from 0 to 100.
     */
    public static Animator getViewCircularRevealFromCenter(View view, long duration, long startDelay) {
        int xPosStart = view.getWidth() / 2;
        int yPosStart = view.getHeight() / 2;
        float startingRadius = 0;
        // Integer division happens before the float conversion, so a 201-pixel-wide view gets a
        // finish radius of 100, not 100.5.
        float finishRadius = view.getWidth() / 2;
        Animator animator =
                ViewAnimationUtils.createCircularReveal(view, xPosStart, yPosStart, startingRadius, finishRadius);
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        return animator;
    }

    /**
     * Runs with no start delay.
     */
    public static Animator getViewCircularDisappearToCenter(View view, long duration) {
        return getViewCircularDisappearToCenter(view, duration, 0);
    }

    /**
     * The radius shrinks from the full width to 0. For a 200x100 view it goes from 200 to 0 around
     * (100, 50); the corners are only about 112 away, so the visible shrinking begins once the
     * radius drops below that.
     */
    public static Animator getViewCircularDisappearToCenter(View view, long duration, long startDelay) {
        int xPosStart = view.getWidth() / 2;
        int yPosStart = view.getHeight() / 2;
        float startingRadius = view.getWidth();
        float finishRadius = 0;
        Animator animator =
                ViewAnimationUtils.createCircularReveal(view, xPosStart, yPosStart, startingRadius, finishRadius);
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        return animator;
    }

    /**
     * Only end values are given, so each property animates from the view's current value.
     * translationX is an offset from the layout position: 50 with scales of 0.5 ends the view 50
     * pixels right of its laid-out place at half size.
     */
    public static ObjectAnimator getViewScaleAndMoveAnimator(View view, float translationX, float scaleX, float scaleY, long duration) {
        PropertyValuesHolder translationDirectionX = PropertyValuesHolder.ofFloat("translationX", translationX);
        PropertyValuesHolder scaleXDirection = PropertyValuesHolder.ofFloat("scaleX", scaleX);
        PropertyValuesHolder scaleYDirection = PropertyValuesHolder.ofFloat("scaleY", scaleY);

        ObjectAnimator objectAnimator =
                ObjectAnimator.ofPropertyValuesHolder(view, scaleXDirection, scaleYDirection, translationDirectionX);
        objectAnimator.setDuration(duration);

        return objectAnimator;
    }

    /**
     * Alpha runs from its current value to 0. The view keeps its visibility and still takes up
     * layout space.
     */
    public static ObjectAnimator getViewFadeAwayAnimator(View view, long duration, long startOffset) {
        ObjectAnimator fadeAwayAnimation = ObjectAnimator.ofFloat(view, "alpha", 0.0f);
        fadeAwayAnimation.setDuration(duration);
        fadeAwayAnimation.setStartDelay(startOffset);
        return fadeAwayAnimation;
    }

    /**
     * Both values are fixed, so on start the view jumps 300 pixels below its layout position and
     * slides up to an offset of 0.
     */
    public static ObjectAnimator getViewEnterFromBottomScreenAnimator(View view, long duration) {
        ObjectAnimator enterFromBottomScreenAnimator
                = ObjectAnimator.ofFloat(view, "translationY", 300f, 0f);
        enterFromBottomScreenAnimator.setDuration(duration);
        return enterFromBottomScreenAnimator;
    }
}
