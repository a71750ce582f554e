/*
 * Draws one material preview in a rounded rectangle: either a bitmap clipped to that shape, or a
 * drawable centered over a fill of the given color, or that color alone. setMaterial picks the
 * mode from the first item, and draw uses whichever of bitmap or drawable is set.
 */
package com.obrera.library.widget.editor.popup.properties.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MaterialImageDrawableX1 extends MaterialImageDrawable {

	private Drawable drawable = null;
	private Bitmap bitmap = null;

	private final Paint paintImage = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint paintMask = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect boundsImage = new Rect();

	public MaterialImageDrawableX1(Context context) {
		super(context);

		paintMask.setColor(Color.BLACK);
		// SRC_IN keeps bitmap pixels only where the destination already has coverage, here the
		// black rounded rectangle drawn just before, so the bitmap takes the rounded shape.
		paintImage.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	}

	@Override
	public void setMaterial(Object[] items, int color) {
		// Only the first item is used. Anything that is not a Drawable is cast to Bitmap, so a
		// null item ends in the plain color case and any other type throws ClassCastException.
		if (items != null && items.length > 0) {
			final Object item = items[0];
			if (item instanceof Drawable) {
				setMaterial((Drawable) item, color);
			} else {
				setMaterial((Bitmap) item, color);
			}
		} else {
			setMaterial((Drawable) null, color);
		}
	}

	private void setMaterial(Drawable drawable, int color) {
		bitmap = null;
		this.drawable = drawable;

		paint.setColor(color);

		if (drawable != null) {
			// The drawable is drawn as a square of its current width, or of its intrinsic width
			// when its bounds are unset, centered on boundsFloat; with center (50,50) and width 24
			// it gets (38,38,62,62).
			int boundSize = drawable.getBounds().width();
			if (boundSize == 0) {
				boundSize = drawable.getIntrinsicWidth();
			}
			final Rect bounds = new Rect(0, 0, boundSize, boundSize);

			bounds.offset(
					(int) boundsFloat.centerX() - bounds.width() / 2,
					(int) boundsFloat.centerY() - bounds.height() / 2
			);

			drawable.setBounds(bounds);
		}

		invalidateSelf();
	}

	private void setMaterial(Bitmap bitmap, int color) {
		this.bitmap = bitmap;
		this.drawable = null;

		// With a bitmap the fill paint is not used, so its color is left as it was. The whole
		// bitmap becomes the source rectangle scaled into boundsFloat.
		if (bitmap != null) {
			boundsImage.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		} else {
			paint.setColor(color);
		}

		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {

		canvas.drawRoundRect(boundsFloat, rounding, rounding, bitmap == null ? paint : paintMask);

		if (bitmap != null) {
			canvas.drawBitmap(bitmap, boundsImage, boundsFloat, paintImage);
		} else if (drawable != null) {
			drawable.draw(canvas);
		}
	}
}
