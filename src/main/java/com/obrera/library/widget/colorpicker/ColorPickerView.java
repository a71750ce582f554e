package com.obrera.library.widget.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Picks a color on a saturation/value square with a hue bar, or as a typed hex code. Beside the
 * code sit the original color (a tap picks it again) and the current one. Only the user's changes
 * are emitted by changed().
 */
public class ColorPickerView extends LinearLayout {

	/**
	 * Subscribers get only the colours emitted after they subscribe; the current colour is not
	 * replayed.
	 */
	private final PublishSubject<Integer> changed = PublishSubject.create();

	private ColorPickerPanelView viewPanel;
	private View viewOriginal;
	private View viewCurrent;
	private EditText viewHex;

	private int color = Color.WHITE;
	private int colorOriginal = Color.WHITE;
	/**
	 * True while the code itself writes the hex field, so the watcher does not take it for typing.
	 */
	private boolean settingHex = false;
	private OnScrollContainerListener scrollContainerListener = null;

	public ColorPickerView(Context context) {
		super(context);
		initialize(context);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context);
	}

	private void initialize(Context context) {
		// Example: everything derives from 36 dp. The panel is 180 dp tall, the swatches are 36 dp
		// and the spacing is 9 dp.
		final int size = (int) (36 * getResources().getDisplayMetrics().density);
		final int spacing = size / 4;

		setOrientation(VERTICAL);

		viewPanel = new ColorPickerPanelView(context);
		addView(viewPanel, new LayoutParams(LayoutParams.MATCH_PARENT, size * 5));

		final LinearLayout row = new LinearLayout(context);
		row.setOrientation(HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(0, spacing, 0, 0);
		addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		viewOriginal = new View(context);
		row.addView(viewOriginal, new LayoutParams(size, size));
		viewCurrent = new View(context);
		row.addView(viewCurrent, new LayoutParams(size, size));

		viewHex = new EditText(context);
		viewHex.setSingleLine(true);
		viewHex.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		// Seven characters: "#" plus six hex digits.
		viewHex.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
		final LayoutParams layoutParamsHex = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		layoutParamsHex.leftMargin = spacing;
		row.addView(viewHex, layoutParamsHex);

		viewPanel.setOnChangeListener(new ColorPickerPanelView.OnChangeListener() {
			@Override
			public void onColorChanged(int color) {
				// Panel drags rewrite the hex field and are emitted as the user's choice.
				setColorInternal(color, true, true);
			}

			@Override
			public void onDragging(boolean dragging) {
				if (scrollContainerListener != null) {
					scrollContainerListener.onScrollContainer(!dragging);
				}
			}
		});

		viewOriginal.setOnClickListener(v -> {
			// keepHue is false, so a grey original takes its own hue instead of the one shown now.
			viewPanel.setColor(colorOriginal, false);
			setColorInternal(colorOriginal, true, true);
		});

		viewHex.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (settingHex) {
					return;
				}
				// Only a complete code (6 hex digits, with or without #) changes the color.
				final String text = s.toString().trim().replace("#", "");
				// Partial input leaves the colour unchanged, so the user can type one character at
				// a time.
				if (text.matches("[0-9a-fA-F]{6}")) {
					// The typed code has only RGB, so the colour is forced opaque.
					final int color = 0xFF000000 | Integer.parseInt(text, 16);
					viewPanel.setColor(color, true);
					// The field is not rewritten while the user types, so their text and cursor
					// stay as they are.
					setColorInternal(color, false, true);
				}
			}
		});

		// Starts as white, both as the current and the original colour, without emitting.
		setColor(color, color, true);
	}

	/**
	 * Shows the color without emitting it. A non-null original replaces the original color. With
	 * reset, a grey starts from the hue of the color itself instead of the hue shown now.
	 */
	public void setColor(int color, Integer colorOriginal, boolean reset) {
		if (colorOriginal != null) {
			this.colorOriginal = colorOriginal;
			viewOriginal.setBackgroundColor(colorOriginal);
		}
		viewPanel.setColor(color, !reset);
		// The hex field is updated, but nothing is emitted for a colour set from code.
		setColorInternal(color, true, false);
	}

	public int getColor() {
		return color;
	}

	/**
	 * The colors the user picks.
	 */
	public Observable<Integer> changed() {
		return changed;
	}

	/**
	 * Told false while the user drags on the panel (the parent must not scroll then) and true
	 * after.
	 */
	public void setScrollContainer(OnScrollContainerListener listener) {
		scrollContainerListener = listener;
	}

	private void setColorInternal(int color, boolean updateHex, boolean emit) {
		this.color = color;
		viewCurrent.setBackgroundColor(color);
		if (updateHex) {
			settingHex = true;
			// Alpha is dropped from the code. Example: 0x80FF8000 shows as "#FF8000".
			viewHex.setText(String.format(Locale.US, "#%06X", color & 0xFFFFFF));
			settingHex = false;
		}
		if (emit) {
			changed.onNext(color);
		}
	}

	public interface OnScrollContainerListener {
		void onScrollContainer(boolean scrollContainer);
	}
}
