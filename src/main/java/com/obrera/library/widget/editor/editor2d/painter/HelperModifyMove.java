/*
 * Drives the drag of one item in the 2D plan. start decides what moves with it, execute applies
 * each new pointer position, and stop releases the state. start picks the points to drag, the snap
 * targets and the related items to refresh, and hands walls, grounds and windows to their own
 * helpers. execute then either moves the item's layout as a whole or moves its points. The helpers
 * keep state for the whole drag, so a successful start must come before execute and stop must end
 * each drag; the ruler snapping helper is shared with the wall and ground helpers.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import android.graphics.PointF;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemRuler;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.item.helper.PointsHelper;
import com.obrera.library.widget.editor.editor2d.Scene2D;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableGround;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;
import com.obrera.library.widget.editor.helper.HelperAttachWindow;
import com.obrera.library.widget.editor.helper.HelperMoveAttachedWindows;
import com.obrera.library.widget.editor.helper.HelperSnapping;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class HelperModifyMove {

	private Item item = null;

	/**
	 * Points moved by the drag; when empty, execute moves the item's layout position instead.
	 */
	private List<ItemPoint> list = new ArrayList<>();
	private ItemPoint[] listFloorPoints = new ItemPoint[0];
	/**
	 * Snap targets for points: first the floor points, then replaced by ruler points for rulers,
	 * or extended with the floor below for grounds and plain points.
	 */
	private ItemPoint[] listSnapPoints = new ItemPoint[0];

	private Vector2 pointLocal = new Vector2();
	/**
	 * Pointer minus item position at start, so the grabbed spot stays under the pointer.
	 */
	private Vector2 pointOffset = new Vector2();
	private Item[] listRelated = null;
	private Vector2 temp = new Vector2();
	private ItemLayout layout = new ItemLayout();
	/**
	 * Y rotation at start; execute rotates pointOffset by the change since then.
	 */
	private float rotationInitial = 0;

	private final HelperModifyMovePoint helperPoint = new HelperModifyMovePoint();
	private final HelperAttachWindow helperWallAttach = new HelperAttachWindow();
	private final HelperMoveAttachedWindows helperMoveAttached = new HelperMoveAttachedWindows();
	private final HelperMoveSnappingRulers helperSnappingRulers = new HelperMoveSnappingRulers();
	private final HelperMoveWall helperWall = new HelperMoveWall(helperSnappingRulers);
	private final HelperModifyMoveGround helperGround = new HelperModifyMoveGround(helperSnappingRulers);
	private final PointsHelper helperPoints = new PointsHelper();
	private final HelperSnapping helperSnapping = new HelperSnapping();

	private boolean initialized = false;

	private ViewOptions viewOptions = null;

	public boolean getInitialized(){
		return initialized;
	}

	/**
	 * Initializes move
	 * @return List of related items.
	 */
	public Item[] start(Scene2D scene, Item item, PointF pointLocal, ViewOptions viewOptions){

		// With walls locked, non-ruler walls, points not owned by a ruler, and grounds cannot be
		// dragged; null is returned before any state is set.
		if(viewOptions.lockWalls && (
				(item instanceof ItemWall && !(item instanceof ItemRuler))
				|| (item instanceof ItemPoint && !(item.getParentItem() instanceof ItemRuler))
				|| item instanceof ItemGround
				)
				) {
			return null;
		}

		this.viewOptions = viewOptions;
		this.item = item;

		ItemProject itemProject = scene.getItemProject();

		if(item == null || itemProject == null) return null;

		initialized = true;
		list.clear();
		ItemRuler[] rulers = getRulers(scene, item);
		// The dragged ruler is left out of the snap targets, so it cannot snap to its own
		// position.
		helperSnappingRulers.start(viewOptions, rulers);

		listFloorPoints = helperPoints.getPointsOnSameFloor(item, helperPoints.getItemGround(item) instanceof ItemRoom);

		listSnapPoints = listFloorPoints;

		boolean isPoint = item instanceof ItemPoint;
		boolean r = item instanceof ItemPoint && item.getParentItem() instanceof ItemRuler;
		// A ruler point moves alone, a ruler moves its points, and anything else gathers the floor
		// points tied to it into list.
		if(r){
			this.list.add((ItemPoint) item);
		}else if(item instanceof ItemRuler){
			Collections.addAll(this.list, ((ItemRuler) item).getPoints());
		}else{
			helperPoints.getRelated(item, listFloorPoints, list);
		}

		boolean isRuler = item instanceof ItemRuler;

		if(isRuler || (isPoint && item.getParentItem() instanceof ItemRuler)){
			listSnapPoints = helperPoints.getPointsRulers(rulers);
		}else if(item instanceof ItemGround || isPoint){

			// A plain point reaches its ground through two parent levels; points from the floor
			// below are added as further snap targets.
			ItemGround itemGround = isPoint ? (ItemGround) item.getParentItem().getParentItem() : (ItemGround) item;

			List<ItemPoint> listSnapPoints = new ArrayList<>();
			Collections.addAll(listSnapPoints, listFloorPoints);

			ItemPoint[] pointsBelow = helperPoints.getPointsOnFloorBelow(itemProject, item, itemGround instanceof ItemRoom);
			Collections.addAll(listSnapPoints, pointsBelow);

			this.listSnapPoints = listSnapPoints.toArray(new ItemPoint[0]);
		}

		if(item instanceof ItemWall){
			helperWall.start((ItemWall) item, pointLocal, list, listSnapPoints, viewOptions);
		}

		// Also fills layout, whose position is read for the offset below.
		this.rotationInitial = item.getLayout(layout).getRotationY();

		// Grounds get their offset and related items from helperGround, which ends start here.
		if(item instanceof ItemGround){
			return helperGround.start((ItemGround)item, pointLocal, pointOffset, listSnapPoints, viewOptions);
		}

		// Example: pointer (110, 60) and position (100, 50) give offset (10, 10).
		this.pointOffset.set(pointLocal.x, pointLocal.y).sub(layout.getPosition(temp));

		List<Item> list2 = new ArrayList<>();

		if(item instanceof ItemWindow){
			helperWallAttach.start(scene.getItemProject().getActiveFloor(), (ItemWindow)item, temp.set(pointLocal.x, pointLocal.y), viewOptions);
		}

		// Related items are the item alone when no points move or it is a ruler, the parent ruler
		// for a ruler point, otherwise the grounds and windows tied to the moved points.
		if(list.isEmpty() || isRuler){
			list2.add(item);
		}else{
			if(isPoint && item.getParentItem() instanceof ItemRuler){
				list2.add(item.getParentItem());
			}else {
				//Adds grounds to list2
				helperPoints.getGroundsRelatedToPoints(list, list2);

				//Adds windows related to the moved walls to list2
				Map<String, ItemWall> mapPoints = helperPoints.getWallsRelatedToPoints(list);
				List<ItemWindow> listMove = helperPoints.getWindowsRelatedToPoints(list, mapPoints, new LinkedList<ItemWindow>());

				list2.addAll(listMove);
				helperMoveAttached.start(mapPoints, listMove);
			}
		}

		return this.listRelated = list2.toArray(new Item[0]);
	}

	/**
	 * Returns the scene's rulers except the dragged ruler or the ruler owning the dragged point;
	 * for other items none is skipped.
	 */
	private ItemRuler[] getRulers(Scene2D scene, Item item){
		ItemRuler ruler = item instanceof ItemRuler ? (ItemRuler) item : item instanceof ItemPoint && item.getParentItem() instanceof ItemRuler ? (ItemRuler)item.getParentItem() : null;
		List<ItemRuler> listRulers = new ArrayList<>();

		//Collect all rulers except the one being moved
		for(ItemRuler iterator : scene.getRulers()) {

			if(iterator == ruler) continue;

			listRulers.add(iterator);
		}

		return listRulers.toArray(new ItemRuler[0]);
	}

	/**
	 * Resets every helper so the next start begins fresh; list is cleared by start itself.
	 */
	public void stop(){
		listFloorPoints = new ItemPoint[0];
		helperSnappingRulers.stop();
		helperGround.stop();
		helperWall.stop();
		helperWallAttach.stop();
		helperMoveAttached.stop();
		initialized = false;
		item = null;
	}

	public void execute(PointF pointLocal){

		if(this.item == null) return;

		this.pointLocal.set(pointLocal.x, pointLocal.y);

		boolean doCalculation = true;
		if(list.isEmpty()){
			if(item instanceof ItemGround){
				helperGround.move(this.pointLocal);
			}
			// When helperWallAttach.move returns true, the generic repositioning below is skipped.
			doCalculation = !helperWallAttach.move(this.pointLocal, viewOptions);
			if (doCalculation) {
				// Example: offset (10, 10), no rotation change, pointer (200, 100) gives (190,
				// 90); after a 90 degree turn the offset becomes (-10, 10), giving (210, 90).
				temp.set(pointOffset)
						.rotate(layout.getRotationY() - rotationInitial)
						.scl(-1)
						.add(this.pointLocal.x, this.pointLocal.y)
				;
				// Grounds were already snapped in helperGround.move, which adjusts this.pointLocal
				// in place.
				if(!(item instanceof ItemGround)){
					helperSnapping.snapToGridPoint(viewOptions, temp);
					helperSnappingRulers.snapPoint(temp);
				}
				item.setLayout(item.getLayout(layout).setPosition(temp));
			}
		}else {
			if ((item instanceof ItemWall || item instanceof ItemPoint)) {
				if (item instanceof ItemWall)
					helperWall.move(this.pointLocal, list);
				else {
					// Grid snap runs first and ruler snap second, so a ruler snap overrides the
					// grid position.
					helperSnapping.snapToGridPoint(viewOptions, this.pointLocal);

					helperSnappingRulers.snapPoint(this.pointLocal);

					// Snap points are passed only with point snapping on; null turns that step off
					// in helperPoint.
					if(item instanceof ItemPoint)
						helperPoint.move(this.pointLocal, list, viewOptions.snapToPoints ? listSnapPoints : null);
				}
				// Windows on moved walls follow first, then related rulers or grounds are rebuilt.
				helperMoveAttached.move();
				redraw(listRelated);
			}
		}
	}

	/**
	 * A ruler, or the ruler owning a dragged point, is reset; otherwise each ground among the
	 * related items is refreshed.
	 */
	private void redraw(Item[] list){
		if(item instanceof ItemRuler || item instanceof ItemPoint && item.getParentItem() instanceof ItemRuler){
			(item instanceof ItemPoint ? (ItemRuler) item.getParentItem() : (ItemRuler) item).reset();
		}else {
			for (Item item : list) {
				if (item instanceof ItemGround)
					redraw((ItemGround) item);
			}
		}
	}

	private void redraw(ItemGround itemGround){
		DrawablesEditor drawables = itemGround.getDrawableInstances();
		if(drawables == null) return;
		itemGround.resetWalls();

		if(itemGround instanceof ItemRoom){
			ItemRoom itemRoom = (ItemRoom) itemGround;
			// A room's first drawable is taken as its ground shape, and its centroid becomes the
			// title position.
			DrawableGround drawableGround = (DrawableGround) drawables.list[0];
			itemRoom.setTitlePosition(drawableGround.getCentroid(temp));
		}
	}
}
