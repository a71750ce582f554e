/*
 * One pass step adjusting a wall from its two neighbours.
 */
package com.obrera.common.walls

import com.badlogic.gdx.math.Vector2

interface WallsBuilderProcessor {
	fun process(previous: WallsBuilderStateWall, center: WallsBuilderStateWall, next: WallsBuilderStateWall, temp: Vector2)
}
