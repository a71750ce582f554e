/*
 * Holds a working copy of every wall for the builder, looks up neighbours around a closed loop,
 * and gathers the current results into WallsInfo in the original order.
 */
package com.obrera.common.walls

import com.badlogic.gdx.math.Vector2

class WallsBuilderState(list : Array<Wall>){

    internal val temp: Vector2 = Vector2()
    internal val list : Array<WallsBuilderStateWall> = Array<WallsBuilderStateWall>(list.size) { WallsBuilderStateWall(WallsInfoWall(list[it])) }

    internal fun getNext(position : Int): WallsBuilderStateWall {

        return this.getPositionWithDelta(position, 1)
    }

    internal fun getPrevious(position : Int): WallsBuilderStateWall {

        return this.getPositionWithDelta(position, -1)
    }

    internal operator fun get(position : Int) = this.list[position]

    private fun getPositionWithDelta(position : Int, delta : Int): WallsBuilderStateWall {

        var i = position + delta

        // Only steps of one wrap: with 3 walls the previous of 0 is 2 and the next of 2 is 0, and
        // a single wall is its own neighbour.
        if (i < 0) i = this.list.size - 1
        else if (i >= this.list.size) i = 0

        return this.list[i]
    }

    internal fun build(): WallsInfo {

        return WallsInfo(Array<WallsInfoWall>(this.list.size) { this@WallsBuilderState.list[it].info })
    }
}
