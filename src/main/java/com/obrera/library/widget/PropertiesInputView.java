package com.obrera.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.obrera.library.R;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * A labelled whole-number input of the properties popup: a number picker and, when enabled, a seek
 * bar over the same range. Only the user's changes are emitted by changed().
 */
public class PropertiesInputView extends LinearLayout {

	/**
	 * Subscribers get only the changes emitted after they subscribe.
	 */
	private final PublishSubject<Integer> changed = PublishSubject.create();

	private android.widget.TextView viewLabel;
	private NumberPickerView viewValue;
	private SeekBar viewSeekBar;

	/**
	 * Seek bar progress runs from 0 to max - min and is shifted by min. With the range 10..50,
	 * value 30 is progress 20 of 40.
	 */
	private int min = 0;

	public PropertiesInputView(Context context) {
		super(context);
		initialize(context);
	}

	public PropertiesInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public PropertiesInputView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context);
	}

	private void initialize(Context context) {
		setOrientation(VERTICAL);
		inflate(context, R.layout.view_properties_input, this);

		viewLabel = findViewById(R.id.properties_input_label);
		viewValue = findViewById(R.id.properties_input_value);
		viewSeekBar = findViewById(R.id.properties_input_seek_bar);

		// The seek bar stays hidden until setSeekBarEnabled(true).
		viewSeekBar.setVisibility(GONE);

		viewValue.setOnValueChangeListener(value -> {
			// Setting the progress from code reports fromUser as false, so the seek bar listener
			// does not emit a second time.
			viewSeekBar.setProgress(value - min);
			changed.onNext(value);
		});
		viewSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// setValue on the picker does not call its listener, so this change is emitted
					// only here. getValue returns the value after clamping.
					viewValue.setValue(progress + min);
					changed.onNext(viewValue.getValue());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	public PropertiesInputView setRange(int min, int max) {
		this.min = min;
		viewValue.setRange(min, max);
		viewSeekBar.setMax(max - min);
		// Re-synced because the picker may have clamped its value into the new range.
		viewSeekBar.setProgress(viewValue.getValue() - min);
		return this;
	}

	/**
	 * The value is rounded to a whole number. With notify the change is emitted as a user change.
	 */
	public PropertiesInputView setValue(float value, boolean notify) {
		// Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2.
		viewValue.setValue(Math.round(value));
		// Set after the picker, so the progress matches the rounded and clamped value.
		viewSeekBar.setProgress(viewValue.getValue() - min);
		if (notify) {
			changed.onNext(viewValue.getValue());
		}
		return this;
	}

	/**
	 * The suffix (a unit such as % or °) is shown after the label.
	 */
	public PropertiesInputView setLabel(String label, String suffix) {
		// For example, "Size" with "%" gives "Size (%)". A null or empty suffix shows the label
		// alone.
		viewLabel.setText(suffix == null || suffix.isEmpty() ? label : label + " (" + suffix + ")");
		return this;
	}

	public PropertiesInputView setSeekBarEnabled(boolean enabled) {
		viewSeekBar.setVisibility(enabled ? VISIBLE : GONE);
		return this;
	}

	public Observable<Integer> changed() {
		return changed;
	}
}
