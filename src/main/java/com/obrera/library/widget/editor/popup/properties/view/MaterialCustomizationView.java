/*
 * Builds a scrollable panel for editing a material: a color picker, texture rotation and scale
 * inputs, and one swatch row per color group. A swatch press sets the picker and also emits
 * through colorChanged, so changedColor merges both sources into one stream. While the picker
 * reports that it is handling a scroll gesture, the panel neither scrolls nor intercepts touches.
 * Rotation and scale are converted on the way out: zero rotation and 100 percent scale become
 * null, and scale becomes a factor.
 */
package com.obrera.library.widget.editor.popup.properties.view;

import android.content.Context;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import com.obrera.library.R;
import com.obrera.library.model.Color;
import com.obrera.library.model.ColorGroup;
import com.obrera.library.model.Texture;
import com.obrera.library.services.rx.RxSubscriberEmpty;
import com.obrera.library.widget.PropertiesInputView;
import com.obrera.library.widget.colorpicker.ColorPickerView;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

import rx.Observable;
import rx.subjects.PublishSubject;

public class MaterialCustomizationView extends NestedScrollView {

	private final View viewColorPickerLabel;
	private final ColorPickerView viewColorPicker;
	private final View viewSeparator0;
	private final PropertiesInputView viewInputRotation;
	private final PropertiesInputView viewInputScale;
	private final ViewGroup viewList;
	private final List<ColorGroupView> viewsColorGroup = new LinkedList<>();
	private final PublishSubject<Integer> colorChanged = PublishSubject.create();

	/**
	 * Set by the picker's scroll container callback; when false, both touch handlers return false,
	 * so gestures reach the picker instead of scrolling the panel.
	 */
	private boolean scrollable = true;

	public MaterialCustomizationView(final Context context) {
		super(context);

		inflate(context, R.layout.view_material_customization, this);

		viewColorPickerLabel = findViewById(R.id.input_color_label);
		viewColorPicker = findViewById(R.id.customization_color_picker);
		viewSeparator0 = findViewById(R.id.separator_0);

		viewList = findViewById(R.id.list);

		// Rotation takes -360 to 360 degrees and has a seek bar; scale takes -999 to 999 with a
		// percent suffix.
		viewInputRotation = createInput(R.id.input_texture_rotation, R.string.texture_rotation, "\u00b0", -360, 360, 0).setSeekBarEnabled(true);
		viewInputScale = createInput(R.id.input_texture_scale, R.string.texture_scale, "%", -999, 999, 1);

		viewColorPicker.setScrollContainer(scrollContainer -> scrollable = scrollContainer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return scrollable && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return scrollable && super.onInterceptTouchEvent(event);
	}

	/**
	 * Each chained setter returns the same input view, so the view comes back fully configured.
	 */
	private PropertiesInputView createInput(int viewId, int labelId, String labelSuffix, int minRange, int maxRange, float defaultValue) {
		return ((PropertiesInputView) findViewById(viewId))
				.setRange(minRange, maxRange)
				.setValue(defaultValue, false)
				.setLabel(getContext().getString(labelId), labelSuffix);
	}

	public void setTextureRotationAndScale(@Nullable Texture texture) {

		if (texture != null) {
			// Scale is held as a factor and shown as a percent truncated to an int: 1.5 shows 150,
			// 0.123 shows 12, and null shows 100. A missing rotation shows 0.
			viewInputScale.setValue((int)(texture.scale != null ? texture.scale * 100 : 100), false);
			viewInputRotation.setValue(texture.rotate == null ? 0 : texture.rotate.intValue(), false).setVisibility(View.VISIBLE);
		} else {
			viewInputRotation.setVisibility(View.GONE);
		}

		// The label, scale input and separator copy the rotation input's visibility, so a null
		// texture hides all four and any texture shows them.
		viewColorPickerLabel.setVisibility(viewInputRotation.getVisibility());
		viewInputScale.setVisibility(viewInputRotation.getVisibility());
		viewSeparator0.setVisibility(viewInputRotation.getVisibility());
	}

	public void setColor(final int color, final boolean reset) {
		viewColorPicker.setColor(color, color, reset);
	}

	public Observable<Integer> changedColor() {
		// Picker edits and swatch presses arrive on one stream as plain color ints.
		return viewColorPicker.changed().mergeWith(colorChanged);
	}

	public Observable<Float> changedTextureRotation() {
		// 45 gives 45f, while 0 or null gives null.
		return viewInputRotation.changed().map(value -> value != null && value != 0 ? value.floatValue() : null);
	}

	public Observable<Float> changedTextureScale() {
		// 150 gives 1.5f, while 100 or null gives null.
		return viewInputScale.changed().map(value -> value != null && value != 100 ? value / 100f : null);
	}

	public void setColorGroups(@Nullable List<Pair<ColorGroup, List<Color>>> colorGroups) {

		// Rows are reused across calls. All are hidden first, then one is shown per group, and a
		// new row is created only when there are more groups than rows. Extra rows stay hidden,
		// and a null list leaves all of them hidden.
		for (View view : viewsColorGroup) {
			view.setVisibility(View.GONE);
		}

		if (colorGroups == null) {
			return;
		}

		for (int i = 0; i < colorGroups.size(); i++) {

			final Pair<ColorGroup, List<Color>> p = colorGroups.get(i);

			ColorGroupView view;

			if (i < viewsColorGroup.size()) {
				view = viewsColorGroup.get(i);
			} else {

				final ColorGroupView finalView = new ColorGroupView(getContext());

				view = finalView;

				viewsColorGroup.add(view);
				// The anonymous LayoutParams subclass sets the top margin in its initializer,
				// spacing each row from the one above.
				viewList.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) {{
					topMargin = getResources().getDimensionPixelSize(R.dimen.color_group_spacing);
				}});

				final int padding = getResources().getDimensionPixelSize(R.dimen.editor_popup_content_padding);

				finalView.setPadding(padding, 0, padding, 0);
				// Subscribed once, when the row is created, so a reused row keeps this single
				// subscription.
				finalView.colorClicked().subscribe(new RxSubscriberEmpty<Color>() {
					@Override
					public void onNext(Color color) {
						if (color != null) {
							// The picker is updated and the color is also emitted through
							// colorChanged, so subscribers of changedColor see swatch presses.
							viewColorPicker.setColor(color.color, null, false);
							colorChanged.onNext(color.color);
						}
					}
				});
			}

			view.setVisibility(View.VISIBLE);
			view.setTitle(p.first.getTitle(getContext()));
			view.setColors(p.second);
		}
	}
}
