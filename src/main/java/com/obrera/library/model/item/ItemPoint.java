/*
 * Holds one 2D node position belonging to a parent item, normally a wall. The point is stored
 * relative to the item's layout position, and the applyRotation variants of setPoint and getPoint
 * convert between that local value and layout coordinates. Drawing uses a room-specific drawable
 * when the wall's own parent is a room.
 */
package com.obrera.library.model.item;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablePoint;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablePointRoom;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

public class ItemPoint extends Item {
	/** Position of node */
	private final Vector2 point = new Vector2();

	public ItemPoint(ItemPoint item, ProviderUid provider) {
		super(item, provider);
		this.point.set(item.point);
	}

	public ItemPoint(String uid, float x, float y) {
		super(uid);
		setPoint(x, y);
	}

	public ItemPoint(String uid, Vector2 point) {
		super(uid);
		this.point.set(point);
	}

	@Override
	protected DrawablesEditor createDrawables() {
		// The parent must be an ItemWall or null, because the cast fails for any other parent
		// type.
		ItemWall wall = (ItemWall) getParentItem();
		DrawableEditor drawablePoint;
		if (wall != null && wall.getParentItem() instanceof ItemRoom) {
			drawablePoint = new DrawablePointRoom(this);
		} else {
			drawablePoint = new DrawablePoint(this);
		}
		return DrawablesEditor.create(new DrawableEditor[]{drawablePoint});
	}

	public void setPoint(float x, float y) {
		setPoint(x, y, false);
	}

	public void setPoint(float x, float y, boolean applyRotation) {
		if (applyRotation) {
			// getLayoutPosition writes into point, which is then negated and offset: a layout
			// position (10,5) and input (12,8) store (2,3), and getPoint with applyRotation adds
			// (10,5) back.
			getLayoutPosition(point).scl(-1).add(x, y);
		} else {
			point.set(x, y);
		}
	}

	public Vector2 getPoint(Vector2 out, boolean applyRotation) {
		if (applyRotation) {
			getLayoutPosition(out).add(point);
		} else {
			out.set(point);
		}

		return out;
	}

	public Vector2 getPoint() {
		// This returns the live field, so mutating the result moves the node.
		return point;
	}

	public ItemGround getParentGround() {
		Item item = getParentItem();
		if (item instanceof ItemWall) {
			return ((ItemWall) item).getParentGround();
		}
		return null;
	}

	@Override
	public ItemMaterial[] getMaterials() {
		return null;
	}
}
