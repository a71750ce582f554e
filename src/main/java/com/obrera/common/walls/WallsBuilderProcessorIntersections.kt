/*
 * Rebuilds the center wall's top and bottom edges so they meet the neighbouring walls' edges at
 * their line intersections. Both edges are built from the three walls' default edges and passed to
 * setNew, which also replaces the caps with single segments. An end moves to its intersection only
 * when the neighbouring edge is not parallel, the point is within reach, and the move does not
 * make the edge's two ends overrun each other.
 */
package com.obrera.common.walls

import com.badlogic.gdx.math.Vector2
import com.obrera.common.math.LineSegment

class WallsBuilderProcessorIntersections : WallsBuilderProcessor {

    override fun process(previous : WallsBuilderStateWall, center : WallsBuilderStateWall, next : WallsBuilderStateWall, temp : Vector2) {

        // Reach limit: an intersection farther than this from the endpoint it would replace is
        // dropped, and the endpoint is kept.
        val distance = (previous.infoDefault.middle.length).coerceAtLeast(
                center.infoDefault.middle.length).coerceAtLeast(
                next.infoDefault.middle.length)

        center.setNew(
            this.createLineUsingIntersections(previous.infoDefault.top, center.infoDefault.top, next.infoDefault.top, distance),
            this.createLineUsingIntersections(previous.infoDefault.bottom, center.infoDefault.bottom, next.infoDefault.bottom, distance))
    }

    private fun createLineUsingIntersections(previous : LineSegment, line : LineSegment, next : LineSegment, maxDistance : Float) : LineSegment {

        val lineOutA = LineSegment(line.start, this.usePointIfTargetTooFar(line.start, previous.intersectionWithLine(line, line.start), maxDistance))
        val lineOutB = LineSegment(line.end, this.usePointIfTargetTooFar(line.end, line.intersectionWithLine(next, line.end), maxDistance))
        // Along the line's direction, the start candidate lies inside the edge and trims it, while
        // the end candidate lies beyond it and lengthens it.
        val lineOutADirectionSameAsLine = lineOutA.direction.hasSameDirection(line.direction)
        val lineOutBDirectionSameAsLine = lineOutB.direction.hasSameDirection(line.direction)

        return LineSegment(
                if(this.canUseNewStart(line, previous, lineOutA, lineOutADirectionSameAsLine, lineOutB, lineOutBDirectionSameAsLine)) lineOutA.end else line.start,
                if(this.canUseNewEnd(line, next, lineOutA, lineOutADirectionSameAsLine, lineOutB, lineOutBDirectionSameAsLine)) lineOutB.end else line.end)
    }

    private fun usePointIfTargetTooFar(point : Vector2, target : Vector2, maxDistance : Float)
            = if(point.dst(target) > maxDistance) point else target

    private fun linesIntersect(line0 : LineSegment, line1: LineSegment)
            = !line0.direction.isOnLine(line1.direction)

    private fun isLineNotShorter(line : LineSegment, start : LineSegment, end : LineSegment)
            = start.length + end.length <= line.length

    /**
     * An extending candidate is taken once the lines intersect, and a trim longer than the edge is
     * refused. When both ends trim and the trims sum past the edge length, only the shorter trim
     * is applied: for length 10 with trims 4 and 8, the start moves and the end stays, and equal
     * trims move neither.
     */
    private fun canUseNewStart(line : LineSegment, previous : LineSegment, start : LineSegment, startSameDirection : Boolean, end : LineSegment, endSameDirection : Boolean): Boolean {

        if (!this.linesIntersect(line, previous)) return false

        if (!startSameDirection) return true
        if (start.length > line.length) return false

        if (endSameDirection) return true
        if (isLineNotShorter(line, start, end)) return true

        return end.length > start.length
    }
    /**
     * Mirror of canUseNewStart: here a candidate in the line's direction lengthens the end, and in
     * an overlap the end moves only if its trim is the shorter one.
     */
    private fun canUseNewEnd(line : LineSegment, next : LineSegment, start : LineSegment, startSameDirection : Boolean, end : LineSegment, endSameDirection : Boolean): Boolean {

        if (!this.linesIntersect(line, next)) return false

        if (endSameDirection) return true
        if (end.length > line.length) return false

        if (!startSameDirection) return true
        if (isLineNotShorter(line, start, end)) return true

        return start.length > end.length
    }
}
