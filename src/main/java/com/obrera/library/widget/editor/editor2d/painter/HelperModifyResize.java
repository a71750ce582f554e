/*
 * Resizes one item by dragging a side or the diagonal corner of its rotated bounding box. start
 * copies the item's layout, builds the rotated bounds, and picks the side that stays fixed, the
 * starting extent and the drag direction. execute then projects each drag point onto that
 * direction, grows or shrinks the bounds, snaps them to the grid and writes back position and
 * scale. execute uses the stored item, so it must run only after a successful start and before
 * stop.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import android.graphics.PointF;

import com.badlogic.gdx.math.Vector2;
import com.obrera.common.math.LineSegment;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.services.Rectangle;
import com.obrera.library.widget.editor.editor2d.drawable.gizmo.DrawableUIGizmo;
import com.obrera.library.widget.editor.helper.HelperSnapping;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

class HelperModifyResize {

	private static final Vector2 MINIMUM_SIZE = new Vector2(1, 1);
	private boolean initialized = false;
	private Item item = null;;
	private final Rectangle bounds = new Rectangle();
	/**
	 * Working copy of the item's layout; start fills it and every execute writes it back to the
	 * item.
	 */
	private ItemLayout layout = new ItemLayout();
	private final Vector2 pointInitial = new Vector2();
	private final Vector2 direction = new Vector2();
	private final Vector2 temp = new Vector2();
	private final Vector2 temp2 = new Vector2();
	/**
	 * Holds the gizmo size while bounds is built, then the item's unscaled size from getSize(size,
	 * false), which execute divides by to get the scale.
	 */
	private final Vector2 size = new Vector2();
	// 20/21: left/right side, 30/31: top/bottom side, 40: diagonal
	private int resizeType = 40;
	private Rectangle.Side resizeSide = Rectangle.Side.Left;
	/**
	 * Extent of the bounds at drag start along the dragged axis, or its diagonal for type 40.
	 */
	private float length = 0;
	private final HelperSnapping helperSnapping = new HelperSnapping();
	private ViewOptions viewOptions = null;

	public boolean getInitialized() {
		return initialized;
	}

	public Item[] start(final Item item, final PointF point, final int resizeType, ViewOptions viewOptions) {
		if (item == null) {
			return null;
		}
		initialized = true;
		this.viewOptions = viewOptions;
		pointInitial.set(point.x, point.y);
		item.getLayout(layout);
		this.resizeType = resizeType;
		// The bounds are rotated by the item's Y rotation, so the widths and heights below are
		// measured along the item's own axes.
		bounds.set(layout.getPosition(this.temp), DrawableUIGizmo.getItemSize(item, layout, this.size)).rotate(layout.getRotationY());
		switch (this.resizeType) {
			case 20:
			case 21:
				resizeSide = this.resizeType == 21 ? Rectangle.Side.Right : Rectangle.Side.Left;
				length = bounds.getWidth();
				// resizeSide is the side that stays, so direction points out of the box from the
				// dragged side, and dragging outward projects positive along it.
				direction.set((resizeSide == Rectangle.Side.Right ? -1 : 1), 0);
				break;
			case 30:
			case 31:
				resizeSide = this.resizeType == 31 ? Rectangle.Side.Bottom : Rectangle.Side.Top;
				length = bounds.getHeight();
				direction.set(0, (resizeSide == Rectangle.Side.Bottom ? -1 : 1));
				break;
			default:
				length = bounds.getDiagonalLength();
				direction.set(1, 1);
				break;
		}
		// Turning the direction with the item keeps a side drag aligned with that side in scene
		// space.
		direction.rotate(layout.getRotationY());
		item.getSize(size, false);
		return new Item[] { this.item = item };
	}

	public void execute(final PointF point) {
		LineSegment.Companion temp1 = LineSegment.Companion;
		// Signed distance of the drag point along direction, measured from the initial touch; for
		// example, a start width of 100 and a drag of 20 units outward gives a width of 120.
		float length = temp1.project(temp.set(point.x, point.y), pointInitial, temp2.set(pointInitial).add(direction));
		switch (resizeType) {
			case 20:
			case 21:
			case 30:
			case 31:
				// The clamp keeps the box at least 1 unit wide, so dragging past the fixed side
				// cannot collapse or flip it.
				bounds.setSizeFromSide(resizeSide, Math.max(MINIMUM_SIZE.x, this.length + length));
				helperSnapping.snapToGridRectangleSizeFromSide(viewOptions, bounds, resizeSide);
				break;
			case 40:
				// The diagonal floor is the length of (1, 1), about 1.41.
				bounds.setSizeByDiagonalFromTopLeft(Math.max(MINIMUM_SIZE.len(), this.length + length));
				helperSnapping.snapToGridRectangleSizeDiagonal(viewOptions, bounds);
				break;
		}
		layout.setPosition(bounds.getCenter(temp));
		
		if (item instanceof ItemWindow) {
			// Windows get only their first scale axis set, from the height ratio, and a fixed 1
			// for the second.
			layout.setScale(bounds.getHeight() / this.size.y, 1);
		} else {
			// Scale is the new extent over the unscaled size; a width of 120 with size.x 60 gives
			// an x scale of 2.
			layout.setScale(bounds.getWidth() / this.size.x, bounds.getHeight() / this.size.y);
		}
		item.setLayout(layout);
    }

	public void stop() {
		initialized = false;
		item = null;
	}
}
