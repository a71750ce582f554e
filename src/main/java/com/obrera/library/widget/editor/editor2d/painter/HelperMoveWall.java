/*
 * Drags a wall or ruler by moving all its points by one offset from their positions at drag start.
 * start records the touch point, the wall's first end, its end-to-end offset, its layout position
 * and a copy of each point's position. move turns the drag into an offset, optionally locked to
 * one axis, and movePoints snaps that offset to the grid, rulers and nearby points before applying
 * it. The list passed to move must hold the same points in the same order as the one given to
 * start. stop must run before the next start, because start only appends positions.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import android.graphics.PointF;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemRuler;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.widget.editor.helper.HelperSnapping;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

import java.util.ArrayList;
import java.util.List;

class HelperMoveWall {

	private Vector2 positionStart = new Vector2();
	private Vector2 vector = new Vector2();
	private Vector2 vectorTemp = new Vector2();
	private List<Vector2> listPositions = new ArrayList<>();
	private ViewOptions viewOptions = null;
	private final HelperSnapping helperSnapping = new HelperSnapping();
	private final Vector2 vectorTemp2 = new Vector2();
	private final Vector2 vectorPointStart = new Vector2();
	/**
	 * Second wall end relative to the first, so adding it to a start point gives the matching end
	 * point.
	 */
	private final Vector2 vectorPointEndLocal = new Vector2();
	private final Vector2 vectorPointWall = new Vector2();
	private final ItemLayout layout = new ItemLayout();
	private boolean isRuler = false;
	private ItemPoint[] listSnapPoints = null;
	private final HelperMoveSnappingRulers helperMoveSnappingRulers;

	HelperMoveWall(final HelperMoveSnappingRulers helperMoveSnappingRulers) {
		this.helperMoveSnappingRulers = helperMoveSnappingRulers;
	}

	void start(final ItemWall wall, final PointF point, final List<ItemPoint> points, final ItemPoint[] listSnapPoints, final ViewOptions viewOptions) {
		this.isRuler = wall instanceof ItemRuler;
		// Point snapping is kept only for rulers.
		this.listSnapPoints = !isRuler ? null : listSnapPoints;
		this.viewOptions = viewOptions;
		positionStart.set(point.x, point.y);
		wall.getPoint(vectorPointStart, true, true);
		wall.getPoint(vectorPointEndLocal, true, false).sub(vectorPointStart);
		wall.getLayout(layout).getPosition(vectorPointWall);
		for (ItemPoint p : points) {
			listPositions.add(p.getPoint(new Vector2(), false));
		}
	}

	void move(Vector2 point, List<ItemPoint> points) {
		if (viewOptions.moveWallsOnOneDimension && !isRuler) {
			vector.set(positionStart).sub(point.x, point.y);
			// The larger drag axis wins and ties go to x, so a drag of (30, -10) becomes (30, 0);
			// a zero drag leaves the points where they are.
			if (vector.x != 0 && Math.abs(vector.x) >= Math.abs(vector.y)) {
				vector.set(point.x - positionStart.x, 0);
			} else if (vector.y != 0) {
				vector.set(0, point.y - positionStart.y);
			} else {
				return;
			}
		} else {
			vector.set(point.x - positionStart.x, point.y - positionStart.y);
		}
		movePoints(points);
	}

	void stop() {
		listPositions.clear();
	}

	private void movePoints(List<ItemPoint> points) {
		if (viewOptions.gridSnap || viewOptions.snapToRulers) {
			vectorTemp.set(vectorPointStart).add(vector);
			helperSnapping.snapToGridPoint(viewOptions, vectorTemp);
			if (viewOptions.snapToRulers) {
				// If the first end did not reach a ruler, the second end is tried, then shifted
				// back so the offset still refers to the first end and the wall keeps its length.
				if (!helperMoveSnappingRulers.snapPoint(vectorTemp)) {
					vectorTemp.add(vectorPointEndLocal);
					helperMoveSnappingRulers.snapPoint(vectorTemp);
					vectorTemp.sub(vectorPointEndLocal);
				}
			}
			// The offset is rebuilt from the snapped first end.
			vector.set(vectorTemp).sub(vectorPointStart);
		}
		snap(points, vector);
		for (int i = 0; i < listPositions.size(); i++) {
			Vector2 v = listPositions.get(i);
			points.get(i).setPoint(v.x + vector.x, v.y + vector.y);
		}
	}

	private void snap(final List<ItemPoint> points, Vector2 vector) {
		if (listSnapPoints != null && viewOptions.snapToPoints) {
			for (ItemPoint snapPoint : listSnapPoints) {
				if (!points.contains(snapPoint)) {
					snapPoint.getPoint(vectorTemp, true);
					for (int i = 0; i < listPositions.size(); i++) {
						Vector2 v = listPositions.get(i);
						// Each stored position plus the offset and the wall's layout position is
						// compared with the snap point's position. Within 15 units, inclusive, the
						// offset is shifted so that point lands exactly on the snap point, and the
						// search stops at this first match.
						if (vectorTemp.dst2(vectorTemp2.set(v).add(vector).add(vectorPointWall)) <= (15 * 15)) {
							vector.add(vectorTemp.sub(vectorTemp2));
							return;
						}
					}
				}
			}
		}
	}
}
