/*
 * Turns walls into a WallsInfo: zero walls are dropped and the rest wrapped in a
 * WallsBuilderState. When more than two remain, an intersection pass runs, then each processor
 * runs over every wall with its previous and next neighbours.
 */
package com.obrera.common.walls

object WallsBuilder {
	private val processorIntersections = WallsBuilderProcessorIntersections()
	private val processors = arrayOf<WallsBuilderProcessor>(
			WallsBuilderProcessorIntersectionsMatch(),
			WallsBuilderProcessorSideIntersections(),
			WallsBuilderProcessorSharpCorners(),
			WallsBuilderProcessorOnLine(),
			WallsBuilderProcessorHidden())

	fun <T : Wall> build(wall: T): WallsInfo {
		return build(arrayOf<Wall>(wall))
	}

	fun <T : Wall> build(list: Array<T>): WallsInfo {
	   return buildInternal(list)
	}

	private fun <T : Wall> buildInternal(walls: Array<T>): WallsInfo {
		val list = removeZeroLengthWalls(walls)
		val state = WallsBuilderState(list)

		if (list.size > 2) {
			processWithIntersections(state)
			process(state, processors)
		}

		return state.build()
	}

	private fun removeZeroLengthWalls(walls: Array<out Wall>): Array<Wall> {

		val list = ArrayList<Wall>()

		for (wall in walls) {
			if (!wall.isZero) {
				list.add(wall)
			}
		}

		return list.toTypedArray()
	}

	/**
	 * Results go into fresh copies and are applied only after the loop, so later walls are not
	 * processed against neighbours already changed in this pass.
	 */
	private fun processWithIntersections(state: WallsBuilderState) {
		val listNew = ArrayList<WallsBuilderStateWall>()

		for (i in state.list.indices) {
			val wall = WallsBuilderStateWall(state[i])
			listNew.add(wall)
			processorIntersections.process(state.getPrevious(i), wall, state.getNext(i), state.temp)
		}

		for (i in listNew.indices) {
			state.list[i].setNew(listNew[i])
		}
	}

	/**
	 * Each processor finishes all walls before the next starts, so later processors see earlier
	 * ones' changes.
	 */
	private fun process(state: WallsBuilderState, processors: Array<WallsBuilderProcessor>) {
		for (processor in processors)
			for (i in state.list.indices)
				processor.process(state.getPrevious(i), state[i], state.getNext(i), state.temp)
	}
}
