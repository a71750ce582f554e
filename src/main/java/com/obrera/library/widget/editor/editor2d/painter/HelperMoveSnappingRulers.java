/*
 * Snaps a moving point onto ruler segments. start flattens every ruler into consecutive start/end
 * pairs and fixes a snapping radius, and snapPoint pulls a point onto the nearest ruler within
 * that radius, then onto a ruler end if it is close. A null ruler array, from disabled ruler
 * snapping or no rulers, makes snapPoint return false without touching the point.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import com.badlogic.gdx.math.Vector2;
import com.obrera.common.math.LineSegment;
import com.obrera.library.model.item.ItemRuler;
import com.obrera.library.widget.editor.helper.HelperSnapping;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

import java.util.ArrayList;
import java.util.List;

class HelperMoveSnappingRulers {

	/**
	 * Endpoint pairs: each even index holds a ruler's first point and the next odd index holds its
	 * second.
	 */
	private Vector2[] rulers = null;
	private final HelperSnapping helperSnapping = new HelperSnapping();
	private final Vector2 vectorPoint = new Vector2();
	private final Vector2 vectorSegment = new Vector2();
	private float snappingDistance = 0;
	private float snappingDistance2 = 0;

	void start(final ViewOptions viewOptions, final ItemRuler[] rulers) {
		if (!viewOptions.snapToRulers) {
			this.rulers = null;
			return;
		}
		// Twice the grid size when grid snapping is on, else 30; a grid of 10 gives 20, squared to
		// 400 below.
		this.snappingDistance = (viewOptions.gridSnap ? viewOptions.gridSize : 15) * 2;
		this.snappingDistance2 = (float)Math.pow(snappingDistance, 2);
		List<Vector2> list = new ArrayList<>();
		for (ItemRuler ruler : rulers) {
			list.add(ruler.getPoint(new Vector2(), true, true));
			list.add(ruler.getPoint(new Vector2(), true, false));
		}
		this.rulers = list.isEmpty() ? null : list.toArray(new Vector2[] {});
	}

	boolean snapPoint(final Vector2 point) {
		if (rulers == null) {
			return false;
		}
		Float distance = null;
		int rulerIndex = -1;
		for (int i = 0; i < rulers.length; i+=2) {
			float distanceTemp = helperSnapping.getDistanceSegmentPoint(rulers[i], rulers[i + 1], point);
			// The comparison is strict, so a ruler exactly at the radius is ignored, and on a tie
			// the earlier ruler wins.
			if (distanceTemp < snappingDistance && (distance == null || distanceTemp < distance)) {
				distance = distanceTemp;
				rulerIndex = i;
			}
		}
		if (rulerIndex < 0) {
			return false;
		}
		vectorSegment.set(rulers[rulerIndex + 1]).sub(rulers[rulerIndex]);
		vectorPoint.set(point);
		// Replaces the point with its projection onto the ruler's line: the first end plus the
		// unit segment direction times the projected length.
		point.set(vectorSegment).nor()
				.scl(LineSegment.Companion.project(
				vectorPoint.sub(rulers[rulerIndex]),
				vectorSegment
		)).add(rulers[rulerIndex]);
		// The first end is checked before the second, so when both are in range the first wins.
		if (rulers[rulerIndex].dst2(point.x, point.y) < snappingDistance2) {
			point.set(rulers[rulerIndex]);
		} else if (rulers[rulerIndex + 1].dst2(point.x, point.y) < snappingDistance2) {
			point.set(rulers[rulerIndex + 1]);
		}
		return true;
	}

	void stop() {
		rulers = null;
	}
}
