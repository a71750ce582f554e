// Stand-in for libGDX's Android backend (the patched engine's form is not served): fills the
// space it is given.
package com.badlogic.gdx.backends.android.surfaceview;

import android.view.View;

public class FillResolutionStrategy implements ResolutionStrategy {

	@Override
	public MeasuredDimension calcMeasures (final int widthMeasureSpec, final int heightMeasureSpec) {
		return new MeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
	}
}
