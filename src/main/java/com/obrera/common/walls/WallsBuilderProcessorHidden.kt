/*
 * Where a visible wall meets a hidden neighbour at a right angle, rebuilds the visible wall's top
 * from its default top, moved by MINIMUM_WIDTH along its middle direction. The visible wall's cap
 * and the hidden wall's bottom are then rejoined to that new point. Both boundaries of center are
 * checked on each call.
 */
package com.obrera.common.walls

import com.badlogic.gdx.math.Vector2
import com.obrera.common.math.LineSegment

class WallsBuilderProcessorHidden : WallsBuilderProcessor {
	override fun process(previous: WallsBuilderStateWall, center: WallsBuilderStateWall, next: WallsBuilderStateWall, temp: Vector2) {
		if (previous.info.wall.isHidden) {
			if (!center.info.wall.isHidden) createDefaultStart(previous, center)
		} else {
			if (center.info.wall.isHidden) createDefaultEnd(previous, center)
		}

		if (center.info.wall.isHidden) {
			if (!next.info.wall.isHidden) createDefaultStart(center, next)
		} else {
			if (next.info.wall.isHidden) createDefaultEnd(center, next)
		}
	}

	private fun createDefaultEnd(center: WallsBuilderStateWall, next: WallsBuilderStateWall) {
		val angle = getAngle(center, next)
		if (isNeededAngle(angle)) {
			val direction0 = center.info.middle.direction
			// Angle 90 extends the top end by the width, and any other needed angle pulls it back;
			// e.g. direction (1,0), default end (10,2), angle 90 gives (15,2).
			val deviation = Vector2(direction0).scl((if (angle == 90) +Wall.MINIMUM_WIDTH else -Wall.MINIMUM_WIDTH).toFloat())

			val topNew = LineSegment(center.info.top.start, Vector2(center.infoDefault.top.end).add(deviation))

			center.setNew(topNew, center.info.bottom, center.info.start, arrayOf(LineSegment(center.info.bottom.end, topNew.end)))
			next.setNew(next.info.top, LineSegment(topNew.end, next.info.bottom.end), arrayOf(LineSegment(topNew.end, next.info.top.start)), next.info.end)
		}
	}

	private fun createDefaultStart(previous: WallsBuilderStateWall, center: WallsBuilderStateWall) {
		val angle = getAngle(previous, center)
		if (isNeededAngle(angle)) {
			val direction0 = center.info.middle.direction
			// Mirrors createDefaultEnd: angle 90 moves the start back by the width, extending the
			// top.
			val deviation = Vector2(direction0).scl((if (angle == 90) -Wall.MINIMUM_WIDTH else +Wall.MINIMUM_WIDTH).toFloat())

			val topNew = LineSegment(Vector2(center.infoDefault.top.start).add(deviation), center.info.top.end)

			center.setNew(topNew, center.info.bottom, arrayOf(LineSegment(center.info.bottom.start, topNew.start)), center.info.end)
			previous.setNew(previous.info.top, LineSegment(previous.info.bottom.start, topNew.start), previous.info.start, arrayOf(LineSegment(topNew.start, previous.info.top.end)))
		}
	}

	/**
	 * True for 90 or -90, false for 0 and 180.
	 */
	private fun isNeededAngle(angle: Int) = angle % 90 == 0 && angle % 180 != 0

	/**
	 * Rounded degrees between the two middle directions.
	 */
	private fun getAngle(wall0: WallsBuilderStateWall, wall1: WallsBuilderStateWall) =
			Math.round(wall0.info.middle.direction.angle(wall1.info.middle.direction))
}
