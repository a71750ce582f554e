/*
 * Recomputes one wall's top line from where its neighbours' end caps cross that wall's default top
 * line. It stores the result as the wall's new segment when it changed. The wall passed as next is
 * the one updated; previous supplies the start point and current supplies the end point. tmp is
 * scratch storage and is overwritten.
 */
package com.obrera.library.model.item.wall;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.services.utility.LineSegment;
import com.obrera.library.services.utility.MathUtils;

class WallsBuilderProcessorSideIntersections implements WallsBuilderProcessor {

    @Override
    @SuppressWarnings("Duplicates")
    public void process(WallsBuilderStateWall previous, WallsBuilderStateWall next, WallsBuilderStateWall current, Vector2 tmp) {

        final Vector2 currentEnd = next.info.top.end;
        final Vector2 currentStart = next.info.top.start;

        Vector2 currentIntersectionStart;
        // The intersection is used only when this neighbour's top end is unmodified. Otherwise, or
        // when the cap misses the line (the INTERSECTION_NONE sentinel, checked by identity), the
        // wall keeps its present start.
        if (previous.infoDefault.top.end.equals(previous.info.top.end)) {
            currentIntersectionStart = previous.info.end[0].intersectionSegmentWithLine(next.infoDefault.top);
            if (currentIntersectionStart == MathUtils.INTERSECTION_NONE)
                currentIntersectionStart = currentStart;
        } else {
            currentIntersectionStart = currentStart;
        }

        Vector2 currentIntersectionEnd;
        // This mirrors the start case, using the current wall's first start cap and its untouched
        // top start.
        if (current.infoDefault.top.start.equals(current.info.top.start)) {
            currentIntersectionEnd = current.info.start[0].intersectionSegmentWithLine(next.infoDefault.top);
            if (currentIntersectionEnd == MathUtils.INTERSECTION_NONE)
                currentIntersectionEnd = currentEnd;
        } else {
            currentIntersectionEnd = currentEnd;
        }

        // A new segment is stored only if at least one endpoint actually moved.
        if (!currentIntersectionEnd.equals(next.info.top.end) || !currentIntersectionStart.equals(next.info.top.start)) {
            // skip when the new segment would point against the wall direction
            if (!tmp.set(currentIntersectionEnd).sub(currentIntersectionStart).nor().isCollinearOpposite(next.info.top.direction)) {
                next.setNew(new LineSegment(currentIntersectionStart, currentIntersectionEnd));
            }
        }
    }
}
