/*
 * Builds a move action that shifts every child of a floor by one offset: for each child it records
 * the uid, the layout's x and y position plus the offset with the layout's z kept, and the y
 * rotation, all in matching order, and hands the three arrays to MoveAction. With Move.Center the
 * offset is the negation of what ItemProjectPosition.getOffsetFromCenter returns; with Move.None
 * it is zero.
 */
package com.obrera.library.widget.editor.editaction

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.obrera.library.model.item.ItemFloor
import com.obrera.library.model.item.ItemLayout
import com.obrera.library.model.item.ItemProject
import com.obrera.library.model.item.helper.ItemProjectPosition

class MoveFloorAction : MoveAction {

    enum class Move {
        None,
        Center
    }

    private class LocationsAndRotations internal constructor(itemFloor: ItemFloor, offset: Vector2) {

        val uids: List<String>
        val positions: Array<Vector3>
        val rotations: FloatArray

        init {
            val uids = ArrayList<String>()
            val itemLayout = ItemLayout()
            val position = Vector2()
            val positions = ArrayList<Vector3>()
            val rotations = ArrayList<Float>()

            // A null children list yields three empty arrays; itemLayout and position are reused
            // for every child, but each child gets its own Vector3.
            itemFloor.children?.forEach { item ->
                uids.add(item.uid)
                item.getLayout(itemLayout).getPosition(position).add(offset)
                rotations.add(itemLayout.rotationY)
                positions.add(Vector3(position.x, position.y, itemLayout.positionZ))
            }

            this.uids = uids
            this.positions = positions.toTypedArray()
            this.rotations = rotations.toFloatArray()
        }
    }

    constructor(itemProject: ItemProject, itemFloor: ItemFloor, move: Move) : this(
            itemFloor,
            if (move == Move.Center )
                ItemProjectPosition.getOffsetFromCenter(itemProject, itemFloor).scl(-1f)
            else Vector2())

    constructor(item: ItemFloor, offset: Vector2) : this(LocationsAndRotations(item, offset))

    /**
     * Private so that LocationsAndRotations is computed once and its three results can be passed
     * together in a single delegation to the super constructor.
     */
    private constructor(data: LocationsAndRotations) : super(data.uids, data.positions, data.rotations)

}
