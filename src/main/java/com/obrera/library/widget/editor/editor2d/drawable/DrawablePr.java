/*
 * Draws an item as a fixed 100 by 100 square centred on its origin, filled with the material
 * colour and outlined in black, and placed by a scale, Y rotation and translation matrix from
 * layout. When drawn selected it also draws a gizmo box and keeps it, so contains hits either that
 * box or the square under the matrix.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.services.Rectangle;
import com.obrera.library.widget.editor.editor2d.drawable.gizmo.DrawableUIGizmo;

public class DrawablePr implements DrawableEditor {
	private Paint paint = new Paint();
	private Paint paintStroke = new Paint();
	private final Matrix matrix = new Matrix();
	/**
	 * The square stays in local units; scale and placement come only from the matrix.
	 */
	private RectF bounds = new RectF(-50, -50, 50, 50);

	private Rectangle boundsBox = null;
	private final Vector2 temp = new Vector2();
	private final Rectangle box = new Rectangle();
	private final Vector2 position = new Vector2();
	private final Vector2 size = new Vector2();
	private float rotation = 0;

	public DrawablePr(ItemMaterial item) {
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);

		paintStroke.setAntiAlias(true);
		paintStroke.setStyle(Paint.Style.STROKE);
		paintStroke.setColor(0xFF000000);

		setMaterial(item);
	}

	public void setMaterial(ItemMaterial item) {
		// A null material or null colorDraw leaves the previous fill colour in place.
		if (item != null && item.colorDraw != null) paint.setColor(item.colorDraw);
	}

	@Override
	public void layout(ItemLayout layout) {
		synchronized (matrix) {
			matrix.setScale(layout.getScale(temp).x, temp.y);
			matrix.postRotate(rotation = layout.getRotationY());
			matrix.postTranslate(layout.getPosition(position).x, position.y);
		}
		// temp still holds the layout scale here, so scale (2,3) gives a size of (200,300).
		size.set(bounds.width(), bounds.height()).scl(temp);
	}

	@Override
	public void draw(DrawableEditorCanvas context, boolean selected, Item item) {
		if (!context.viewOptions.objects) return;
		Canvas canvas = context.canvas;

		if (selected) {
			// The box is built in scene coordinates before the matrix is concatenated, and is kept
			// for hit testing until the next unselected draw.
			boundsBox = DrawableUIGizmo.getItemBox(box, context.pixelSize, position, size, rotation);
			Helper.drawSelected(canvas, box);
		} else
			boundsBox = null;

		canvas.save();
		synchronized (matrix) {
			canvas.concat(matrix);
		}

		canvas.drawRect(bounds, paint);
		canvas.drawRect(bounds, paintStroke);

		canvas.restore();
	}

	@Override
	public RectF getBounds(RectF bounds) {
		bounds.set(this.bounds);
		synchronized (matrix) {
			matrix.mapRect(bounds);
		}
		return bounds;
	}

	@Override
	public boolean contains(PointF point) {
		synchronized (matrix) {
			// boundsBox is null unless the last draw was selected, so only then does the gizmo box
			// widen the hit area.
			return Helper.contains(boundsBox, point) || Helper.contains(bounds, matrix, point);
		}
	}

	@Override
	public int getLevel() {
		return LEVEL_DEFAULT;
	}
}
