/*
 * Moves each end of a wall's top and bottom edges to where it crosses the neighbouring wall's
 * matching edge, using the default, unprocessed edges of all three walls. An end moves only if the
 * two lines are not parallel and the move passes the extend-or-trim rules in canUseNewStart and
 * canUseNewEnd.
 */
package com.obrera.library.model.item.wall;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.services.utility.LineSegment;

class WallsBuilderProcessorIntersections implements WallsBuilderProcessor {

	@Override
	public void process(WallsBuilderStateWall s0, WallsBuilderStateWall s1, WallsBuilderStateWall s2, Vector2 scrap) {
		s1.setNew(
				createLineUsingIntersections(s0.infoDefault.top, s1.infoDefault.top, s2.infoDefault.top),
				createLineUsingIntersections(s0.infoDefault.bottom, s1.infoDefault.bottom, s2.infoDefault.bottom)
		);
	}

	public LineSegment createLineUsingIntersections(LineSegment line1, LineSegment line, LineSegment line2) {
		LineSegment lStart = new LineSegment(line.start, line1.intersectionWithLine(line, line.start));
		LineSegment lEnd = new LineSegment(line.end, line.intersectionWithLine(line2, line.end));

		// A start moving along the edge's direction trims the edge, while an end moving along it
		// extends the edge.
		boolean startSameDirection = lStart.direction.hasSameDirection(line.direction);
		boolean endSameDirection = lEnd.direction.hasSameDirection(line.direction);

		return new LineSegment(
				canUseNewStart(line, line1, lStart, startSameDirection, lEnd, endSameDirection) ? lStart.end : line.start,
				canUseNewEnd(line, line2, lStart, startSameDirection, lEnd, endSameDirection) ? lEnd.end : line.end);
	}

	private boolean linesIntersect(LineSegment line, LineSegment line2) {
		return !line.direction.isOnLine(line2.direction);
	}

	private boolean isLineNotShorter(LineSegment line, LineSegment lStart, LineSegment lEnd) {
		return lStart.length + lEnd.length <= line.length;
	}

	/**
	 * For non-parallel lines extensions are taken, a trim longer than the edge is refused, and
	 * when both ends trim by more than the edge's length only the shorter trim applies: an edge of
	 * length 10 with a start trim of 4 and an end trim of 8 keeps the start trim and the old end.
	 */
	private boolean canUseNewStart(LineSegment line, LineSegment lStartNew, LineSegment lStart, boolean startSameDirection, LineSegment lEnd, boolean endSameDirection) {
		if(!linesIntersect(line, lStartNew)) return false;
		if(!startSameDirection) return true;
		if(lStart.length > line.length) return false;
		if(endSameDirection) return true;
		if(isLineNotShorter(line, lStart, lEnd)) return true;
		return lEnd.length > lStart.length;
	}

	private boolean canUseNewEnd(LineSegment line, LineSegment lEndNew, LineSegment lStart, boolean startSameDirection, LineSegment lEnd, boolean endSameDirection) {
		if(!linesIntersect(line, lEndNew)) return false;
		if(endSameDirection) return true;
		if(lEnd.length > line.length) return false;
		if(!startSameDirection) return true;
		if(isLineNotShorter(line, lStart, lEnd)) return true;
		return lStart.length > lEnd.length;
	}
}
