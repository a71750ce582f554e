package com.obrera.library.widget.preloader;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obrera.library.R;

/**
 * A small box with a spinner and a line of text over a scrim that covers the view below. It stays
 * hidden until showProgress.
 */
public class PreloaderBoxView extends FrameLayout {

	private View viewBox;
	private PreloaderBarView viewProgressBar;
	private TextView viewText;

	public PreloaderBoxView(Context context) {
		super(context);
		initialize(context);
	}

	public PreloaderBoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public PreloaderBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context);
	}

	private void initialize(Context context) {
		inflate(context, R.layout.view_preloader_box, this);

		viewBox = findViewById(R.id.preloader_box);
		viewProgressBar = findViewById(R.id.preloader_box_progressbar);
		viewText = findViewById(R.id.preloader_box_text);

		viewProgressBar.setColor(ContextCompat.getColor(context, R.color.main_theme_color));
		// Both colour setters run here so the defaults apply from the start: no scrim and a white
		// box.
		setScrimColor(null);
		setMainBackgroundColor(null);
		// The scrim takes the touches, so the content below cannot be used while the box shows.
		setClickable(true);
		setVisibility(GONE);
	}

	/**
	 * Null means no scrim.
	 */
	public void setScrimColor(Integer color) {
		setBackgroundColor(color == null ? Color.TRANSPARENT : color);
	}

	/**
	 * Null means white.
	 */
	public void setMainBackgroundColor(Integer color) {
		viewBox.setBackgroundColor(color == null ? Color.WHITE : color);
	}

	public void hideProgress() {
		setVisibility(GONE);
	}

	/**
	 * Without the spinner the text shows as a plain message.
	 */
	public void showProgress(String title, boolean spinner) {
		viewText.setText(title);
		// A null or empty title hides the text line, so only the spinner shows.
		viewText.setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
		viewProgressBar.setVisibility(spinner ? VISIBLE : GONE);
		setVisibility(VISIBLE);
	}

	/**
	 * The box has no progress figure, so progress is not shown. A cancellable box hides on a tap.
	 */
	public void showProgress(String title, int progress, boolean cancellable, boolean spinner) {
		// The listener is set or cleared on every call, so a box once shown as cancellable is not
		// cancellable next time unless asked again.
		viewBox.setOnClickListener(cancellable ? v -> hideProgress() : null);
		// Setting a click listener, even a null one, makes a view clickable, so this comes after
		// it. A box that is not clickable passes taps to the scrim, which takes them without
		// hiding.
		viewBox.setClickable(cancellable);
		showProgress(title, spinner);
	}
}
