/*
 * Describes what the wall builder reads from a wall: size, width limits, zero and hidden flags,
 * and point lookups.
 */
package com.obrera.common.walls

import com.badlogic.gdx.math.Vector2

interface Wall {
	companion object {
		const val MINIMUM_WIDTH = 5
		const val MAXIMUM_WIDTH = 1000
	}

	val height: Float

	val width: Float

	val minimumWidth: Int

	val isZero: Boolean

	val isHidden: Boolean

	fun getPoint(vector: Vector2, globalCoordinates: Boolean, startPoint: Boolean): Vector2

	fun getOrigin(origin: Vector2): Vector2
}
