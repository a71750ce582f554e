/*
 * Describes one wall as line segments: a centerline, a top edge and a bottom edge, and start and
 * end caps that may hold several segments. It can be built from explicit segments, copied from
 * another instance, or derived from a Wall's endpoints and widths. getPath turns the segments into
 * an outline, and getPolygonPoints flattens that outline for polygon use.
 */
package com.obrera.common.walls

import com.badlogic.gdx.math.Vector2
import com.obrera.common.math.LineSegment

open class WallsInfoWall {
    val wall: Wall
    val middle: LineSegment
    val top: LineSegment
    val bottom: LineSegment
    val start: Array<LineSegment>
    val end: Array<LineSegment>

    constructor(wall: Wall, top: LineSegment, middle: LineSegment, bottom: LineSegment, start: Array<LineSegment>, end: Array<LineSegment>) {
        this.wall = wall
        this.top = top
        this.middle = middle
        this.bottom = bottom
        this.start = start
        this.end = end
    }

    /**
     * Reuses the same segment objects but rebuilds the caps as single segments, dropping any extra
     * start or end segments.
     */
    constructor(info: WallsInfoWall): this(info.wall, info.top, info.middle, info.bottom)

    constructor(wall: Wall) {
        val minimumWidth = wall.minimumWidth
        val start = wall.getPoint(Vector2(), false, true)
        val end = wall.getPoint(Vector2(), false, false)

        val middle = LineSegment(start, end)
        val direction = middle.direction
        // rotate90(1) turns the unit direction counterclockwise. The top edge is offset by width
        // minus minimumWidth on that side and the bottom edge by minimumWidth on the other. For
        // example, width 10 and minimumWidth 4 put the top 6 units to one side and the bottom 4 to
        // the other.
        val temp = Vector2(direction).rotate90(1)
        val widthVector = Vector2(temp).scl(wall.width - minimumWidth)

        this.middle = middle;
        this.top = LineSegment(Vector2(middle.start).add(widthVector), widthVector.add(middle.end));
        this.bottom = LineSegment(Vector2(middle.start).add(widthVector.set(temp).scl(-minimumWidth.toFloat())), widthVector.add(middle.end));
        this.start = arrayOf(LineSegment(this.bottom.start, this.top.start))
        this.end = arrayOf(LineSegment(this.bottom.end, this.top.end))
        this.wall = wall
    }

    constructor(wall: Wall, top: LineSegment, middle: LineSegment, bottom: LineSegment): this(
        wall, top, middle, bottom,
        arrayOf(LineSegment(bottom.start, top.start)),
        arrayOf(LineSegment(bottom.end, top.end))
    )

    /**
     * With single caps the outline is bottom.start, top.start, top.end, bottom.end, bottom.start,
     * so the path ends on the point where it starts.
     */
    fun getPath(): Array<Vector2> {
        val points = mutableListOf<Vector2>()
        for (e in start) {
            points.add(Vector2(e.start))
        }

        points.add(Vector2(top.start))

        for (i in end.indices.reversed()) {
            points.add(Vector2(end[i].end))
        }

        points.add(Vector2(bottom.end))
        points.add(Vector2(bottom.start))
        return points.toTypedArray()
    }

    fun getPolygonPoints(offsetWithOrigin: Boolean): FloatArray {
        val floorPath = getPath()
        val vector = Vector2()
        if(offsetWithOrigin) wall.getOrigin(vector)
        // Drops the final point because the path repeats its first point to close itself.
        val polygon = FloatArray((floorPath.size - 1) * 2)
        for (i in 0..floorPath.size - 2) {
            polygon[i * 2] = floorPath[i].add(vector).x
            polygon[i * 2 + 1] = floorPath[i].y
        }
        return polygon
    }
}
