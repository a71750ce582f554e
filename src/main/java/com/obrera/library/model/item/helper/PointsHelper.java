/*
 * Finds the points, walls, grounds and windows tied to a point or wall by walking the item tree,
 * where a point's parent is a wall, a wall's parent a ground and a ground's parent a floor.
 * getRelated collects points sharing a position with a source point or with either end of a wall,
 * and the RelatedToPoints methods climb from those points to their owners. An instance holds two
 * scratch vectors, so calls on one instance must not overlap.
 */
package com.obrera.library.model.item.helper;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRuler;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PointsHelper {

	private final Vector2 vectorTemp1 = new Vector2();
	private final Vector2 vectorTemp2 = new Vector2();

	/**
	 * Appends to points and returns it, adding nothing for items other than walls and points.
	 * Duplicates are not filtered, and a source point that is also in allPoints matches itself.
	 */
	public List<ItemPoint> getRelated(Item item, ItemPoint[] allPoints, List<ItemPoint> points) {
		if (item instanceof ItemWall) {
			getRelated(((ItemWall) item), allPoints, points);
		} else if (item instanceof ItemPoint) {
			getRelated(((ItemPoint) item), allPoints, points);
		}
		return points;
	}

	private List<ItemPoint> getRelated(ItemWall item, ItemPoint[] allPoints, List<ItemPoint> relatedPoints) {
		getRelated(item.getPoints()[0], allPoints, relatedPoints);
		return getRelated(item.getPoints()[1], allPoints, relatedPoints);
	}

	private List<ItemPoint> getRelated(ItemPoint pointSource, ItemPoint[] allPoints, List<ItemPoint> relatedPoints) {
		// The source and candidate positions go into separate scratch vectors, so the loop never
		// overwrites the vector it compares against.
		Vector2 pointVector = pointSource.getPoint(vectorTemp1, true);
		for (ItemPoint item : allPoints) {
			Vector2 vector = item.getPoint(vectorTemp2, true);
			// Uses exact float equality, so points that differ by any rounding are not related.
			if (!vector.equals(pointVector)) continue;
			relatedPoints.add(item);
		}
		return relatedPoints;
	}

	/**
	 * Appends each point's grandparent to grounds unless contains already finds it there.
	 */
	public List<Item> getGroundsRelatedToPoints(List<ItemPoint> points, List<Item> grounds) {
		for (ItemPoint point : points) {
			Item ground = point.getParentItem().getParentItem();
			if (!grounds.contains(ground)) {
				grounds.add(ground);
			}
		}
		return grounds;
	}

	/**
	 * Keyed by wall uid, so several points on one wall yield a single entry.
	 */
	public Map<String, ItemWall> getWallsRelatedToPoints(List<ItemPoint> points) {
		Map<String, ItemWall> walls = new HashMap<>();
		for (ItemPoint point : points) {
			ItemWall wall = (ItemWall) point.getParentItem();
			if (!walls.containsKey(wall.getUid())) {
				walls.put(wall.getUid(), wall);
			}
		}
		return walls;
	}

	public List<ItemWindow> getWindowsRelatedToPoints(List<ItemPoint> points, List<ItemWindow> windows) {
		Map<String, ItemWall> walls = getWallsRelatedToPoints(points);
		return getWindowsRelatedToPoints(points, walls, windows);
	}

	/**
	 * Windows are taken only from the floor of the first point and kept when attachedTo names a
	 * uid in walls. They are appended without a duplicate check.
	 */
	public List<ItemWindow> getWindowsRelatedToPoints(List<ItemPoint> points, Map<String, ItemWall> walls, List<ItemWindow> windows) {
		if (points == null || points.isEmpty()) {
			return windows;
		}
		ItemFloor floor = getItemFloor(points.get(0));
		ItemWindow[] allWindows = floor.getWindows();
		if (allWindows == null || allWindows.length == 0) {
			return windows;
		}
		for (ItemWindow item : allWindows) {
			if (item == null) {
				continue;
			}
			String uid = item.getAttachedTo();
			if (uid == null) {
				continue;
			}
			if (walls.containsKey(uid)) {
				windows.add(item);
			}
		}
		return windows;
	}

	/**
	 * Climbs at most from point to wall to ground, returning null for any other item or when that
	 * chain doesn't end in a ground.
	 */
	public ItemGround getItemGround(Item item) {
		if (item instanceof ItemGround) {
			return (ItemGround) item;
		} else if (item instanceof ItemPoint) {
			item = item.getParentItem();
		}
		if (item instanceof ItemWall) {
			item = item.getParentItem();
		}
		if (item instanceof ItemGround) {
			return (ItemGround) item;
		}
		return null;
	}

	public ItemFloor getItemFloor(Item item) {
		ItemGround ground = getItemGround(item);
		return ground == null ? null : (ItemFloor) ground.getParentItem();
	}

	/**
	 * Returns an empty array rather than null when the item has no floor.
	 */
	public ItemPoint[] getPointsOnSameFloor(Item item, boolean includeWalls) {
		ItemFloor floor = getItemFloor(item);
		return floor == null ? new ItemPoint[0] : floor.getPoints(includeWalls);
	}

	public ItemPoint[] getPointsOnFloorBelow(ItemProject project, Item item, boolean includeWalls) {
		if (project != null) {
			ItemFloor floor = project.getItemFloor(item);
			if (floor != null) {
				Integer floorNumber = project.getFloorNumber(floor);
				if (floorNumber != null) {
					// Asks for the floor numbered one below, and a null from getFloor falls
					// through to an empty array.
					ItemFloor floorBelow = project.getFloor(floorNumber - 1);
					if (floorBelow != null) {
						return floorBelow.getPoints(includeWalls);
					}
				}
			}
		}
		return new ItemPoint[0];
	}

	/**
	 * Flattens every ruler's points into one array, in ruler order.
	 */
	public ItemPoint[] getPointsRulers(ItemRuler[] rulers) {
		List<ItemPoint> points = new ArrayList<>();
		for (ItemRuler r : rulers) {
			Collections.addAll(points, r.getPoints());
		}
		return points.toArray(new ItemPoint[0]);
	}
}
