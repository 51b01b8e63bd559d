package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ViewAnimator (com.github.florent37:viewanimator, not served): chains of property
 * animations run with android.animation. One ViewAnimator is one step: the properties given
 * (andAnimate switches the view they apply to) play together with the step's duration and
 * interpolator; thenAnimate starts a step that plays when this one ends. start() plays the chain
 * from its first step.
 */
public class ViewAnimator {

    private final List<Animator> animators = new ArrayList<>();
    private View view;
    private long duration = 3000;
    private Interpolator interpolator;
    private AnimationListener.Start startListener;
    private AnimationListener.Stop stopListener;
    private ViewAnimator prev;
    private ViewAnimator next;
    private AnimatorSet animatorSet;

    public static ViewAnimator animate(View view) {
        ViewAnimator viewAnimator = new ViewAnimator();
        viewAnimator.view = view;
        return viewAnimator;
    }

    public ViewAnimator andAnimate(View view) {
        this.view = view;
        return this;
    }

    public ViewAnimator thenAnimate(View view) {
        next = animate(view);
        next.prev = this;
        return next;
    }

    /** One value animates from the current one; more values are the path from the first. */
    public ViewAnimator alpha(float... values) {
        return property(View.ALPHA, values);
    }

    public ViewAnimator translationX(float... values) {
        return property(View.TRANSLATION_X, values);
    }

    public ViewAnimator translationY(float... values) {
        return property(View.TRANSLATION_Y, values);
    }

    public ViewAnimator rotation(float... values) {
        return property(View.ROTATION, values);
    }

    private ViewAnimator property(Property<View, Float> property, float... values) {
        animators.add(ObjectAnimator.ofFloat(view, property, values));
        return this;
    }

    public ViewAnimator duration(long duration) {
        this.duration = duration;
        return this;
    }

    public ViewAnimator accelerate() {
        interpolator = new AccelerateInterpolator();
        return this;
    }

    public ViewAnimator descelerate() {
        interpolator = new DecelerateInterpolator();
        return this;
    }

    public ViewAnimator onStart(AnimationListener.Start startListener) {
        this.startListener = startListener;
        return this;
    }

    public ViewAnimator onStop(AnimationListener.Stop stopListener) {
        this.stopListener = stopListener;
        return this;
    }

    /** Plays the chain from its first step; a chain whose first step is still running goes on as it is. */
    public ViewAnimator start() {
        ViewAnimator first = this;
        while (first.prev != null)
            first = first.prev;
        if (first.animatorSet == null || !first.animatorSet.isStarted())
            first.play();
        return this;
    }

    private void play() {
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.setDuration(duration);
        if (interpolator != null)
            animatorSet.setInterpolator(interpolator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (startListener != null)
                    startListener.onStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (stopListener != null)
                    stopListener.onStop();
                if (next != null)
                    next.play();
            }
        });
        animatorSet.start();
    }
}
