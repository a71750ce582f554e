package com.obrera.library.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obrera.library.R;

/**
 * A whole number between a minimum and a maximum, typed or stepped by one with the minus and plus
 * buttons.
 */
public class NumberPickerView extends LinearLayout {

	private EditText viewValue;

	/**
	 * The range is unbounded until setRange is called.
	 */
	private int min = Integer.MIN_VALUE;
	private int max = Integer.MAX_VALUE;
	private int value = 0;
	/**
	 * True while the view writes its own text, so the text watcher ignores that change and the
	 * listener is not told.
	 */
	private boolean settingText = false;
	private OnValueChangeListener listener = null;

	public NumberPickerView(Context context) {
		super(context);
		initialize(context);
	}

	public NumberPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public NumberPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context);
	}

	private void initialize(Context context) {
		setOrientation(HORIZONTAL);
		inflate(context, R.layout.view_number_picker, this);

		viewValue = findViewById(R.id.number_picker_value);
		// The buttons step from the stored value, which may differ from typed out-of-range text,
		// and they rewrite the text.
		findViewById(R.id.number_picker_minus).setOnClickListener(v -> setValueFromUser(value - 1, true));
		findViewById(R.id.number_picker_plus).setOnClickListener(v -> setValueFromUser(value + 1, true));

		viewValue.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (settingText) {
					return;
				}
				// Text that is no number yet (empty, a lone minus) is left alone; a number out of
				// range is clamped without rewriting what the user types.
				try {
					setValueFromUser(Integer.parseInt(s.toString().trim()), false);
				} catch (NumberFormatException ignored) {
				}
			}
		});

		// Shows the initial value of 0 in the field.
		setValue(value);
	}

	public NumberPickerView setRange(int min, int max) {
		this.min = min;
		this.max = max;
		// The current value is clamped into the new range without telling the listener.
		setValue(value);
		return this;
	}

	/**
	 * Sets the value (clamped to the range) without telling the listener.
	 */
	public NumberPickerView setValue(int value) {
		this.value = clamp(value);
		settingText = true;
		viewValue.setText(String.valueOf(this.value));
		settingText = false;
		return this;
	}

	public int getValue() {
		return value;
	}

	public void setOnValueChangeListener(OnValueChangeListener listener) {
		this.listener = listener;
	}

	private void setValueFromUser(int value, boolean updateText) {
		final int clamped = clamp(value);
		// Compared before setValue overwrites this.value.
		final boolean changed = clamped != this.value;
		if (updateText) {
			setValue(clamped);
		} else {
			// The text is kept as typed. With the range 0..10, typing 25 leaves "25" in the field
			// while the value is 10.
			this.value = clamped;
		}
		if (changed && listener != null) {
			listener.onValueChange(clamped);
		}
	}

	private int clamp(int value) {
		// If min is greater than max, the result is always min.
		return Math.max(min, Math.min(max, value));
	}

	public interface OnValueChangeListener {
		void onValueChange(int value);
	}
}
