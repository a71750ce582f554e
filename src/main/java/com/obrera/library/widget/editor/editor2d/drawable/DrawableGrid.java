/*
 * Draws the background grid across the visible clip area, placing lines at the view options' grid
 * size and drawing every tenth line with a thicker, darker paint. It takes no part in hit testing
 * or bounds, and layout does nothing.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;

public class DrawableGrid implements DrawableEditor {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintBig;

	private final Rect boundsOriginal = new Rect();
	private final Rect bounds = new Rect();
	private final float[] matrixValues = new float[9];

	public DrawableGrid() {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0x66000000);
		// Stroke width 0 is Android's hairline, one pixel wide at any zoom, while paintBig's width
		// of 2 is in canvas units and scales with zoom.
		paint.setStrokeWidth(0);

		paintBig = new Paint(paint);
		paintBig.setStrokeWidth(2);
		paintBig.setColor(0xAA000000);
	}

	@Override
	public void draw(DrawableEditorCanvas context, boolean selected, Item item) {
		if (!context.viewOptions.gridRender) return;

		float size = context.viewOptions.gridSize;
		// Positions are stepped in hundredths so that fractional grid sizes work with integer
		// maths; a size of 0.25 gives a step of 25.
		int sizeScaled = (int) (size * 100);
		Canvas canvas = context.canvas;

		boundsOriginal.set(context.canvas.getClipBounds());

		context.matrix.getValues(matrixValues);
		// when zoomed out, only every fifth line is drawn
		boolean bigStep = matrixValues[Matrix.MSCALE_X] < 0.8 && size <= 20;

		// Widening the clip by one grid step keeps lines just past the visible edge from being
		// left out.
		boundsOriginal.left -= size;
		boundsOriginal.top -= size;
		boundsOriginal.right += size;
		boundsOriginal.bottom += size;

		bounds.set(boundsOriginal);
		bounds.left *= 100;
		bounds.top *= 100;
		bounds.right *= 100;
		bounds.bottom *= 100;

		// Integer division truncates toward zero, so with size 10 a widened top of -4700 starts at
		// -4000 and a top of 4700 starts at 4000.
		for (int y = bounds.top / sizeScaled * sizeScaled; y <= bounds.bottom; y += sizeScaled) {
			if (!bigStep || ((y / sizeScaled) % 5 == 0)) {
				canvas.drawLine(boundsOriginal.left, y / 100f, boundsOriginal.right, y / 100f, (y / sizeScaled) % 10 == 0 ? paintBig : paint);
			}
		}

		for (int x = bounds.left / sizeScaled * sizeScaled; x <= bounds.right; x += sizeScaled) {
			if (!bigStep || ((x / sizeScaled) % 5 == 0)) {
				canvas.drawLine(x / 100f, boundsOriginal.top, x / 100f, boundsOriginal.bottom, (x / sizeScaled) % 10 == 0 ? paintBig : paint);
			}
		}
	}

	@Override
	public boolean contains(PointF point) {
		return false;
	}

	@Override
	public RectF getBounds(RectF bounds) {
		return null;
	}

	@Override
	public int getLevel() {
		return LEVEL_GRID;
	}

	@Override
	public void layout(ItemLayout layout) {
	}
}
