/*
 * Clips acute corners between a wall and its previous wall. It first tries their joined top edges
 * and only falls back to their bottom edges if that yields no corner. A corner replaces the joint
 * with a tip held at half the wider wall's width from the current wall's middle start, and its
 * segments become extra cap segments of both walls. computeSharpCorner rejects joints that are not
 * exactly joined, already within that distance, parallel, too open or crossing.
 */
package com.obrera.library.model.item.wall;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.services.utility.LineSegment;
import com.obrera.library.services.utility.MathUtils;

class WallsBuilderProcessorSharpCorners implements WallsBuilderProcessor {

	@Override
	public void process(WallsBuilderStateWall s0, WallsBuilderStateWall s1, WallsBuilderStateWall s2, Vector2 temp) {
		WallsInfoWall w0 = s0.info, w1 = s1.info;

		// The rounded width is divided as an int, so widths of 10 and 15 give 7.
		int half = Math.round(Math.max(w0.wall.getWidth(), w1.wall.getWidth())) / 2;

		// Do not do anything if wall1 is collinear with wall2 in opposite direction
		if(w0.middle.direction.isCollinearOpposite(w1.middle.direction)) return;

		// Try compute sharp corner using top points
		LineSegment[] corner = computeSharpCorner(
				w0.top,
				w1.top,
				s0.infoDefault.top,
				s1.infoDefault.top,
				w1.middle.start,
				half,
				temp);

		if(corner != null) {
			// Update start of wall 1 top line and end of bottom line
			s1.setNew(
					new LineSegment(corner[1].end, w1.top.end),
					w1.bottom,
					new LineSegment[]{new LineSegment(w1.bottom.start, corner[1].start), corner[1]},
					w1.end);

			// Update end of wall 2 top line and start of bottom piece and create new sharp corner line
			s0.setNew(
					new LineSegment(w0.top.start, corner[0].start),
					w0.bottom,
					w0.start,
					new LineSegment[]{new LineSegment(w0.bottom.end, corner[0].end),
							new LineSegment(corner[0].end, corner[0].start)});

		} else {
			// Try compute sharp corner using bottom points
			corner = computeSharpCorner(
					w0.bottom,
					w1.bottom,
					s0.infoDefault.bottom,
					s1.infoDefault.bottom,
					w1.middle.start,
					half,
					temp);

			if(corner != null) {
				// Update start of wall 1 bottom line
				s1.setNew(
						w1.top,
						new LineSegment(corner[1].end, w1.bottom.end),
						new LineSegment[]{new LineSegment(corner[1].end, corner[1].start),
								new LineSegment(corner[1].start, w1.top.start)},
						w1.end);

				// Update end of wall 2 bottom line and create new sharp corner line
				s0.setNew(
						w0.top,
						new LineSegment(w0.bottom.start, corner[0].start),
						w0.start,
						new LineSegment[]{corner[0], new LineSegment(corner[0].end, w0.top.end)});
			}
		}
	}

	/**
	 * On success corner[0] runs from a point on a0 to the tip and corner[1] from the tip to a
	 * point on a1, whichever edge was chosen as the anchor.
	 */
	private LineSegment[] computeSharpCorner(LineSegment a0, LineSegment a1, LineSegment b0, LineSegment b1, Vector2 center, int halfWidth, Vector2 temp) {
		if(!a0.end.equals(a1.start)) return null;

		Vector2 point = new Vector2(a0.end).sub(center);

		if(point.len() <= halfWidth) return null;
		if(b0.direction.isOnLine(b1.direction)) return null;

		// Angle between b1 and b0 reversed; a value of at most 45 degrees means the edges fold
		// back into a spike.
		float angleDefaults = b1.direction.angle(temp.set(b0.direction).scl(-1));
		if(Math.abs(angleDefaults) > 45) return null;

		if(b0.intersectionWithSegment(b1) != MathUtils.INTERSECTION_NONE) return null;

		float remainder0 = Math.abs(b0.direction.angle() % 90f);
		float remainder1 = Math.abs(b1.direction.angle() % 90f);
		// The edge nearer a multiple of 90 degrees anchors the cut: edges at 10 and 50 degrees are
		// 10 and 40 degrees off, so a0 is used.
		boolean a0Closer = Math.min(remainder0, 90f - remainder0) <= Math.min(remainder1, 90f - remainder1);

		LineSegment corner = a0Closer ? a0 : a1;
		LineSegment cornerB = a0Closer ? a1 : a0;

		// Moves the tip onto a circle of radius halfWidth around center while keeping its
		// direction.
		point = point.nor().scl(halfWidth).add(center);
		LineSegment pointToCorner = new LineSegment(
				temp.set(corner.direction).scl(Math.max(1, MathUtils.project(point, corner.start, corner.end))).add(corner.start),
				point);

		Vector2 pointOnWall = computePointOnSideByIntersection(cornerB, pointToCorner, corner.direction, halfWidth, temp);
		if(pointOnWall == MathUtils.INTERSECTION_NONE) return null;

		return a0Closer ?
				new LineSegment[]{ pointToCorner, new LineSegment(pointToCorner.end, pointOnWall) } :
				new LineSegment[]{ new LineSegment(pointOnWall, pointToCorner.end), new LineSegment(pointToCorner.end, pointToCorner.start) };
	}

	private Vector2 computePointOnSideByIntersection(LineSegment line, LineSegment pointToCorner, Vector2 cornerDirection, int halfWidth, Vector2 temp) {
		Vector2 pointOnWall = line.intersectionWithLine(pointToCorner);
		// If the crossing lies more than halfWidth from the tip, the line through the tip
		// perpendicular to the anchoring edge is used instead.
		if (temp.set(pointOnWall).sub(pointToCorner.end).len() > halfWidth) {
			Vector2 direction = temp.set(cornerDirection).rotate90(1);
			pointOnWall = line.intersectionWithLine(new LineSegment(pointToCorner.end, direction.add(pointToCorner.end)));
		}
		return pointOnWall;
	}
}
