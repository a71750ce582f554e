/*
 * Builds the button's side of the morph. It scales and moves the button onto the paper's circle,
 * animates it back, resets it instantly, and blends a multiply tint between two colours.
 */
package com.obrera.library.widget.fab.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

class FabAnimation {
    private final ArgbEvaluator evaluator = new ArgbEvaluator();

    Animator createAnimatorOpen(final FloatingActionButton button, final FabAnimationData data) {
        // Makes the button's width equal the circle's diameter; for example, radius 40 and button
        // width 56 give 80 / 56 ≈ 1.43.
        final float scale = data.radius * 2 / data.fabSize.x;

        final AnimatorSet animatorSet = new AnimatorSet();
        // For example, margin 16, button width 56, paper width 300 and centre x 150 give
        // translationX = -16 + 28 - 300 + 150 = -138 px; the value is negated in right-to-left
        // layouts.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(button, "scaleX", 1, scale),
                ObjectAnimator.ofFloat(button, "scaleY", 1, scale),
                ObjectAnimator.ofFloat(button, "translationX", 0, (com.obrera.library.services.utility.System.isRTL(button.getContext()) ? -1 : 1) * (-data.margin + data.fabSize.x / 2 - data.paperWidth + data.center.x)),
                ObjectAnimator.ofFloat(button, "translationY", 0, -data.margin + data.fabSize.y / 2 - data.paperHeight + data.center.y)
        );
        return animatorSet;
    }

    /**
     * Animates from whatever transform the button has now back to identity, so it also works from
     * a partly finished open.
     */
    Animator createAnimatorClose(final FloatingActionButton button) {
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(button, "scaleX", button.getScaleX(), 1),
                ObjectAnimator.ofFloat(button, "scaleY", button.getScaleY(), 1),
                ObjectAnimator.ofFloat(button, "translationX", button.getTranslationX(), 0),
                ObjectAnimator.ofFloat(button, "translationY", button.getTranslationY(), 0)
        );
        return animatorSet;
    }

    /**
     * Applies a close's end state at once; this tint goes on getBackground, while the animated
     * tint uses getContentBackground.
     */
    void closeInstant(final FloatingActionButton button, final int color) {
        button.setScaleX(1);
        button.setScaleY(1);
        button.setTranslationX(0);
        button.setTranslationY(0);
        button.getBackground().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
    }

    /**
     * The evaluator is used only for its side effect: each frame it blends the two ARGB colours,
     * applies the result as a multiply filter and returns null, so the animated value itself is
     * never read.
     */
    Animator createAnimatorTint(final FloatingActionButton button, final int colorFrom, final int colorTo) {
        final Drawable background = button.getContentBackground();
        return ValueAnimator.ofObject((animator, from, to) -> {
            background.setColorFilter((Integer) evaluator.evaluate(animator, from, to), PorterDuff.Mode.MULTIPLY);
            background.invalidateSelf();
            return null;
        }, colorFrom, colorTo);
    }
}
