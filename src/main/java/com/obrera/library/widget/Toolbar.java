package com.obrera.library.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.obrera.library.activity.helper.ui.UiState;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The app toolbar: one color for title and icons, one for the background, and an animated change
 * of both to the colors of a screen's UiState.
 */
public class Toolbar extends androidx.appcompat.widget.Toolbar {

	/**
	 * Blend length in milliseconds.
	 */
	private static final long DURATION = 300;

	private final ArgbEvaluator evaluator = new ArgbEvaluator();

	/**
	 * The starting colors of the first blend if setColors was never called.
	 */
	private int color = Color.WHITE;
	private int colorBackground = Color.TRANSPARENT;
	private ValueAnimator animator = null;

	public Toolbar(Context context) {
		super(context);
	}

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setColors(int color, int colorBackground) {
		this.color = color;
		this.colorBackground = colorBackground;

		setBackgroundColor(colorBackground);
		setTitleTextColor(color);
		setSubtitleTextColor(color);
		com.obrera.library.widget.drawable.Drawable.tint(getNavigationIcon(), color);
		com.obrera.library.widget.drawable.Drawable.tint(getOverflowIcon(), color);
	}

	/**
	 * Blends from the current colors to the state's colors, then emits once and completes. A new
	 * call cancels a running blend, which then completes at once.
	 */
	public Observable<Void> goToState(final UiState state) {
		// Nothing runs until the Observable is subscribed, and each subscription starts a new
		// blend. subscribeOn keeps the animator on the main thread.
		return Observable.create((Observable.OnSubscribe<Void>) subscriber -> {
			if (animator != null) {
				// Cancelling runs the old blend's end listener now, while this.animator still
				// points to it. The old blend therefore jumps to its own target colors, emits and
				// completes.
				animator.cancel();
			}

			// Read after the cancel, so the new blend starts from the colors the cancelled one
			// left.
			final int colorFrom = color;
			final int colorBackgroundFrom = colorBackground;
			// The local copy lets the end listener tell whether a newer blend has replaced this
			// one.
			final ValueAnimator animator = this.animator = ValueAnimator.ofFloat(0, 1).setDuration(DURATION);

			animator.addUpdateListener(a -> {
				final float fraction = a.getAnimatedFraction();
				// Fraction 0 gives the starting colors and 1 gives the state's colors, for both
				// text and background.
				setColors((Integer) evaluator.evaluate(fraction, colorFrom, state.colorToolbar),
						(Integer) evaluator.evaluate(fraction, colorBackgroundFrom, state.colorToolbarBackground));
			});
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator a) {
					// Only the latest blend sets the final colors and clears the field. A replaced
					// blend still emits and completes.
					if (Toolbar.this.animator == animator) {
						Toolbar.this.animator = null;
						setColors(state.colorToolbar, state.colorToolbarBackground);
					}
					subscriber.onNext(null);
					subscriber.onCompleted();
				}
			});
			animator.start();
		}).subscribeOn(AndroidSchedulers.mainThread());
	}
}
