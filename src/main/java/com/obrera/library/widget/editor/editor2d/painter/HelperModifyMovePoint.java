/*
 * Snaps a dragged pointer to nearby points one axis at a time, then puts every point in the moved
 * list at the result, so they all end up at one position.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.ItemPoint;

import java.util.List;

class HelperModifyMovePoint {

	private Vector2 temp = new Vector2();
	private Vector2 tempDistance = new Vector2();

	void move(Vector2 pointLocal, List<ItemPoint> listPoints, ItemPoint[] listSnapPoints){

		snap(pointLocal, listPoints, listSnapPoints);

		for(ItemPoint itemPoint : listPoints)
			itemPoint.setPoint(pointLocal.x, pointLocal.y, true);
	}

	private void snap(Vector2 pointLocal, List<ItemPoint> listPoints, ItemPoint[] listSnapPoints){
		if(listSnapPoints != null && listSnapPoints.length >= 1){

			// Example: pointer (100, 100), target (105, 300) snaps x to 105 and target (400, 92)
			// snaps y to 92, giving (105, 92).
			Float xSnap = null, ySnap = null;

			for (ItemPoint itemPoint : listSnapPoints){

				// Points being moved are skipped so they cannot snap to themselves.
				if(listPoints.contains(itemPoint)) continue;

				// Each axis snaps within 15 units, and the candidate with the smallest squared 2D
				// distance wins; the y test reuses the position read here.
				if(Math.abs(pointLocal.x - itemPoint.getPoint(temp, true).x) < 15){
					float d = temp.dst2(pointLocal.x, pointLocal.y);
					if(xSnap == null || tempDistance.x > d){
						xSnap = temp.x;
						tempDistance.x = d;
					}
				}

				if(Math.abs(pointLocal.y - temp.y) < 15){
					float d = temp.dst2(pointLocal.x, pointLocal.y);
					if(ySnap == null || tempDistance.y > d){
						ySnap = temp.y;
						tempDistance.y = d;
					}
				}
			}

			if(xSnap != null)
				pointLocal.x = xSnap;
			if(ySnap != null)
				pointLocal.y = ySnap;
		}
	}

}
