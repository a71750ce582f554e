/*
 * Keeps the top corner between previous and center consistent: if either wall's joint point is
 * still the default one, both walls get their default joint point back.
 */
package com.obrera.common.walls

import com.badlogic.gdx.math.Vector2
import com.obrera.common.math.LineSegment

class WallsBuilderProcessorIntersectionsMatch : WallsBuilderProcessor {

    override fun process(previous : WallsBuilderStateWall, center : WallsBuilderStateWall, next : WallsBuilderStateWall, temp : Vector2) {

        // Vector2 == is an exact equals comparison of the coordinates.
        if(previous.info.top.end == previous.infoDefault.top.end || center.info.top.start == center.infoDefault.top.start){

            previous.setNew(LineSegment(previous.info.top.start, previous.infoDefault.top.end))
            center.setNew(LineSegment(center.infoDefault.top.start, center.info.top.end))
        }
    }
}
