/*
 * Moves a ground, and for a room the items set to move with it, as one block while snapping one of
 * its corners. start records the grab offset, collects both end points of every child wall and
 * builds snap targets outside the ground. move adjusts the caller's pointer vector in place and
 * shifts the attached models by the same displacement. HelperModifyMove places the ground from the
 * adjusted pointer only after move returns, so models are shifted against the ground's old
 * position.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import android.graphics.PointF;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.widget.editor.helper.HelperSnapping;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class HelperModifyMoveGround {

	private ItemLayout layout = new ItemLayout();
	private Vector2 temp = new Vector2(), scratch = new Vector2(), point = new Vector2();
	private ItemPoint[] listPoints = new ItemPoint[0];
	private PointF pointOffset = new PointF();
	private List<ItemNs> listModels = new ArrayList<>();
	private ItemGround item = null;
	private final HelperSnapping helperSnapping = new HelperSnapping();
	private final HelperMoveSnappingRulers helperMoveSnappingRulers;
	private ViewOptions viewOptions = null;
	private Vector2 point0 = new Vector2();
	private float snapDistance = 0;
	private Vector2[] snapPoints = new Vector2[0];

	HelperModifyMoveGround(HelperMoveSnappingRulers helperMoveSnappingRulers) {
		this.helperMoveSnappingRulers = helperMoveSnappingRulers;
	}

	Item[] start(ItemGround item, PointF pointLocal, Vector2 offset, ItemPoint[] listSnapPoints, ViewOptions viewOptions){

		this.item = item;
		this.viewOptions = viewOptions;

		// Squared distance of 15 units, raised to the squared grid size when grid snap is on; grid
		// 20 gives 400.
		snapDistance = 15 * 15;

		if(viewOptions.gridSnap)
			snapDistance = Math.max(snapDistance, (float)Math.pow(viewOptions.gridSize, 2));

		// Also written into the caller's vector, which HelperModifyMove rotates when it places the
		// ground.
		offset.set(pointLocal.x - item.getLayout(layout).getPosition(temp).x, pointLocal.y - temp.y);
		pointOffset.set(offset.x, offset.y);

		List<Item> listRelated = item.getTreeList();

		ItemWall[] listItemWalls = item.getChildren();

		// Two ends per wall are copied with no merging of repeated points.
		listPoints = new ItemPoint[listItemWalls.length * 2];
		for (int i = 0; i < listItemWalls.length; i++) {
			listPoints[i * 2] = listItemWalls[i].getPoints()[0];
			listPoints[i * 2 + 1] = listItemWalls[i].getPoints()[1];
		}

		listItemWalls[0].getPoint(point0, false, true);

		if(item instanceof ItemRoom){
			ItemNs[] manualModelItems = ((ItemRoom) item).getItemsMovedTogether();
			Collections.addAll(listRelated, manualModelItems);
			Collections.addAll(listModels, manualModelItems);
		}

		snapPoints = createSnapPoints(viewOptions, listSnapPoints);

		return listRelated.toArray(new Item[0]);
	}

	/**
	 * Only points outside this ground, compared by identity, become targets, and only with point
	 * snapping on; otherwise the array is empty.
	 */
	private Vector2[] createSnapPoints(ViewOptions viewOptions, ItemPoint[] listSnapPoints){
		List<Vector2> list = new ArrayList<>();
		if(viewOptions.snapToPoints){

			for(ItemPoint itemPoint : listSnapPoints){
				boolean found = false;
				for(ItemPoint i : listPoints){
					if(i == itemPoint){
						found = true;
						break;
					}
				}
				if(!found)
					list.add(itemPoint.getPoint(new Vector2(), true));
			}
		}
		return list.toArray(new Vector2[0]);
	}

	void move(Vector2 point){

		if(viewOptions.snapToPoints || viewOptions.snapToRulers || viewOptions.gridSnap)
			snap(point);

		moveModels(point);
	}

	private void snap(Vector2 point){
		// temp is the candidate ground position; each corner is offset by it and checked in turn
		// until one snaps.
		temp.set(point).sub(pointOffset.x, pointOffset.y);

		for(int j = 0; j < listPoints.length; j++) {
			listPoints[j].getPoint(this.point, false).add(temp);

			// Only the first corner is grid snapped; its correction shifts the pointer and temp so
			// later checks use the snapped position.
			if(viewOptions.gridSnap && j == 0) {

				scratch.set(this.point);
				helperSnapping.snapToGridPoint(viewOptions, this.point);

				if(!scratch.equals(this.point)){
					point.add(this.point).sub(scratch);
					temp.set(point).sub(pointOffset.x, pointOffset.y);
				}
			}

			// The first target within snapDistance wins, not the nearest; the pointer shifts by
			// the gap and snapping ends.
			for (int i = 0; i < snapPoints.length; i++) {
				if (snapPoints[i].dst2(this.point) <= snapDistance) {
					point.add(scratch.set(snapPoints[i]).sub(this.point));
					return;
				}
			}

			if(viewOptions.snapToRulers){

				scratch.set(this.point);
				// A ruler snap shifts the pointer by how far the corner moved and ends snapping.
				if(helperMoveSnappingRulers.snapPoint(this.point)){
					point.add(this.point.sub(scratch));
					return;
				}
			}
		}
	}

	/**
	 * Drops the arrays, so start must run again before move.
	 */
	void stop(){
		listPoints = null;
		listModels.clear();
		snapPoints = null;
		item = null;
	}

	private void moveModels(Vector2 point){
		// temp is old position + offset - pointer, the negative displacement; example: position
		// (100, 50), offset (10, 10), pointer (130, 80) gives (-20, -20), moving a model at (120,
		// 70) to (140, 90).
		item.getLayout(layout).getPosition(temp).add(pointOffset.x, pointOffset.y).sub(point.x, point.y);
		for(ItemNs model : listModels)
			model.setLayout(
				model
					.getLayout(layout)
					.setPosition(model
							.getLayout(layout)
							.getPosition(scratch)
							.sub(temp)
					)
			);
	}
}
