package com.obrera.library.widget.editor.popup.properties.view;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.obrera.library.R;

/**
 * Base of the material previews: a rounded shape that shows a colour, an image or placeholders.
 */
public abstract class MaterialImageDrawable extends Drawable {

	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected final RectF boundsFloat = new RectF();
	protected final float rounding;

	public MaterialImageDrawable(Context context) {
		// Corner radius in pixels, read once when the drawable is created.
		rounding = context.getResources().getDimension(R.dimen.color_group_view_color_rounding);
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * items hold Drawables (placeholders) or Bitmaps; color fills the shape when there is no
	 * image.
	 */
	public abstract void setMaterial(Object[] items, int color);

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		// The float copy tracks every bounds change, so drawing the rounded shape needs no
		// conversion from the int bounds.
		boundsFloat.set(left, top, right, bottom);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Rounded corners always leave transparent pixels, so the drawable is never reported
		// opaque.
		return PixelFormat.TRANSLUCENT;
	}
}
