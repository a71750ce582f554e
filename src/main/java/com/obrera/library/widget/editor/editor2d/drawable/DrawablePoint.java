/*
 * Draws a wall end point of an ItemPoint as a filled circle in the point's local space, with a
 * crosshair when it is selected. It draws only when the parent is an ItemWall that is not zero.
 * Colour comes from setColor when given; otherwise from the selection state, with an alpha mask
 * added. Layout only translates, and hit testing delegates to Helper using the bounds square.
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
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemWall;

public class DrawablePoint implements DrawableEditor {
	private ItemPoint item;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();
	private Integer color = null;

	private static final int COLOR_START = 0xEB78F2;
	private static final int COLOR_END = 0x1AC4EE;
	private static final int POINT_RADIUS = 10;
	private static final int POINT_RADIUS_DOUBLE = POINT_RADIUS * 2;

	public DrawablePoint(ItemPoint item) {
		this.item = item;
		paint.setStyle(Paint.Style.FILL);
		paintLine.setStyle(Paint.Style.STROKE);
		paintLine.setColor(0xFF000000);
		paintLine.setStrokeWidth(0f);
	}

	@Override
	public void draw(DrawableEditorCanvas context, boolean selected, Item itemSelected) {
		Item parentItem = this.item.getParentItem();
		// Points whose parent is not a wall, or whose wall is zero, draw nothing.
		if (!(parentItem instanceof ItemWall) || ((ItemWall) parentItem).isZero()) return;

		Canvas canvas = context.canvas;
		canvas.save();
		synchronized (matrix) {
			canvas.concat(matrix);
		}
		// getColor returns RGB only, and the mask adds the alpha: unselected, the default gives
		// 0x2200B368. A colour given through setColor is used as it stands, alpha included.
		paint.setColor(color != null ? color : getColor(selected, itemSelected) | getColorMask(selected));

		Vector2 point = item.getPoint();
		canvas.drawCircle(point.x, point.y, POINT_RADIUS, paint);

		if (selected) {
			// The crosshair reaches twice the radius, 20 units, on each side of the centre.
			canvas.drawLine(point.x - POINT_RADIUS_DOUBLE, point.y, point.x + POINT_RADIUS_DOUBLE, point.y, paintLine);
			canvas.drawLine(point.x, point.y - POINT_RADIUS_DOUBLE, point.x, point.y + POINT_RADIUS_DOUBLE, paintLine);
		}

		canvas.restore();
	}

	protected int getColor(boolean selected, Item itemSelected) {
		// When this point's own wall is the selected item, its first point uses COLOR_START and
		// any other point COLOR_END; in every other case the colour is 0x00B368.
		return (selected && itemSelected instanceof ItemWall && itemSelected == item.getParentItem()) ? ((ItemWall) item.getParentItem()).getPoints()[0] == item ? COLOR_START : COLOR_END : 0x00B368;
	}

	public void setColor(Integer color) {
		this.color = color;
	}

	@Override
	public void layout(ItemLayout layout) {
		Vector2 temp = new Vector2();
		layout.getPosition(temp);
		synchronized (matrix) {
			matrix.setTranslate(temp.x, temp.y);
		}
	}

	@Override
	public RectF getBounds(RectF bounds) {
		Vector2 point = item.getPoint();
		// The bounds square spans twice the radius on each side, matching the crosshair and not
		// just the circle.
		bounds.set(point.x - POINT_RADIUS_DOUBLE, point.y - POINT_RADIUS_DOUBLE, point.x + POINT_RADIUS_DOUBLE, point.y + POINT_RADIUS_DOUBLE);
		matrix.mapRect(bounds);
		return bounds;
	}

	@Override
	public boolean contains(PointF point) {
		return Helper.contains(this, point);
	}

	private int getColorMask(boolean selected) {
		return selected ? 0x66000000 : 0x22000000;
	}

	@Override
	public int getLevel() {
		return LEVEL_GROUND_WALL_POINT;
	}
}
