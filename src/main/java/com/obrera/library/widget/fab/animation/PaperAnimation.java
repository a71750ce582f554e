/*
 * Builds the paper's circular reveal between the small circle and the large one, plus the fade of
 * its content.
 */
package com.obrera.library.widget.fab.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import com.obrera.library.widget.popupview.PopupView;

import io.codetail.animation.ViewAnimationUtils;

class PaperAnimation {
    Animator createAnimatorOpen(View paper, FabAnimationData data) {
        return createAnimator(paper, data, true);
    }

    Animator createAnimatorClose(View view, FabAnimationData data) {
        return createAnimator(view, data, false);
    }

    private Animator createAnimator(final View paper, final FabAnimationData data, boolean open) {
        try {
            // Open grows from radius to radiusBig and close shrinks back; the reveal is wrapped in
            // SupportAnimatorBridge so it can be used as an Animator.
            return new SupportAnimatorBridge(ViewAnimationUtils.createCircularReveal(paper, data.center.x, data.center.y,
                    open ? data.radius : data.radiusBig, open ? data.radiusBig : data.radius));
        } catch (final IllegalStateException ex) {
            return null;
        }
    }

    Animator createAnimatorContent(final PopupView paper, final float fade0, final float fade1) {
        // Animates the view's contentAlpha property, for example from 0 to 1 when opening.
        return ObjectAnimator.ofFloat(paper, "contentAlpha", fade0, fade1);
    }
}
