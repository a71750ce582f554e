/*
 * Overlay that shows one of three things: a title with an optional spinner, a title with OK and
 * Cancel buttons, or a title above a seconds countdown that closes itself. The show methods and
 * the countdown all pass through setContent, which re-posts itself to the main thread when the
 * utility reports another thread, as cancel also does. A counter guarded by lock acts as a
 * generation token. Each countdown captures a new value and cancel bumps it, so updates from an
 * outdated countdown are dropped. The countdown's Observable completes after hiding the cover, or
 * errors once another show or cancel has taken over.
 */
package com.obrera.library.widget.preloader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obrera.library.R;
import com.obrera.library.services.rx.RxUtils;
import com.obrera.library.services.utility.StringUtils;

import rx.Observable;
import rx.Subscriber;

public class PreloaderCoverView extends FrameLayout {

	private TextView viewTitle = null;
	private TextView viewTimerTitle = null;
	private TextView viewTimerTitleMultiline = null;
	private TextView viewTimer = null;
	private ImageView viewIcon = null;
	private Button viewTimerButton = null;
	private Button viewButtonOk = null;
	private Button viewButtonCancel = null;
	private View viewContainerTimer = null;
	private View viewContainerMain = null;
	private LinearLayout viewContainer = null;
	private PreloaderBarView viewProgressBar = null;
	private View viewLayout = null;

	/**
	 * Generation counter, guarded by lock; every countdown start and every cancel increments it,
	 * and a countdown stays current only while it equals the value that countdown captured.
	 */
	private int inProgress = 0;
	/**
	 * Set by the skip button and read by the countdown loop, both under lock; a new countdown
	 * resets it.
	 */
	private boolean dismissTimerEarlier = false;

	private final Object lock = new Object();
	private View.OnClickListener buttonCloseListener = null;
	private View.OnClickListener buttonOkListener = null;
	private Drawable icon = null;

	public PreloaderCoverView(Context context) {
		super(context);
		initialize(context);
	}

	public PreloaderCoverView(Context context, AttributeSet set) {
		super(context, set);
		initialize(context);
	}

	public PreloaderCoverView(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
		initialize(context);
	}

	private void initialize(Context context) {
		inflate(context, R.layout.view_preloader_cover, this);

		viewTitle = findViewById(R.id.preloader_cover_text);
		viewTimerTitle = findViewById(R.id.preloader_cover_timer_title);
		viewTimerTitleMultiline = findViewById(R.id.preloader_cover_timer_title_multiline);
		viewTimer = findViewById(R.id.preloader_cover_timer);
		viewTimerButton = findViewById(R.id.preloader_cover_timer_button);
		viewButtonOk = findViewById(R.id.preloader_cover_button_ok);
		viewButtonCancel = findViewById(R.id.preloader_cover_button_cancel);
		viewContainerTimer = findViewById(R.id.preloader_cover_container_timer);
		viewContainerMain = findViewById(R.id.preloader_cover_container_main);
		viewProgressBar = findViewById(R.id.preloader_cover_progressbar);
		viewLayout = findViewById(R.id.preloader_cover_layout);
		viewContainer = findViewById(R.id.preloader_conver_container);
		viewIcon = findViewById(R.id.preloader_cover_image);

		// The untinted vector is kept in icon so setMainColor can tint from it again on later
		// calls.
		viewIcon.setImageDrawable(icon = com.obrera.library.widget.drawable.Drawable.vector(context, R.drawable.logo_preloader, Color.WHITE));
		// The link movement method is what lets links in the multiline title react to taps.
		viewTimerTitleMultiline.setMovementMethod(LinkMovementMethod.getInstance());
		viewTimerTitleMultiline.setLinksClickable(true);

		viewTimerButton.setOnClickListener(v -> {
			synchronized (lock) {
				dismissTimerEarlier = true;
			}
		});

		// The caller's callback runs before the cover hides, and the cover hides even when no
		// callback was set; the OK button below follows the same order.
		viewButtonCancel.setOnClickListener(v -> {
			final View.OnClickListener listener = buttonCloseListener;
			if (listener != null) {
				listener.onClick(v);
			}
			cancel();
		});

		viewButtonOk.setOnClickListener(v -> {
			final View.OnClickListener listener = buttonOkListener;
			if (listener != null) {
				listener.onClick(v);
			}
			cancel();
		});
	}

	void setLogoVisible(boolean visible) {
		viewIcon.setVisibility(visible ? VISIBLE : GONE);
	}

	/**
	 * Changes the inner container, not the cover; the cast requires the container's layout params
	 * to be FrameLayout params.
	 */
	void setMargins(int left, int top, int right, int bottom) {
		final LayoutParams layoutParams = (LayoutParams) viewContainer.getLayoutParams();
		layoutParams.setMargins(left, top, right, bottom);
		viewContainer.setLayoutParams(layoutParams);
	}

	void setGravity(int gravity) {
		final LayoutParams layoutParams = (LayoutParams) viewContainer.getLayoutParams();
		layoutParams.gravity = gravity;
		viewContainer.setLayoutParams(layoutParams);
	}

	/**
	 * A null color falls back to white, and the icon is re-tinted from the stored original each
	 * time.
	 */
	void setMainColor(Integer color) {
		if (color == null) {
			color = Color.WHITE;
		}
		viewTitle.setTextColor(color);
		viewTimerTitle.setTextColor(color);
		viewTimerTitleMultiline.setTextColor(color);
		viewTimer.setTextColor(color);
		viewTimerButton.setTextColor(color);
		viewButtonOk.setTextColor(color);
		viewButtonCancel.setTextColor(color);
		viewProgressBar.setColor(color);
		viewIcon.setImageDrawable(com.obrera.library.widget.drawable.Drawable.tint(icon, color));
	}

	/**
	 * Null means the toolbar background color from resources.
	 */
	void setMainBackgroundColor(Integer color) {
		if (color == null) {
			color = ContextCompat.getColor(getContext(), R.color.ui_toolbar_background);
		}
		viewLayout.setBackgroundColor(color);
	}

	/**
	 * cancel first invalidates any running countdown; the listeners are stored right away and stay
	 * until a later call replaces them.
	 */
	void show(int title, int okText, OnClickListener listenerOk, OnClickListener listenerCancel) {
		cancel();
		setContent(null, getContext().getString(title), false, null, getContext().getString(okText), false);
		buttonOkListener = listenerOk;
		buttonCloseListener = listenerCancel;
	}

	/**
	 * Passes no OK text, so the OK and Cancel buttons stay hidden.
	 */
	void show(String title, boolean showProgressBar) {
		cancel();
		setContent(null, title, showProgressBar, null, null, false);
	}

	/**
	 * timer is in seconds. The first setContent shows the full value, and the subscription redraws
	 * whenever the whole number of elapsed seconds changes.
	 */
	Observable<Void> showWithCountdown(long timer, CharSequence title, boolean multiline) {
		final int progress;

		synchronized (lock) {
			// Captured generation; any later cancel or countdown makes it stale.
			progress = ++inProgress;
			dismissTimerEarlier = false;
		}

		setContent(timer, title, false, progress, null, multiline);

		return RxUtils.background(new Observable.OnSubscribe<Void>() {
			// another show or cancel has taken over the cover
			private boolean isCanceled() {
				synchronized (lock) {
					return progress != inProgress;
				}
			}

			@Override
			public void call(Subscriber<? super Void> subscriber) {
				long timePast = 0;
				final long startTime = System.currentTimeMillis();

				while (true) {
					// Whole elapsed seconds: after 2.7 s, t is 2, so with timer 20 the label reads
					// 18.
					final long t = (long) Math.floor((System.currentTimeMillis() - startTime) / 1000f);
					if (timePast != t) {
						setContent(timer - t, title, false, progress, null, multiline);
						timePast = t;
					}

					// Ends once the full time has passed; a zero or negative timer ends on the
					// first pass.
					if (timePast >= timer) {
						break;
					}

					try {
						// Polls every 100 ms, so the label, skip and cancel checks lag by about
						// that much.
						Thread.sleep(100);
					} catch (InterruptedException ignored) {}

					// A skip ends the wait early but still completes normally, because it leaves
					// the generation unchanged.
					synchronized (lock) {
						if (dismissTimerEarlier) {
							break;
						}
					}

					if (isCanceled()) {
						break;
					}

				}

				// A moved-on generation becomes an error for the subscriber; otherwise this
				// countdown still owns the cover, so it hides it and completes.
				if (isCanceled()) {
					subscriber.onError(new Exception("Canceled"));
				} else {
					cancel();
					subscriber.onCompleted();
				}
			}
		});
	}

	/**
	 * Hiding and bumping the generation makes any running countdown stop at its next check and
	 * report an error.
	 */
	void cancel() {
		if (!com.obrera.library.services.utility.System.getIsMainThread()) {
			post(this::cancel);
			return;
		}
		setVisibility(GONE);
		synchronized (lock) {
			inProgress++;
		}
	}

	private void setContent(Long timer, CharSequence title, boolean showProgressBar, Integer progress, String okText, boolean multiline) {
		// The call is re-posted with the same arguments, so the stale check below runs on the main
		// thread when the post executes.
		if (!com.obrera.library.services.utility.System.getIsMainThread()) {
			post(() -> setContent(timer, title, showProgressBar, progress, okText, multiline));
			return;
		}

		// Only countdown updates carry a generation; a stale one is dropped so that a late tick
		// cannot reopen a cover that was cancelled or replaced.
		if (progress != null) {
			synchronized (lock) {
				if (progress != inProgress) {
					return;
				}
			}
		}

		setVisibility(VISIBLE);
		// The Cancel button mirrors the OK button's visibility, so both appear only when okText is
		// given.
		viewButtonOk.setVisibility(okText == null ? GONE : VISIBLE);
		viewButtonOk.setText(okText);
		viewButtonCancel.setVisibility(viewButtonOk.getVisibility());

		// A null timer selects the main layout; otherwise the timer layout is shown with one of
		// its two title views.
		if (timer == null) {
			viewTitle.setText(title);
			viewProgressBar.setVisibility(showProgressBar ? VISIBLE : GONE);
			viewContainerMain.setVisibility(VISIBLE);
			viewContainerTimer.setVisibility(GONE);
		} else {
			viewContainerMain.setVisibility(GONE);
			viewContainerTimer.setVisibility(VISIBLE);

			if (multiline) {
				viewTimerTitleMultiline.setVisibility(VISIBLE);
				viewTimerTitleMultiline.setText(title);
				viewTimerTitle.setVisibility(GONE);
			} else {
				viewTimerTitleMultiline.setVisibility(GONE);
				viewTimerTitle.setVisibility(VISIBLE);
				viewTimerTitle.setText(title);
			}

			// The remaining seconds are formatted into a string resource and parsed as HTML.
			viewTimer.setText(StringUtils.fromHtml(getContext().getString(R.string.closing_message_in_some_time, String.valueOf(timer))));
		}
	}

}
