/*
 * Image view whose height is always measured exactly as the preview height resource, reduced to
 * the parent's limit when one is given.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.obrera.library.R;

public class PreviewImageView extends BackgroundImageView {

	public PreviewImageView(Context context) {
		super(context);
	}

	public PreviewImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PreviewImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = getResources().getDimensionPixelSize(R.dimen.preview_image_height);
		// UNSPECIFIED carries no usable size, so only the other modes cap the height. A 300 px
		// resource with a 200 px limit measures exactly 200.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
