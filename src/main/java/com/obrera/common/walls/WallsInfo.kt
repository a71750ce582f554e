/*
 * Models a closed ring of wall outlines and derives a floor region from it. The walls are kept in
 * order, and previous and next lookups wrap around the ends of the array. The path getter walks
 * that ring and joins each wall's bottom edge, adding corner points where adjacent walls do not
 * meet. floorPoints flattens that path and is reused by both the point-in-polygon test and the
 * triangulated floor geometry, so each is computed once on first use.
 */
package com.obrera.common.walls

import com.badlogic.gdx.math.Intersector
import com.badlogic.gdx.math.Vector2
import com.obrera.common.math.Coordinate
import com.obrera.common.math.EMPTY
import com.obrera.common.math.FACTORY
import com.obrera.library.services.utility.Triangulator
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.Polygon

class WallsInfo(private val list: Array<WallsInfoWall>) {

    private val wall = if(list.isEmpty()) null else list[0].wall
    private var cachedHeight: Float? = null
    /**
     * Caches the first wall's height on first read; with no walls the cached value becomes 0.
     */
    val height: Float get() { if(cachedHeight == null) cachedHeight = wall?.height ?: 0f; return cachedHeight ?: 0f }
    val origin: Vector2? get() = if(list.isEmpty() || wall == null) null else wall!!.getOrigin(Vector2())

    fun get(): Array<WallsInfoWall> = list

    /**
     * Lazy, so the flattened path is built once from the wall list when first needed.
     */
    private val floorPoints: FloatArray by lazy { computeFloorPoints() }
    val floor: Geometry by lazy { computeFloor() }

    operator fun get(wall: Wall): WallsInfoWall? {
        return list.find { it.wall == wall }
    }

    fun getPrevious(wall: WallsInfoWall): WallsInfoWall? {
        return getWithDelta(wall, -1)
    }

    fun getNext(wall: WallsInfoWall): WallsInfoWall? {
        return getWithDelta(wall, 1)
    }

    /**
     * Wraps around the array. With 4 walls, index 0 and delta -1 gives index 3, and index 3 and
     * delta 1 gives index 0. Returns null for fewer than two walls or a wall not in the list.
     */
    private fun getWithDelta(wall: WallsInfoWall?, delta: Int): WallsInfoWall? {
        if (list.size <= 1 || wall == null) {
            return null
        }

        val currentIndex = list.indexOfFirst { it == wall }
        if (currentIndex == -1) {
            return null
        }

        var newIndex = currentIndex + delta
        if (newIndex < 0) {
            newIndex = list.size - 1
        } else if (newIndex >= list.size) {
            newIndex = 0
        }

        return list[newIndex]
    }

    val path: Array<Vector2>
        get() {
            val path = mutableListOf<Vector2>()
            // With two or fewer walls no outline is produced, so floorPoints is empty.
            if (list.size > 2) {
                list.forEach { item ->
                    val previous = getPrevious(item)
                    if (previous != null) {
                        // When the previous wall has several end segments and its bottom does not
                        // reach this wall's bottom start, the gap is bridged through the previous
                        // wall's first end cap and this wall's first start cap.
                        if (previous.end.size > 1 && previous.bottom.end != item.bottom.start) {
                            path.addPoint(previous.end[0].start)
                            path.addPoint(item.start[0].start)
                        }
                        path.addPoint(item.bottom.start)
                        path.addPoint(item.bottom.end)
                    }
                }
            }
            return path.toTypedArray()
        }

    fun isPointInside(point: Vector2): Boolean {
        return Intersector.isPointInPolygon(floorPoints, 0, floorPoints.size, point.x, point.y)
    }

    private fun MutableList<Vector2>.addPoint(point: Vector2) {
        // Skips a point equal to the last one added, so shared corners between consecutive walls
        // appear once.
        if (this.isEmpty() || this[this.size - 1] != point) {
            this.add(point)
        }
    }

    private fun computeFloorPoints(): FloatArray {
        val path = path
        // Interleaves coordinates as x0, y0, x1, y1 and so on, so 4 points give 8 floats.
        val points = FloatArray(path.size * 2)
        for (i in path.indices) {
            points[i * 2] = path[i].x
            points[i * 2 + 1] = path[i].y
        }
        return points
    }

    private fun computeFloor(): Geometry {
        val triangles: FloatArray = Triangulator.triangulate(floorPoints, true)
        var result: Geometry = EMPTY

        // The triangulation output is read six floats at a time, one x, y pair per triangle
        // corner. Each triangle is closed by repeating its first corner.
        for (i in triangles.indices step 6) {
            val polygon: Polygon = FACTORY.createPolygon(
                arrayOf(
                    Coordinate(triangles[i], triangles[i + 1]),
                    Coordinate(triangles[i + 2], triangles[i + 3]),
                    Coordinate(triangles[i + 4], triangles[i + 5]),
                    Coordinate(triangles[i], triangles[i + 1])
                )
            )
            // Zero-area triangles are skipped before the union, which starts from the empty
            // geometry.
            if (polygon.area > 0) {
                result = result.union(polygon)
            }
        }

        return result
    }
}
