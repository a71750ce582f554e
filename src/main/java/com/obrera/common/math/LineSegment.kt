/*
 * Models a straight segment from copied end points with its length and unit direction fixed at
 * construction, and answers intersection and projection queries through the companion's coordinate
 * math. Intersection queries return the shared zero vector INTERSECTION_NONE when nothing is
 * found, so callers compare against it.
 */
package com.obrera.common.math

import com.badlogic.gdx.math.Vector2
import kotlin.math.cos

class LineSegment(start: Vector2, end: Vector2) {
	val start = Vector2(start)
	val end = Vector2(end)

	val length: Float
	val direction: Vector2

	init {
		direction = Vector2(end).sub(start)
		// Length is read before nor() scales direction to length 1.
		length = direction.len()
		direction.nor()
	}

	constructor(line: LineSegment) : this(line.start, line.end)

	fun intersectionWithLine(line: LineSegment): Vector2 {
		with(Vector2()) {
			return if (intersectLines(start, end, line.start, line.end, this)) this else INTERSECTION_NONE
		}
	}

	fun intersectionWithLine(line: LineSegment, valueIfNoIntersection: Vector2): Vector2 {
		with(intersectionWithLine(line)) {
			if (this == INTERSECTION_NONE)
				return Vector2(valueIfNoIntersection)
			return this

		}
	}

	/**
	 * Keeps the infinite-line intersection only if its offset from start is at most length and
	 * points along direction, so it lies on this segment while the argument stays an infinite
	 * line.
	 */
	fun intersectionSegmentWithLine(line: LineSegment): Vector2 {
		with(intersectionWithLine(line)) intersection@{
			if (this != INTERSECTION_NONE) with(Vector2(this).sub(start)) {
				if (len() <= length && direction.hasSameDirection(this)) return this@intersection
			}
			return INTERSECTION_NONE
		}
	}

	fun intersectionWithSegment(segment: LineSegment): Vector2 {
		with(Vector2()) {
			return if (intersectSegments(start, end, segment.start, segment.end, this)) this else INTERSECTION_NONE
		}
	}

	fun project(point: Vector2) = project(point, true)

	/**
	 * Distance from start to the foot of point along the segment; e.g. start (0,0), end (4,0):
	 * point (3,5) gives 3, point (-2,1) gives -2, clamped to 0.
	 */
	fun project(point: Vector2, clamp: Boolean): Float {
		val project = project(point, start, end)
		return if (clamp) clamp(project, 0f, length) else project
	}

	companion object {
		val INTERSECTION_NONE = Vector2()

		fun project(point: Vector2, vector: Vector2, min: Float, max: Float) = clamp(project(point, vector), min, max)

		fun project(point: Vector2, vector: Vector2) = cos(vector.angleRad(point)) * point.len()

		fun project(point: Vector2, lineStart: Vector2, lineEnd: Vector2): Float {
			val pointFromZero = Vector2(point).sub(lineStart)
			val vectorFromZero = Vector2(lineEnd).sub(lineStart)
			return project(pointFromZero, vectorFromZero)
		}

		/**
		 * Parametric form: d is the cross product of both directions, zero for parallel lines,
		 * leaving intersection untouched; ua is the position along p1 to p2. E.g. p1 (0,0), p2
		 * (2,0), p3 (1,-1), p4 (1,1): d 4, ny 2, ua 0.5, point (1,0).
		 */
		fun intersectLines(p1: Vector2, p2: Vector2, p3: Vector2, p4: Vector2, intersection: Vector2?): Boolean {
			val x1 = p1.x
			val y1 = p1.y
			val x2 = p2.x
			val y2 = p2.y
			val x3 = p3.x
			val y3 = p3.y
			val x4 = p4.x
			val y4 = p4.y
			val d = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1)
			if (d == 0f) {
				return false
			}

			val ny = (x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3)

			val ua = ny / d

			if (intersection != null) {
				val ix = x1 + ua * (x2 - x1)
				val iy = y1 + ua * (y2 - y1)
				intersection.set(ix, iy)
			}

			return true
		}

		fun intersectSegments(p1: Vector2, p2: Vector2, p3: Vector2, p4: Vector2, intersection: Vector2?): Boolean {
			val x1 = p1.x
			val y1 = p1.y
			val x2 = p2.x
			val y2 = p2.y
			val x3 = p3.x
			val y3 = p3.y
			val x4 = p4.x
			val y4 = p4.y
			val d = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1)
			if (d == 0f) return false

			val ny = (x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3)
			val na = (x2 - x1) * (y1 - y3) - (y2 - y1) * (x1 - x3)

			val ua = ny / d
			if (ua < 0 || ua > 1) return false     //No intersection

			val ub = na / d
			if (ub < 0 || ub > 1) return false    //No intersection
			if (intersection != null) {
				val ix = x1 + ua * (x2 - x1)
				val iy = y1 + ua * (y2 - y1)
				intersection.set(ix, iy)
			}

			return true
		}

		fun clamp(value: Float, min: Float, max: Float): Float {
			if (value < min) return min
			return if (value > max) max else value
		}
	}
}
