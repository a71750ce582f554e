// Stand-in for libGDX's Android backend (the patched engine's form is not served): only the
// members this app uses.
package com.badlogic.gdx.backends.android.surfaceview;

public interface ResolutionStrategy {

	MeasuredDimension calcMeasures (final int widthMeasureSpec, final int heightMeasureSpec);

	class MeasuredDimension {
		public final int width;
		public final int height;

		public MeasuredDimension (int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}
