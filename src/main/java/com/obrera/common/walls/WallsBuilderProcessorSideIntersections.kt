/*
 * Pulls the center wall's top edge onto the neighbouring walls' caps. Each end of center's default
 * top line is intersected with the neighbour's first cap segment, but only while that neighbour's
 * top at the joint is still default. Otherwise, or when there is no intersection, the current
 * endpoint stays.
 */
package com.obrera.common.walls

import com.badlogic.gdx.math.Vector2
import com.obrera.common.math.LineSegment

class WallsBuilderProcessorSideIntersections : WallsBuilderProcessor {

    override fun process(previous : WallsBuilderStateWall, center : WallsBuilderStateWall, next : WallsBuilderStateWall, temp : Vector2) {

        var start: Vector2? = null
        var end: Vector2? = null

        val topEnd = center.info.top.end
        val topStart = center.info.top.start

        if (previous.infoDefault.top.end != previous.info.top.end) {
            start = topStart
        } else {

            start = previous.info.end[0].intersectionSegmentWithLine(center.infoDefault.top)
            if (start == LineSegment.INTERSECTION_NONE) {
                start = topStart
            }
        }

        if (next.infoDefault.top.start != next.info.top.start) {
            end = topEnd
        } else {

            end = next.info.start[0].intersectionSegmentWithLine(center.infoDefault.top)
            if (end == LineSegment.INTERSECTION_NONE) {
                end = topEnd
            }
        }

        if (end != topEnd || start != topStart) {

            // A new top pointing against the current one would turn the edge around, so that case
            // is skipped.
            if(!temp.set(end).sub(start).nor().isCollinearOpposite(center.info.top.direction)){

                // replace the top line only, the bottom line stays
                center.setNew(LineSegment(start, end))
            }
        }
    }
}
