/*
 * Drives a floating action button that expands into a popup, plus a second button that shows a
 * spinner in its place. The constructor tints both buttons and hides the popup. setupCoordinator
 * then waits until the container has been measured, wraps the popup in a RevealFrameLayout
 * anchored at the bottom end, and builds the AnimationsCoordinator. open and close delegate to the
 * coordinator. Once an animation finishes, they attach or detach the listeners that close the
 * popup on an outside touch or a close click. The coordinator reference is read under lock. Until
 * it exists, or after dispose, open and close do nothing.
 */
package com.obrera.library.widget.fab.helper;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obrera.library.R;
import com.obrera.library.services.rx.RxUtils;
import com.obrera.library.widget.fab.animation.AnimationsCoordinator;
import com.obrera.library.widget.popupview.PopupView;
import com.obrera.library.widget.preloader.PreloaderDrawable;

import io.codetail.widget.RevealFrameLayout;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

@SuppressWarnings("ConstantConditions")
public class HelperFab {
    /**
     * Multiplied onto both button backgrounds and also handed to the coordinator together with
     * white.
     */
    private static final int COLOR_FAB = 0xFFF1453D;

    private final ViewGroup contentViewContainer;
    private final PopupView contentView;
    private final FloatingActionButton button;
    private final FloatingActionButton buttonPreloader;

    /**
     * Set once, inside dispose. After that, setupCoordinator, open, close and setButtonPreloader
     * all return without acting.
     */
    private boolean disposed = false;

    /**
     * Stays null until the container has a measured size; read and written under lock.
     */
    private AnimationsCoordinator coordinator = null;

    private final Object lock = new Object();

    public HelperFab(final ViewGroup contentViewContainer, FloatingActionButton button, FloatingActionButton buttonPreloader, final boolean matchHeight, PopupView contentView) {
        this.contentViewContainer = contentViewContainer;
        this.contentView = contentView;
        this.button = button;
        this.buttonPreloader = buttonPreloader;

        // The preloader button shows a white spinner. Its background gets the same tint, and
        // invalidateSelf forces a redraw with the new filter.
        buttonPreloader.setImageDrawable(new PreloaderDrawable(button.getContext(), Color.WHITE, R.dimen.fab_preloader_padding));
        Drawable buttonPreloaderBackgroud = buttonPreloader.getContentBackground();
        buttonPreloaderBackgroud.setColorFilter(COLOR_FAB, PorterDuff.Mode.MULTIPLY);
        buttonPreloaderBackgroud.invalidateSelf();

        button.setImageDrawable(com.obrera.library.widget.drawable.Drawable.vector(contentView.getContext(), R.drawable.icon_plus_fab, Color.WHITE));
        // Both buttons are white under a colour filter: the animations turn the filter from the
        // button's colour to the popup's and back.
        button.getContentBackground().setColorFilter(COLOR_FAB, PorterDuff.Mode.MULTIPLY);

        // The popup stays hidden until setButtonPreloader finds it open with neither flag set.
        contentView.setVisibility(View.INVISIBLE);

        // Twenty retries at 500 ms each give up to about ten seconds. If the container is never
        // measured, the coordinator stays null and open and close never act.
        setupCoordinator(contentViewContainer, contentView, matchHeight, 20);
    }

    private void setupCoordinator(final ViewGroup contentViewContainer, final PopupView contentView, final boolean matchHeight, final int retries) {
        if (disposed) return;
        // A zero measured size means layout has not run yet, and the popup cannot be sized against
        // the container.
        if (contentViewContainer.getMeasuredWidth() == 0 || contentViewContainer.getMeasuredHeight() == 0) {
            if (retries > 0)
                contentViewContainer.postDelayed(() -> setupCoordinator(contentViewContainer, contentView, matchHeight, retries - 1), 500);
            return;
        }

        final int separation = contentViewContainer.getResources().getDimensionPixelSize(R.dimen.editor_popup_margin);
        final int compensation = -separation;
        // AT_MOST lets the popup take its natural size, capped by the container. The result is
        // recorded in size for the coordinator.
        contentView.measure(
                View.MeasureSpec.makeMeasureSpec(contentViewContainer.getMeasuredWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(contentViewContainer.getMeasuredHeight(), View.MeasureSpec.AT_MOST));
        final Point size = new Point(contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
        // The popup's width always wraps its content. Its height fills the parent only when
        // matchHeight is set.
        FrameLayout.LayoutParams lpPopup = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, matchHeight ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT);
        lpPopup.gravity = Gravity.END | Gravity.BOTTOM;
        RevealFrameLayout popupContainer = new RevealFrameLayout(contentViewContainer.getContext());
        popupContainer.addView(contentView, lpPopup);
        FrameLayout.LayoutParams lpPopupContainer = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lpPopupContainer.gravity = Gravity.END | Gravity.BOTTOM;
        contentViewContainer.addView(popupContainer, lpPopupContainer);
        // The coordinator is still null here, so this shows the main button and hides the
        // preloader.
        setButtonIcon(false);

        synchronized (lock) {
            // The last size argument is half of the smaller of the width minus six margins and the
            // height minus four margins. For example, a 400x300 popup with a 10 px margin gives
            // min((400-60)/2, (300-40)/2) = min(170, 130) = 130.
            coordinator = new AnimationsCoordinator(button, contentView, size, compensation, Math.min(
                    (size.x - (separation * 6)) / 2,
                    (size.y - (separation * 4)) / 2), COLOR_FAB, Color.WHITE);
        }
    }

    /**
     * The coordinator is copied under lock and then used outside it. The touch and close listeners
     * are installed only once the open animation reports completion.
     */
    public void open(boolean immediately) {
        AnimationsCoordinator c;
        synchronized (lock) {
            c = coordinator;
        }
        if (disposed || c == null ) return;
        c.open(immediately, ()-> setupListeners(true));
    }

    /**
     * The callback may be null. It runs after the listeners are removed. If the coordinator is
     * missing or the helper is disposed, the callback never runs.
     */
    public void close(final Runnable callback) {
        AnimationsCoordinator c;
        synchronized (lock) {
            c = coordinator;
        }
        if (disposed || c == null) return;
        c.close(false, ()-> {
            setupListeners(false);
            if (callback != null) callback.run();
        });
    }

    /**
     * With button set, both buttons and the popup are hidden. Otherwise the popup shows only while
     * it is open and no preloader is requested, and setButtonIcon swaps the two buttons. isOpen
     * takes lock again, which works because Java monitors are reentrant.
     */
    public void setButtonPreloader(boolean preloader, boolean button) {
        synchronized (lock) {
            if (!disposed) {
                this.contentView.setVisibility(!isOpen() || button || preloader ? View.INVISIBLE : View.VISIBLE);
                if (button) {
                    this.button.setVisibility(View.INVISIBLE);
                    this.buttonPreloader.setVisibility(View.INVISIBLE);
                } else {
                    setButtonIcon(preloader);
                }
            }
        }
    }

    private void setButtonIcon(boolean preloader) {
        // fab is the button to show and fab2 the one to hide. preloader selects which is which.
        FloatingActionButton fab = preloader ? this.buttonPreloader : this.button;
        FloatingActionButton fab2 = !preloader ? this.buttonPreloader : this.button;
        fab2.setVisibility(View.INVISIBLE);
        // While the popup is open, the main button stays hidden because the popup occupies its
        // place. The preloader is shown even when the popup is open.
        if (coordinator != null && coordinator.isOpen() && !preloader)
            fab.setVisibility(View.INVISIBLE);
        else
            fab.setVisibility(View.VISIBLE);
    }

    public boolean isOpen() {
        synchronized (lock) {
            return coordinator != null && coordinator.isOpen();
        }
    }

    /**
     * Nothing happens until subscription, and the work is subscribed on the main thread. A later
     * subscription after disposal just emits once and completes.
     */
    public Observable<Void> dispose(final boolean immediately) {
        return Observable
            .create(new Observable.OnSubscribe<Void>() {
                @Override
                public void call(Subscriber<? super Void> subscriber) {
                    synchronized (lock) {
                        if (disposed) {
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                            return;
                        }
                        // When the popup is closed and not animating, the buttons and popup are
                        // hidden first.
                        if (coordinator != null && !coordinator.isOpen() && !coordinator.isAnimating()) {
                            setButtonPreloader(false, true);
                        }
                        disposed = true;
                        setupListeners(false);
                        ((coordinator != null) ? coordinator.dispose(immediately).observeOn(AndroidSchedulers.mainThread()) : RxUtils.<Void>background(Observer::onCompleted)).subscribe(new Subscriber<Void>() {
                            @Override
                            public void onCompleted() {
                                finished(subscriber);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // An error is handled like completion, so the views are always
                                // cleaned up and the caller always gets its signal.
                                onCompleted();
                            }

                            @Override
                            public void onNext(Void v) {
                            }
                        });
                    }
                }

                private void finished(Subscriber<? super Void> subscriber) {
                    // The popup's parent is the RevealFrameLayout added in setupCoordinator;
                    // removing it detaches the whole popup.
                    contentViewContainer.removeView((View)contentView.getParent());
                    contentViewContainer.setBackground(null);
                    contentView.dispose();
                    button.setVisibility(View.INVISIBLE);
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }
            })
            .subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The touch listener returns false, so the touch still reaches other handlers after the close
     * attempt.
     */
    private void setupListeners(boolean set) {
        if (set) {
            contentViewContainer.setOnTouchListener((view, e) -> {
                closeIfCan();
                return false;
            });
            contentView.setOnCloseClickListener(view -> closeIfCan());
        } else {
            contentViewContainer.setOnTouchListener(null);
            contentViewContainer.setClickable(false);
            contentView.setOnCloseClickListener(null);
        }
    }

    /**
     * Closes only when the popup allows it; otherwise the touch or click is ignored.
     */
    private void closeIfCan() {
        if (this.contentView.getCanClose()) {
            this.close(null);
        }
    }
}
