/*
 * Cross-fades between two drawables stacked in a LayerDrawable and can switch on its own every few
 * seconds. animateToNextImage fades the top image out to reveal the other one. It then reorders
 * the layers so the new image is on top and restores the old one's alpha underneath, ready for the
 * next swap. Auto-play schedules each switch with a delayed Rx subscription on the main thread and
 * re-queues it after every finished animation.
 */
package com.obrera.library.activity.fragment.dialog.purchase;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class SnapshotDrawableAnimation extends LayerDrawable {

    private static final int AUTO_PLAY_DELAY = 5 * 1000;
    private static final int ANIMATION_DURATION_STEP_0 = 750;
    private static final int ANIMATION_DURATION_STEP_1 = 500;

    private final Drawable[] drawables;
    private boolean animating = false;
    /**
     * Index into drawables of the image currently drawn on top. It starts at 1 because a
     * LayerDrawable draws layer 1 last.
     */
    private int main = 1;
    private Subscription autoPlaySubscription = null;
    private boolean autoPlayEnabled = false;

    private SnapshotDrawableAnimation(Drawable[] drawables) {
        super(drawables);
        this.drawables = drawables;
        // Layer ids equal the layer indexes, so setDrawableByLayerId can later swap which drawable
        // sits in each slot.
        setId(0, 0);
        setId(1, 1);
    }

    public SnapshotDrawableAnimation(Context context, @DrawableRes int left, @DrawableRes int right) {
        // Each drawable is mutated so that alpha changes here don't spread to other drawables
        // loaded from the same resource.
        this(new Drawable[]{
                ContextCompat.getDrawable(context, left).mutate(),
                ContextCompat.getDrawable(context, right).mutate(),
        });
    }

    void setAutoPlayEnabled(boolean enabled) {
        autoPlayEnabled = enabled;
        queueNextAutoPlay();
    }

    void animateToNextImage() {

        if (animating) return;

        final int fadeOut = main,
                fadeIn = main == 1 ? 0 : 1;

        Drawable oldImage = drawables[fadeOut],
                newImage = drawables[fadeIn];

        // main is switched before the animation runs, so the next call fades out the image just
        // brought in.
        main = fadeIn; // set next animation (in) as main image
        animating = true;

        AnimatorSet animator = new AnimatorSet();
        animator.playSequentially(
                animateToNextImageStep0(oldImage),
                animateToNextImageStep1(oldImage, newImage)
        );
        animator.start();
    }

    private Animator animateToNextImageStep0(Drawable oldImage) {
        Animator animator = ObjectAnimator.ofInt(oldImage, "alpha", 255, 0);
        animator.setDuration(ANIMATION_DURATION_STEP_0).setInterpolator(new DecelerateInterpolator());
        return animator;
    }

    private Animator animateToNextImageStep1(Drawable oldImage, Drawable newImage) {

        // This step fades the old image back in while it lies hidden under the new one, so both
        // are opaque once the swap is done.
        Animator animator = ObjectAnimator.ofInt(oldImage, "alpha", 0, 255);
        oldImage.setAlpha(0);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Both slots are cleared and refilled, which moves the old image to bottom layer 0
                // under the fully visible new image in layer 1. This keeps drawables[main] on top
                // for the next call.
                setDrawableByLayerId(0, null);
                setDrawableByLayerId(1, null);
                setDrawableByLayerId(0, oldImage);
                setDrawableByLayerId(1, newImage);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                oldImage.setAlpha(255);
                queueNextAutoPlay();
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // Cancel ends the same way, so an interrupted animation still restores alpha,
                // re-arms auto-play and unblocks animateToNextImage.
                onAnimationEnd(animator);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.setDuration(ANIMATION_DURATION_STEP_1).setInterpolator(new AccelerateInterpolator());
        return animator;
    }

    private void queueNextAutoPlay() {
        // Any pending switch is dropped first, so at most one delayed switch is queued.
        if (autoPlaySubscription != null) {
            autoPlaySubscription.unsubscribe();
        }

        if (autoPlayEnabled) {
            // Example: a switch's two steps take 750 + 500 = 1250 ms, and onAnimationEnd
            // re-queues. The next switch therefore fires 5000 ms after that end, about 6250 ms
            // after the previous start. The enabled flag is checked again when the delay expires,
            // so disabling auto-play in the meantime skips the switch.
            autoPlaySubscription = Observable.create((Observable.OnSubscribe<Void>) subscriber -> {
                if (autoPlayEnabled) {
                    animateToNextImage();
                    autoPlaySubscription = null;
                }
                subscriber.onCompleted();
                queueNextAutoPlay();
            }).subscribeOn(AndroidSchedulers.mainThread())
                    .delaySubscription(AUTO_PLAY_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe();
        }
    }
}
