/*
 * Float-friendly helpers over JTS coordinates and geometries, sharing one GeometryFactory and an
 * empty polygon.
 */
package com.obrera.common.math

import com.badlogic.gdx.math.Vector2
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LinearRing

val FACTORY = GeometryFactory()

val EMPTY: Geometry = FACTORY.createPolygon(null as LinearRing?)

fun Coordinate(x: Float, y: Float) = Coordinate(x.toDouble(), y.toDouble())

/**
 * Mutates the receiver in place and returns it for chaining.
 */
operator fun Coordinate.set(x: Float, y: Float): Coordinate {
	this.x = x.toDouble()
	this.y = y.toDouble()
	return this
}

fun Coordinate.set(position: Vector2) = set(position.x, position.y)

fun Coordinate.offset(offset: Coordinate): Coordinate {
	this.x += offset.x
	this.y += offset.y
	return this
}

/**
 * Subtracts each geometry in iteration order; an empty iterable returns the receiver itself.
 */
infix fun Geometry.difference(geometries: Iterable<Geometry>) = geometries.fold(this) { a, b -> a.difference(b) }
