/*
 * Converts item layouts and integer bounds into libGDX 3D values. Methods that use the static
 * scratch vectors, boxes, matrices and layoutTemp synchronize on vector, so concurrent callers
 * don't overwrite each other's intermediate values. boundingBox(int[], BoundingBox) does the core
 * conversion that both placeholder methods build on.
 */
package com.obrera.library.model.item.helper;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemDoor;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemWindow;

public class ItemLayout3DHelper {

	private static final Vector3 vector  = new Vector3();
	private static final Vector3 temp0   = new Vector3();
	private static final Vector3 temp1   = new Vector3();
	private static final Vector3 temp2   = new Vector3();
	private static final Vector3 temp3   = new Vector3();
	private static final BoundingBox bounds = new BoundingBox();

	private static final Matrix4 matrix = new Matrix4();
	private static final Matrix4 matrixTmp = new Matrix4();

	private static final ItemLayout layoutTemp = new ItemLayout();

	/**
	 * Fills layout from item and adapts it for 3D. An ItemPr is raised by its Z scale times 50.
	 * Items that are both ItemNs and ItemWindow get a Y rotation of +90, turned back by 180 when
	 * exactly one flip flag is set, and a Y scale of 1. Other items keep their layout as is.
	 */
	public static ItemLayout item(Item item, ItemLayout layout) {
		item.getLayout(layout);

		if (item instanceof ItemPr) {
			synchronized (vector) {
				// getPosition writes into vector first, so vector.y and vector.z read afterwards
				// hold the same position, and a Z scale of 2 raises Z by 100.
				layout.setPosition(layout.getPosition(vector).x, vector.y, vector.z + layout.getScaleZ()*50);
				return layout;
			}
		}

		if (item instanceof ItemNs && item instanceof ItemWindow) {
			layout.setRotation(0, layout.getRotationY() + 90, 0);
			if (layout.isFlippedVertically() != layout.isFlippedHorizontally()) {
				layout.setRotationY(layout.getRotationY() - 180);
			}
			if (item instanceof ItemDoor) {
				// getLayoutWithOffset refills layout from the item, so the computed rotation is
				// saved and restored around it, keeping the offset position with the 3D rotation.
				float rotation = layout.getRotationY();
				((ItemDoor) item).getLayoutWithOffset(item.getLayout(layout), true);
				layout.setRotation(0, rotation, 0);
			}
			layout.setScale(layout.getScaleX(), 1, layout.getScaleZ());

			return layout;
		}

		return layout;
	}

	/**
	 * Sets scale to a box-sized scaling, then prepends a move to the box center, so a unit cube
	 * transformed by scale lands on the item's bounds. translation is overwritten as scratch, and
	 * item must be an ItemNs.
	 */
	public static void transformPlaceholder(Item item, Matrix4 scale, Matrix4 translation) {
		synchronized (vector) {
			boundingBox((ItemNs) item, bounds);
			vector.set(bounds.getWidth(), bounds.getHeight(), bounds.getDepth());
			scale.setToScaling(vector.x, vector.y, vector.z);
			vector.set(bounds.getCenterX(), bounds.getCenterY(), bounds.getCenterZ());
			scale.mulLeft(translation.setToTranslation(vector.x, vector.y, vector.z));
		}
	}

	/**
	 * Copies bounds0 into bounds1, scales it to the item's box size and moves it to the box center
	 * in X and Z. The Y center is instead half the box height times the layout's Z scale, so a
	 * height of 100 with Z scale 2 gives Y 100.
	 */
	public static BoundingBox placeholderBounds(Item item, BoundingBox bounds0, BoundingBox bounds1) {
		synchronized (vector) {
			item.getLayout(layoutTemp);
			float scaleHeight = layoutTemp.getScaleZ();
			boundingBox((ItemNs) item, bounds);
			return bounds1.set(bounds0).mul(matrix.setToScaling(bounds.getWidth(), bounds.getHeight(), bounds.getDepth()).mulLeft(matrixTmp.setToTranslation(bounds.getCenterX(), bounds.getHeight()/2*scaleHeight, bounds.getCenterZ())));
		}
	}

	private static BoundingBox boundingBox(ItemNs ns, BoundingBox out) {
		return boundingBox(ns.getBounds(ns.getClosed()), out);
	}

	/**
	 * Reads six values: the first three act as full extents and the next three as a center, both
	 * passed through to3DScale. Half the extent is subtracted from and added to the center, with
	 * layout Y mapped to 3D minus Z and layout Z mapped to 3D Y.
	 */
	public static BoundingBox boundingBox(int[] bounds, BoundingBox out) {
		synchronized (vector) {
			ItemLayout.to3DScale(temp0.set(bounds[0], bounds[1], bounds[2])).scl(0.5f);
			ItemLayout.to3DScale(temp3.set(bounds[3], bounds[4], bounds[5]));
			out.set(temp1.set(temp3.x - temp0.x, temp3.z - temp0.z, -temp3.y - temp0.y), temp2.set(temp3.x + temp0.x, temp3.z + temp0.z, -temp3.y + temp0.y));
			return out;
		}
	}
}
