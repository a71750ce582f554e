/*
 * Rotates one item about its own position by dragging. start stores the vector from the item to
 * the touch point and the starting Y rotation, and each execute adds the angle from that vector to
 * the current one, snaps the sum and writes it back.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import android.graphics.PointF;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.widget.editor.helper.HelperEditor;

class HelperModifyRotate {

	private boolean initialized = false;
	private Item item = null;;
	private ItemLayout layout = new ItemLayout();
	private final Vector2 directionInitial = new Vector2();
	private final Vector2 direction = new Vector2();
	private float rotation = 0;

	public boolean getInitialized() {
		return initialized;
	}

	public Item[] start(final Item item, final PointF point) {
		if (item == null) {
			return null;
		}
		initialized = true;
		item.getLayout(layout);
		layout.getPosition(this.directionInitial).sub(point.x, point.y).scl(-1);
		rotation = layout.getRotationY();
		return new Item[] { this.item = item };
	}

	public void execute(final PointF point) {
		layout.getPosition(direction).sub(point.x, point.y).scl(-1);
		// Signed angle in degrees between the two vectors, as libGDX computes it.
		float angle = directionInitial.angle(direction);
		// Java's % keeps the sign, so 370 folds to 10 but -30 stays -30.
		angle = HelperEditor.angleSnap(rotation + angle) % 360;
		item.setLayout(layout.setRotationY(angle));
	}

	public void stop() {
		initialized = false;
		item = null;
	}

}
