/*
 * Gives callers one fluent API over whichever preloader a view holds: a PreloaderCoverView, a
 * PreloaderBoxView, or neither. The constructor picks the preloader, either the view itself or its
 * child with the preloader id. It wraps that preloader in a PreloaderAdaptee whose overrides
 * forward to the matching view type. Anything a handler does not override falls to the base class.
 * There, setters, hide and show do nothing, and a countdown completes at once, so any method may
 * be called on any adapter.
 */
package com.obrera.library.widget.preloader;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.obrera.library.R;

import rx.Observable;

public class PreloaderViewAdapter {

	final View view;
	private final PreloaderAdaptee preloader;

	PreloaderViewAdapter(View view) {
		this.view = view;

		// A null view, or one without a matching child, reaches createHandler's fallback and gets
		// the do-nothing handler.
		if (view instanceof PreloaderCoverView || view instanceof PreloaderBoxView) {
			preloader = createHandler(view);
		} else {
			preloader = createHandler(view == null ? null : view.findViewById(R.id.preloader));
		}
	}

	public PreloaderViewAdapter setScrimColor(Integer color) {
		preloader.setScrimColor(color);
		return this;
	}

	public PreloaderViewAdapter setBackgroundColor(Integer color) {
		preloader.setBackgroundColor(color);
		return this;
	}

	public PreloaderViewAdapter setColor(Integer color) {
		preloader.setColor(color);
		return this;
	}

	public PreloaderViewAdapter setGravity(int gravity) {
		preloader.setGravity(gravity);
		return this;
	}

	public PreloaderViewAdapter setMargins(int left, int top, int right, int bottom) {
		preloader.setMargins(left, top, right, bottom);
		return this;
	}

	public PreloaderViewAdapter setLogoVisible(boolean visible) {
		preloader.setLogoVisible(visible);
		return this;
	}

	public void hide() {
		preloader.hide();
	}

	/**
	 * Passes a non-null progress with cancellable and shadow both set.
	 */
	public void show(String title, Integer progress) {
		preloader.show(title, progress, true, true);
	}

	public void show(@StringRes int title, boolean cancellable) {
		show(getString(title), cancellable);
	}

	/**
	 * Returns "?" when there is no context, as with the do-nothing handler.
	 */
	private String getString(@StringRes int stringResource) {
		final Context context = preloader.getContext();
		return context == null ? "?" : context.getString(stringResource);
	}

	/**
	 * The flag becomes the progress value, 1 or null: the cover shows its spinner only for a
	 * non-null value, and the box handler picks between its two showProgress forms by it.
	 */
	public void show(String title, boolean cancellable) {
		preloader.show(title, cancellable ? 1 : null, false, true);
	}

	/**
	 * No progress and no shadow.
	 */
	public void showMessage(String text) {
		preloader.show(text, null, false, false);
	}

	public void show(@StringRes int title, @StringRes int ok, View.OnClickListener ok_callback, View.OnClickListener cancel_callback) {
		preloader.show(title, ok, ok_callback, cancel_callback);
	}

	public Observable<Void> showWithCountdown(@StringRes int title, boolean multiline) {
		return showWithCountdown(getString(title), multiline);
	}

	public Observable<Void> showWithCountdown(CharSequence title, boolean multiline) {
		// The countdown is fixed at 20 seconds.
		return preloader.showWithCountdown(20, title, multiline);
	}

	/**
	 * Base handler: subclasses override only what their view supports, and getContext returns null
	 * here.
	 */
	private abstract class PreloaderAdaptee {
		protected void setScrimColor(@Nullable Integer backgroundColor) {
		}

		protected void setBackgroundColor(@Nullable Integer backgroundColor) {
		}

		protected void setColor(@Nullable Integer textColor) {
		}

		protected void setGravity(int gravity) {
		}

		protected void setMargins(int left, int top, int right, int bottom) {
		}

		protected void setLogoVisible(boolean visible) {
		}

		protected void hide() {
		}

		protected void show(@NonNull String title, @Nullable Integer progress, boolean cancellable, boolean shadow) {
		}

		protected void show(@StringRes int title, @StringRes int ok, View.OnClickListener ok_callback, View.OnClickListener cancel_callback) {
		}

		protected Observable<Void> showWithCountdown(long seconds, CharSequence text, boolean multiline) {
			return Observable.empty();
		}

		@Nullable
		protected Context getContext() {
			return null;
		}
	}

	private PreloaderAdaptee createHandler(View view) {
		if (view instanceof PreloaderBoxView) {
			return createHandlerPreloaderBox((PreloaderBoxView) view);
		} else if (view instanceof PreloaderCoverView) {
			return createHandlerPreloaderCoverView((PreloaderCoverView) view);
		}else {
			return new PreloaderAdaptee() {
			};
		}
	}

	/**
	 * Box handler; color, gravity, margins, logo and countdown keep the base behaviour.
	 */
	private PreloaderAdaptee createHandlerPreloaderBox(PreloaderBoxView view) {
		return new PreloaderAdaptee() {
			@Override
			public void hide() {
				view.hideProgress();
			}

			@Override
			public void show(@StringRes int title, @StringRes int ok, View.OnClickListener ok_callback, View.OnClickListener cancel_callback) {
				// Shows only the title, as a plain progress with shadow; the OK text and both
				// callbacks are not used.
				show(view.getContext().getString(title), null, false, true);
			}

			@Override
			public Context getContext() {
				return view.getContext();
			}

			@Override
			protected void setScrimColor(@Nullable Integer backgroundColor) {
				view.setScrimColor(backgroundColor);
			}

			@Override
			protected void setBackgroundColor(@Nullable Integer backgroundColor) {
				view.setMainBackgroundColor(backgroundColor);
			}

			@Override
			protected void show(@NonNull String title, @Nullable Integer progress, boolean cancellable, boolean shadow) {
				// A null progress picks the two-argument showProgress; otherwise the progress and
				// cancellable flag are passed on.
				if (progress == null) {
					view.showProgress(title, shadow);
				} else {
					view.showProgress(title, progress, cancellable, shadow);
				}
			}
		};
	}

	/**
	 * Cover handler; the scrim color keeps the base no-op.
	 */
	private PreloaderAdaptee createHandlerPreloaderCoverView(PreloaderCoverView view) {
		return new PreloaderAdaptee() {
			@Override
			public void hide() {
				view.cancel();
			}

			@Override
			protected void show(@NonNull String title, @Nullable Integer progress, boolean cancellable, boolean shadow) {
				// The cover takes no progress value, so a non-null progress only switches its
				// spinner on, and cancellable and shadow are not used.
				view.show(title, progress != null);
			}

			@Override
			public void show(@StringRes int title, @StringRes int ok, View.OnClickListener ok_callback, View.OnClickListener cancel_callback) {
				view.show(title, ok, ok_callback, cancel_callback);
			}

			@Override
			protected Observable<Void> showWithCountdown(long seconds, CharSequence text, boolean multiline) {
				return view.showWithCountdown(seconds, text, multiline);
			}

			@Override
			public Context getContext() {
				return view.getContext();
			}

			@Override
			protected void setBackgroundColor(@Nullable Integer backgroundColor) {
				view.setMainBackgroundColor(backgroundColor);
			}

			@Override
			protected void setColor(@Nullable Integer textColor) {
				view.setMainColor(textColor);
			}

			@Override
			protected void setGravity(int gravity) {
				view.setGravity(gravity);
			}

			@Override
			protected void setMargins(int left, int top, int right, int bottom) {
				view.setMargins(left, top, right, bottom);
			}

			@Override
			protected void setLogoVisible(boolean visible) {
				view.setLogoVisible(visible);
			}
		};
	}

	/**
	 * White at alpha 126 of 255, roughly half opaque.
	 */
	public static final int COLOR_TRANSPARENT = Color.argb(126, 255, 255, 255);

}
