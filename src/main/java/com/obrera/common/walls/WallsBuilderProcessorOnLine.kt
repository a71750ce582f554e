/*
 * Where two neighbouring walls are collinear and differ in width, the wider wall's cap at their
 * joint is split at the narrower wall's width. The pair previous-center is checked first, then
 * center-next. info is replaced directly, so the top, middle and bottom edges stay as they were.
 */
package com.obrera.common.walls

import com.badlogic.gdx.math.Vector2
import com.obrera.common.math.LineSegment

/**
 * Splits the joint side of two collinear walls of different width at the narrower wall's width
 */
class WallsBuilderProcessorOnLine : WallsBuilderProcessor {

    override fun process(previous : WallsBuilderStateWall, center : WallsBuilderStateWall, next : WallsBuilderStateWall, temp : Vector2) {

        this.process(previous, center)
        this.process(center, next)
    }

    private fun process(previous : WallsBuilderStateWall, center : WallsBuilderStateWall) {

        if (previous.info.middle.direction.isOnLine(center.info.middle.direction)) {

            // The split happens only while the cap is still one segment, so an already split cap
            // is left alone, and equal widths change nothing.
            if (previous.info.wall.width < center.info.wall.width && center.info.start.size == 1) {

                center.info = WallsInfoWall(center.info.wall, center.info.top, center.info.middle, center.info.bottom,
                        split(center.info.start[0], previous.info.wall.width),
                        center.info.end)

            } else if (previous.info.wall.width > center.info.wall.width && previous.info.end.size == 1) {

                previous.info = WallsInfoWall(previous.info.wall, previous.info.top, previous.info.middle, previous.info.bottom,
                        previous.info.start,
                        split(previous.info.end[0], center.info.wall.width))
            }
        }
    }

    private fun split(segment : LineSegment, length : Float): Array<LineSegment> {

        // A width of zero or less, or one reaching the cap's full length, leaves nothing to split,
        // so the cap is returned whole.
        if (length <= 0 || length >= segment.length) {

            return arrayOf(segment)
        }

        val direction = segment.direction
        // The split point is measured from the cap's start, which setNew places on the bottom
        // edge.
        val intersection = Vector2(direction).scl(length).add(segment.start)

        return arrayOf(
            LineSegment(segment.start, intersection),
            LineSegment(intersection, segment.end))
    }
}
