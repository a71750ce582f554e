/*
 * Where consecutive walls lie on one line but differ in width, splits the wider wall's single cap
 * segment facing the narrower wall at a distance equal to the narrower width. It replaces info
 * directly and leaves the edge lines unchanged.
 */
package com.obrera.library.model.item.wall;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.services.utility.LineSegment;

class WallsBuilderProcessorOnLine implements WallsBuilderProcessor {

	@Override
	public void process(WallsBuilderStateWall s0, WallsBuilderStateWall s1, WallsBuilderStateWall s2, Vector2 temp) {
		process(s0, s1);
		process(s1, s2);
	}

	private void process(WallsBuilderStateWall s0, WallsBuilderStateWall s1) {
		WallsInfoWall w0 = s0.info, w1 = s1.info;

		// Make all walls on the same line to be same width
		if(w0.middle.direction.isOnLine(w1.middle.direction)) {
			if(w0.wall.getWidth() < w1.wall.getWidth() && w1.start.length == 1) {
				// Split s1
				s1.info = new WallsInfoWall(
						w1.wall,
						w1.top, w1.middle, w1.bottom,
						split(w1.start[0], w0.wall.getWidth()),
						w1.end);
			} else if(w0.wall.getWidth() > w1.wall.getWidth() && w0.end.length == 1) {
				// Split s0
				s0.info = new WallsInfoWall(
						w0.wall,
						w0.top, w0.middle, w0.bottom,
						w0.start,
						split(w0.end[0], w1.wall.getWidth()));
			}
		}
	}

	private LineSegment[] split(LineSegment line, float width) {
		// Widths outside (0, length) keep the cap whole; a cap of 20 split at 8 gives pieces of 8
		// and 12 measured from its start.
		if(width <= 0 || width >= line.length) return new LineSegment[]{line};

		Vector2 split = new Vector2(line.direction).scl(width).add(line.start);
		return new LineSegment[]{
				new LineSegment(line.start, split),
				new LineSegment(split, line.end),
		};
	}
}
