/*
 * Adapts a SupportAnimator to the platform Animator API, so code that drives an Animator can run
 * the wrapped reveal animation. Most calls forward directly to the wrapped animator. The duration
 * is also kept in a local field, so getDuration can answer without asking the wrapped animator.
 * Start delay is not supported: its setter ignores the value and its getter reports 0. Listeners
 * are wrapped so that every callback receives this bridge as its Animator argument.
 */
package com.obrera.library.widget.fab.animation;

import android.animation.Animator;
import android.animation.TimeInterpolator;

import io.codetail.animation.SupportAnimator;

class SupportAnimatorBridge extends Animator {
    private final SupportAnimator animator;

    private long duration = 0;

    SupportAnimatorBridge(SupportAnimator animator) {
        this.animator = animator;
    }

    @Override
    public Animator setDuration(long duration) {
        try {
            // The assignment runs before the wrapped call, so getDuration returns the long as
            // given even when the wrapped animator throws IllegalStateException. Only the wrapped
            // animator sees the value narrowed to int.
            animator.setDuration((int) (this.duration = duration));
        } catch (IllegalStateException e) {
         // Sometimes fails
        }
        return this;
    }

    @Override
    public void setStartDelay(long startDelay) {
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void setInterpolator(TimeInterpolator value) {
        try {
            // The platform interpolator is passed on as a method reference to its
            // getInterpolation, which maps the elapsed fraction to the interpolated fraction.
            animator.setInterpolator(value::getInterpolation);
        } catch (IllegalStateException e) {
            // Sometimes fails
        }
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    @Override
    public void start() {
        animator.start();
    }

    @Override
    public void end() {
        animator.end();
    }

    @Override
    public void setupEndValues() {
        animator.setupEndValues();
    }

    @Override
    public void setupStartValues() {
        animator.setupStartValues();
    }

    @Override
    public void cancel() {
        animator.cancel();
    }

    @Override
    public long getStartDelay() {
        return 0;
    }

    @Override
    public void addListener(Animator.AnimatorListener listener) {
        // A null listener is dropped rather than wrapped.
        if (listener == null) return;
        
        // Each registration adds its own adapter. The adapter forwards every callback with this
        // bridge, not the wrapped animator, so listeners see the object they were registered on.
        animator.addListener(new SupportAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart() {
                listener.onAnimationStart(SupportAnimatorBridge.this);
            }

            @Override
            public void onAnimationEnd() {
                listener.onAnimationEnd(SupportAnimatorBridge.this);
            }

            @Override
            public void onAnimationCancel() {
                listener.onAnimationCancel(SupportAnimatorBridge.this);
            }

            @Override
            public void onAnimationRepeat() {
                listener.onAnimationRepeat(SupportAnimatorBridge.this);
            }
        });
    }
}
