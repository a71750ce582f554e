/*
 * Pairs a wall's frozen default geometry with its current geometry. Every setNew overload ends in
 * createNew, which always takes the wall and middle from infoDefault, so only top, bottom and caps
 * can change. setNew with edges only rebuilds each cap as one segment from the bottom endpoint to
 * the top endpoint, dropping any split cap.
 */
package com.obrera.common.walls

import com.obrera.common.math.LineSegment

class WallsBuilderStateWall {

    internal val infoDefault : WallsInfoWall

    internal var info : WallsInfoWall

    constructor(info : WallsBuilderStateWall) {

        // The copy shares the same infoDefault object and copies only the current info.
        this.infoDefault = info.infoDefault
        this.info = WallsInfoWall(info.info)
    }

    constructor(info : WallsInfoWall) {

        this.infoDefault = WallsInfoWall(info)
        // infoDefault must be set first because createNew reads it.
        this.info = this.createNew(info.top, info.bottom, info.start, info.end)
    }

    internal fun setNew(info : WallsBuilderStateWall): WallsBuilderStateWall {

        return this.setNew(info.info.top, info.info.bottom, info.info.start, info.info.end)
    }

    internal fun setNew(top : LineSegment): WallsBuilderStateWall {

        return this.setNew(
            top,
            info.bottom)
    }

    internal fun setNew(top : LineSegment, bottom : LineSegment): WallsBuilderStateWall {

        return this.setNew(
            top,
            bottom,
            arrayOf(LineSegment(bottom.start, top.start)),
            arrayOf(LineSegment(bottom.end, top.end)))
    }

    internal fun setNew(top : LineSegment, bottom : LineSegment, start : Array<LineSegment>, end : Array<LineSegment>): WallsBuilderStateWall {

        this.info = this.createNew(top, bottom, start, end)

        return this
    }

    private fun createNew(top : LineSegment, bottom : LineSegment, start : Array<LineSegment>, end : Array<LineSegment>)
            = WallsInfoWall(this.infoDefault.wall, top, this.infoDefault.middle, bottom, start, end)
}
