/*
 * Draws four material previews in a 2x2 grid, each handed to a single-item drawable whose bounds
 * are worked out here. Each cell is painted as a light fill, then its content, then a border. The
 * border is dashed when that cell's item is a Drawable and solid otherwise.
 */
package com.obrera.library.widget.editor.popup.properties.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.obrera.library.R;

public class MaterialImageDrawableX4 extends MaterialImageDrawable {

	private final MaterialImageDrawableX1[] drawables;

	private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintLoading;

	private final Rect temp = new Rect();
	private final Rect temp2 = new Rect();

	/**
	 * Every cell starts with a dashed border until setMaterial gives it an item.
	 */
	private final boolean loading[] = new boolean[]{true, true, true, true};

	public MaterialImageDrawableX4(Context context) {
		super(context);

		final Resources resources = context.getResources();

		paintFill.setStyle(Paint.Style.FILL);
		paintFill.setColor(0xfff2f2f2);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.material_image_small_border));
		paint.setColor(ContextCompat.getColor(context, R.color.catalog_category_border));

		// Copies the stroke paint's style, width and color, then adds the dash pattern from
		// resources.
		paintLoading = new Paint(paint);
		paintLoading.setPathEffect(new DashPathEffect(new float[]{
				resources.getDimensionPixelSize(R.dimen.placeholder_line_dash_0),
				resources.getDimensionPixelSize(R.dimen.placeholder_line_dash_1)
		}, 0));

		drawables = new MaterialImageDrawableX1[]{
				new MaterialImageDrawableX1(context),
				new MaterialImageDrawableX1(context),
				new MaterialImageDrawableX1(context),
				new MaterialImageDrawableX1(context)
		};
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);

		temp2.set(getBounds());

		// 5.8 percent of the width serves as both the outer margin and the gap. With width 100:
		// spacing 6, inner area 6 to 94, cells 41 wide at 6 to 47 and 53 to 94, gap 6.
		final int spacing = Math.round(temp2.width() * 0.058f);
		temp2.inset(spacing, spacing);

		final int width = (temp2.width() - spacing) / 2;
		final int height = (temp2.height() - spacing) / 2;

		int drawableIndex = 0;

		// Cells are filled row by row: index 0 is top-left, 1 top-right, 2 bottom-left and 3
		// bottom-right.
		for (int y = 0; y < 2; y++) {
			for (int x = 0; x < 2; x++) {
				final int left_ = x == 0 ? temp2.left : temp2.right - width;
				final int top_ = y == 0 ? temp2.top : temp2.bottom - height;

				temp.set(left_, top_, left_ + width, top_ + height);

				drawables[drawableIndex++].setBounds(temp);
			}
		}
	}

	@Override
	public void setMaterial(Object[] items, int color) {
		// items must be non-null with at most four entries, and fewer leave the remaining cells
		// unchanged. The given color is not used; each cell gets 0, fully transparent, as its fill
		// color.
		for (int i = 0; i < items.length; i++) {
			loading[i] = items[i] instanceof Drawable;
			drawables[i].setMaterial(new Object[]{items[i]}, 0);
		}

		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {

		for (int i = 0; i < drawables.length; i++) {
			final MaterialImageDrawableX1 drawable = drawables[i];

			// The content is drawn over the fill, and the border last so that it sits on top of
			// the content's edge.
			canvas.drawRoundRect(drawable.boundsFloat, rounding, rounding, paintFill);
			drawable.draw(canvas);
			canvas.drawRoundRect(drawable.boundsFloat, rounding, rounding, loading[i] ? paintLoading : paint);
		}
	}
}
