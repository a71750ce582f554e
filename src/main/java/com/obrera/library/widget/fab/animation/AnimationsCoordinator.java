/*
 * Morphs a floating action button into a popup paper and back. Opening scales and moves the button
 * toward the paper's circle centre while tinting it, then plays a circular reveal of the paper and
 * fades its content in. Closing runs the reverse, paper first and then the button. Each phase
 * takes DURATION/2 and the two phases play in sequence; when instant, everything plays together
 * with zero duration. The open field flips as soon as an animation starts, and
 * animationInProgress, kept under lock, blocks new open or close calls until the last animator's
 * end listener clears it.
 */
package com.obrera.library.widget.fab.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obrera.library.services.rx.RxSchedulers;
import com.obrera.library.services.rx.RxUtils;
import com.obrera.library.widget.popupview.PopupView;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class AnimationsCoordinator {
    /**
     * Total time of an animated open or close, split evenly between its two phases.
     */
    private static final long DURATION = 500;

    private final int radiusCircleMedium;
    private final int circleMarginInPaper;

    private final int colorFab, colorPaper;

    private final Point size = new Point();
    private final FloatingActionButton button;
    private final PopupView paper;

    private final FabAnimation animationFab;
    private final PaperAnimation animationPaper;

    /**
     * Set when an open or close animation starts and cleared when its last animator ends or is
     * cancelled; every read and write of it happens under lock.
     */
    private boolean animationInProgress = false;
    /**
     * Flips when an animation starts, not when it ends.
     */
    private boolean open = false;
    private boolean disposed = false;
    private final Object lock = new Object();

    public AnimationsCoordinator(final FloatingActionButton fab, final PopupView paper,
                                 final Point paperSize, final int circleMarginInPaper,
                                 final int radiusCircleMedium, final int colorFab, final int colorPaper) {
        this.radiusCircleMedium = radiusCircleMedium;
        this.circleMarginInPaper = circleMarginInPaper;

        this.colorFab = colorFab;
        this.colorPaper = colorPaper;

        this.size.set(paperSize.x, paperSize.y);

        this.button = fab;
        this.paper = paper;

        this.animationFab = new FabAnimation();
        this.animationPaper = new PaperAnimation();

        // The paper stays hidden until an open makes it visible.
        paper.setVisibility(View.INVISIBLE);
    }

    public void open(final boolean instant, final Runnable onOpen) {
        final boolean animationInProgress;
        synchronized (lock) {
            animationInProgress = this.animationInProgress;
        }

        // Ignored while disposed, while animating or when already open.
        if (disposed || animationInProgress || open) return;

        final FabAnimationData data = new FabAnimationData(button, size.x, size.y, circleMarginInPaper, radiusCircleMedium);

        final Animator animatorPaper = animationPaper.createAnimatorOpen(paper, data);
        // A null reveal means createCircularReveal threw, so the open is abandoned with no state
        // change.
        if (animatorPaper == null) return;

        open = true;
        synchronized (lock) {
            this.animationInProgress = true;
        }

        // Instant opens swap visibility now; otherwise the swap happens when the paper reveal
        // starts, after the button phase.
        if (instant) {
            paper.setVisibility(View.VISIBLE);
            button.setVisibility(View.INVISIBLE);
        } else {
            animatorPaper.addListener(new AnimatorListenerCoordinator() {
                @Override
                public void onAnimationStart(Animator animator) {
                    paper.setVisibility(View.VISIBLE);
                    button.setVisibility(View.INVISIBLE);
                }
            });
        }

        final Animator animatorContent = animationPaper.createAnimatorContent(paper, 0, 1);
        // The content fade ends last, so its listener clears animationInProgress and runs onOpen.
        animatorContent.addListener(new AnimatorListenerFinish(onOpen));

        // The button's scale, move and tint play first, then the paper reveal together with the
        // content fade.
        animate(createSet(
                animationFab.createAnimatorOpen(button, data),
                animationFab.createAnimatorTint(button, colorFab, colorPaper)
        ), createSet(animatorPaper, animatorContent), instant);
    }

    /**
     * Polls every 20 ms for at most 100 tries, so it gives up after about 2 seconds even if an
     * animation is still running; interruptions are ignored.
     */
    final void waitWhileAnimating() {
        for (int i = 0; i < 100; i++) {
            synchronized (lock) {
                if (!animationInProgress) break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * The returned Observable completes once any needed close has finished; setting disposed first
     * blocks all later open and close calls.
     */
    public Observable<Void> dispose(final boolean instant) {
        return RxUtils.<Void>background(subscriber -> {
            disposed = true;
            waitWhileAnimating();
            if (open) {
                // closeInternal changes views, so it runs on the main thread; the second wait runs
                // on the thread pool before completion is signalled.
                Observable.<Void>create(subscriberForward -> {
                    closeInternal(instant, null);
                    subscriberForward.onCompleted();
                }).subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(RxSchedulers.threadPool())
                        .subscribe(new Subscriber<Void>() {
                            @Override
                            public void onCompleted() {
                                waitWhileAnimating();
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onError(Throwable e) {
                            }

                            @Override
                            public void onNext(Void aVoid) {
                            }
                        });
            } else {
                subscriber.onCompleted();
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    public void close(final boolean instant, final Runnable onClose) {
        final boolean animationInProgress;
        synchronized (lock) {
            animationInProgress = this.animationInProgress;
        }

        if (disposed || animationInProgress || !open) return;

        closeInternal(instant, onClose);
    }

    private void closeInternal(final boolean instant, final Runnable onClose) {
        // When the paper is detached from any parent, no reveal is played: state is reset and
        // onClose runs at once.
        if (paper.getParent() == null) {
            open = false;
            synchronized (lock) {
                this.animationInProgress = false;
            }
            if (onClose != null) {
                onClose.run();
            }
            return;
        }

        // Only dispose reaches this point with disposed set, because close returns early; an
        // instant dispose resets the button's transform and tint and hides both views without
        // animating, and onClose is not run.
        if (disposed && instant) {
            animationFab.closeInstant(button, colorFab);
            paper.setVisibility(View.INVISIBLE);
            button.setVisibility(View.INVISIBLE);
            return;
        }

        final FabAnimationData data = new FabAnimationData(button, size.x, size.y, circleMarginInPaper, radiusCircleMedium);

        final Animator animatorPaper = animationPaper.createAnimatorClose(paper, data);
        if (animatorPaper == null) return;

        open = false;
        synchronized (lock) {
            this.animationInProgress = true;
        }

        // Below Lollipop the button is made visible before the reveal plays instead of after it
        // ends.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            button.setVisibility(View.VISIBLE);
        }

        // The button comes back only when the paper shrink ends, or is cancelled, since the base
        // listener routes cancel to end.
        animatorPaper.addListener(new AnimatorListenerCoordinator() {
            @Override
            public void onAnimationEnd(Animator animator) {
                paper.setVisibility(View.INVISIBLE);
                button.setVisibility(View.VISIBLE);
            }
        });

        final Animator animatorFab = animationFab.createAnimatorClose(button);
        // The button's return movement ends last, so its listener clears animationInProgress and
        // runs onClose.
        animatorFab.addListener(new AnimatorListenerFinish(onClose));

        // The paper shrink and content fade-out play first, then the tint back and the button's
        // return.
        animate(createSet(animatorPaper, animationPaper.createAnimatorContent(paper, 1, 0)),
                createSet(animationFab.createAnimatorTint(button, colorPaper, colorFab), animatorFab), instant);
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isAnimating() {
        synchronized (lock) {
            return animationInProgress;
        }
    }

    private Animator createSet(final Animator... animators) {
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        return animatorSet;
    }

    /**
     * For example, a non-instant call gives 250 ms to in, accelerating, then 250 ms to out,
     * decelerating; an instant call plays both together with 0 ms.
     */
    private void animate(final Animator in, final Animator out, final boolean instant) {
        final long duration = instant ? 0 : DURATION / 2;
        in.setDuration(duration);
        out.setDuration(duration);

        final AnimatorSet animatorSet = new AnimatorSet();
        if (instant) {
            animatorSet.playTogether(in, out);
        } else {
            in.setInterpolator(new AccelerateInterpolator());
            out.setInterpolator(new DecelerateInterpolator());
            animatorSet.playSequentially(in, out);
        }
        animatorSet.start();
    }

    /**
     * Cancel is routed to onAnimationEnd so that cleanup done at the end also runs when an
     * animation is cancelled.
     */
    private class AnimatorListenerCoordinator implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
        }

        @Override
        public void onAnimationCancel(final Animator animator) {
            onAnimationEnd(animator);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    }

    /**
     * Clears the in-progress flag and runs the optional callback when its animator ends.
     */
    private class AnimatorListenerFinish extends AnimatorListenerCoordinator {
        private final Runnable onFinished;

        private AnimatorListenerFinish(final Runnable onFinished) {
            this.onFinished = onFinished;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            synchronized (lock) {
                animationInProgress = false;
            }
            if (onFinished != null) {
                onFinished.run();
            }
        }
    }
}
