/*
 * Cuts off the thin sliver that forms where two walls fold back at a corner sharper than 45
 * degrees. The top edges are tried first, and the bottom ones only if the top gives no cut.
 * computeSharpCorner returns two segments, the first ending previous and the second starting
 * center, and process rewrites both walls' edges and caps around them. Both segments share the
 * point cutOffDistance from center's middle start toward the old corner.
 */
package com.obrera.common.walls

import com.badlogic.gdx.math.Vector2
import com.obrera.common.math.LineSegment

/**
 * Removes thin 45 degree angle polygon
 */
class WallsBuilderProcessorSharpCorners : WallsBuilderProcessor {

    override fun process(previous: WallsBuilderStateWall, center: WallsBuilderStateWall, next: WallsBuilderStateWall, temp : Vector2) {

        // Half the rounded larger width, using integer division: widths 15.6 and 10 give 16 / 2 =
        // 8, and a width of 15 gives 7.
        val cutOffDistance = (Math.round(Math.max(previous.info.wall.width, center.info.wall.width)) / 2).toInt()

        if (previous.info.middle.direction.isCollinearOpposite(center.info.middle.direction)) return

        var rslt = this.computeSharpCorner(
            previous.info.top, center.info.top,
            previous.infoDefault.top, center.infoDefault.top,
            center.info.middle.start, cutOffDistance, temp)

        if (rslt != null) {

            // Top case: center's top now starts at the cut's far end, and its start cap runs from
            // the bottom edge to the cut and then along it.
            center.setNew(
                LineSegment(rslt[1].end, center.info.top.end),
                center.info.bottom,
                arrayOf(
                    LineSegment(center.info.bottom.start, rslt[1].start),
                    rslt[1]),
                center.info.end)

            // previous's top stops at the cut's start, and its end cap climbs from the bottom end
            // to the shared point and back along the cut.
            previous.setNew(
                LineSegment(previous.info.top.start, rslt[0].start), previous.info.bottom,
                previous.info.start,
                arrayOf(
                    LineSegment(previous.info.bottom.end, rslt[0].end),
                    LineSegment(rslt[0].end, rslt[0].start)))

            return
        }

        rslt = this.computeSharpCorner(
            previous.info.bottom, center.info.bottom,
            previous.infoDefault.bottom, center.infoDefault.bottom,
            center.info.middle.start, cutOffDistance, temp)

        if (rslt != null) {

            // Bottom case mirrors the top one: center's start cap runs from the new bottom start
            // back along the cut and up to the top edge.
            center.setNew(
                center.info.top,
                LineSegment(rslt[1].end, center.info.bottom.end),
                arrayOf(
                    LineSegment(rslt[1].end, rslt[1].start),
                    LineSegment(rslt[1].start, center.info.top.start)), center.info.end)

            previous.setNew(
                previous.info.top,
                LineSegment(previous.info.bottom.start, rslt[0].start), previous.info.start,
                arrayOf(
                    rslt[0],
                    LineSegment(rslt[0].end, previous.info.top.end)))
        }
    }

    private fun computeSharpCorner(previousNew: LineSegment, nextNew: LineSegment, previous: LineSegment, next: LineSegment, center: Vector2, cutOffDistance: Int, temp : Vector2): Array<LineSegment>? {

        val previousNewEndToCenterVector = Vector2(previousNew.end).sub(center)

        val conditionNewPerpendicular = previousNew.end != nextNew.start
        val conditionNewDistance = previousNewEndToCenterVector.len() <= cutOffDistance
        val conditionIntersection = previous.direction.isOnLine(next.direction)
        val conditionAngle = Math.abs(next.direction.angle(temp.set(previous.direction).scl(-1f))) > 45
        val conditionNewIntersection = previous.intersectionWithSegment(next) != LineSegment.INTERSECTION_NONE

        // No cut is made in any of these cases: the current edges no longer meet at one point,
        // that point is already within cutOffDistance of the middle start, the default edges are
        // collinear or actually cross, or the angle between next and reversed previous exceeds 45
        // degrees.
        if (conditionNewPerpendicular
                || conditionNewDistance
                || conditionIntersection
                || conditionAngle
                || conditionNewIntersection)
            return null

        // the line whose angle is closer to a multiple of 90 degrees becomes the main one
        val angleX1 = previous.direction.angle()
        val angleX2 = next.direction.angle()
        // A smaller distance to the nearest multiple of 90 means a direction nearer an axis; ties favour previous.
        val remainder1 = Math.abs(angleX1 % 90f)
        val remainder2 = Math.abs(angleX2 % 90f)
        // Example: previous at 5 degrees scores 5 and next at 130 scores 40, so previous becomes
        // the main line.
        val previousIsWayBetter = Math.min(remainder1, 90f - remainder1) <= Math.min(remainder2, 90f - remainder2)

        val previousBetter = if (previousIsWayBetter) previousNew else nextNew
        val nextBetter = if (previousIsWayBetter) nextNew else previousNew

        val cornerPositionOnNext = previousNewEndToCenterVector.nor().scl(cutOffDistance.toFloat()).add(center)
        // The value LineSegment.project gives for the shared point, raised to at least 1, is used
        // as the distance from the main edge's start along its direction where the cut begins.
        val cornerPositionOnBetter = temp.set(previousBetter.direction).scl(Math.max(1f, LineSegment.project(cornerPositionOnNext, previousBetter.start, previousBetter.end))).add(previousBetter.start)
        val cornerLine = LineSegment(cornerPositionOnBetter, cornerPositionOnNext)
        val cornerFinalPoint = this.computePointOnSideByIntersection(nextBetter, cornerLine, previousBetter.direction, cutOffDistance, temp)

        if (cornerFinalPoint == LineSegment.INTERSECTION_NONE) {

            return null
        }

        return if (previousIsWayBetter) {

            arrayOf(cornerLine, LineSegment(cornerLine.end, cornerFinalPoint))

        } else {

            arrayOf(LineSegment(cornerFinalPoint, cornerLine.end), LineSegment(cornerLine.end, cornerLine.start))
        }
    }

    /**
     * The cut ends on the other edge where the extended corner line crosses it. If that point is
     * more than cutOffDistance from the shared point, the method uses a line through the shared
     * point perpendicular to the main direction instead.
     */
    private fun computePointOnSideByIntersection(side: LineSegment, line: LineSegment, mainDirection: Vector2, cutOffDistance: Int, temp: Vector2): Vector2 {

        val point = side.intersectionWithLine(line)
        val distance = temp.set(point).sub(line.end).len()

        if (distance > cutOffDistance) {

            val p = line.end
            val direction = temp.set(mainDirection).rotate90(1).add(line.end)
            return side.intersectionWithLine(LineSegment(p, direction))
        }

        return point
    }
}
