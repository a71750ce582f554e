/*
 * Picks 2D positions from the union of items' drawable bounds. getDefault uses the active floor
 * and tries the center of ground items first, then of other items, accepting each only if it lies
 * inside the earth rectangle. If neither qualifies, it uses the earth's own center.
 * getOffsetFromCenter reports how far the center of all the selected floor's items sits from the
 * earth's center.
 */
package com.obrera.library.model.item.helper;

import android.graphics.PointF;
import android.graphics.RectF;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

public class ItemProjectPosition {
	public static PointF getDefault(ItemProject project) {
		ItemFloor floor = project == null ? null : project.getActiveFloor();
		if (floor == null) {
			return new PointF(4000.0f, 4000.0f);
		}
		PointF size = project.getEarth().getSize();
		Item[] items = floor.getChildren();
		RectF rect = new RectF(0, 0, size.x, size.y);
		PointF result = getCenter(items, true, rect);
		if (result == null) {
			result = getCenter(items, false, rect);
			if (result == null) {
				return new PointF(rect.centerX(), rect.centerY());
			}
		}
		return result;
	}

	public static Vector2 getOffsetFromCenter(ItemProject project, ItemFloor selectedFloor) {
		Item[] items = selectedFloor.getChildren();
		Vector2 offset = new Vector2();
		PointF size = project.getEarth().getSize();
		if (items != null) {
			PointF center = getCenter(items, null, null);
			if (center != null) {
				// For example, an 8000 by 8000 earth with items centered at (4500, 3000) gives an
				// offset of (500, -1000).
				offset.set(center.x, center.y).sub(size.x / 2, size.y / 2);
			}
		}
		return offset;
	}

	/**
	 * filterGround true keeps only ItemGround items, false skips them, and null keeps all. Items
	 * without drawables are ignored, and only the first drawable's bounds count. Returns null when
	 * nothing was measured or when the center falls outside rectRestriction.
	 */
	public static PointF getCenter(Item[] items, Boolean filterGround, RectF rectRestriction) {
		RectF rect = null;
		RectF rect1 = new RectF();
		for (Item item : items) {
			if (filterGround != null) {
				if (filterGround && !(item instanceof ItemGround)) {
					continue;
				} else if(!filterGround && item instanceof ItemGround) {
					continue;
				}
			}
			DrawablesEditor drawables = item.getDrawableInstances();
			if (drawables == null) continue;
			drawables.list[0].getBounds(rect1);
			if (rect == null) rect = new RectF(rect1);
			else rect.union(rect1);
		}
		if (rect == null) {
			return null;
		}
		PointF result = new PointF(rect.centerX(), rect.centerY());
		if (rectRestriction == null) {
			return result;
		}
		if (rectRestriction.contains(result.x, result.y)) {
			return result;
		}
		return null;
	}
}
