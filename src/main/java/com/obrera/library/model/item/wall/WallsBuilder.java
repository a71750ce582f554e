/*
 * Turns a list of walls into WallsInfo by adjusting each wall's edge lines where it meets its
 * neighbours. build uses one shared instance: zero-length walls are dropped, the rest are wrapped
 * in a WallsBuilderState, and when more than two remain an intersection pass runs first, then each
 * processor visits every wall together with its previous and next wall. state.build produces the
 * result from whatever the passes left.
 */
package com.obrera.library.model.item.wall;

import java.util.ArrayList;
import java.util.List;

public class WallsBuilder {

	private static WallsBuilder INSTANCE = new WallsBuilder();

	public static WallsInfo build(Wall... walls) {
		return INSTANCE.buildInternal(walls);
	}

	private final WallsBuilderProcessorIntersections processorIntersections = new WallsBuilderProcessorIntersections();
	private final WallsBuilderProcessor[] processors = new WallsBuilderProcessor[]{
			new WallsBuilderProcessorIntersectionsMatch(),
			new WallsBuilderProcessorSideIntersections(),
			new WallsBuilderProcessorSharpCorners(),
			new WallsBuilderProcessorOnLine(),
			new WallsBuilderProcessorHidden(),
	};

	private WallsInfo buildInternal(Wall... walls) {
		walls = removeZeroLengthWalls(walls);

		WallsBuilderState state = new WallsBuilderState(walls);

		// Two or fewer walls skip every corner pass and are built from their unadjusted lines.
		if(walls.length > 2) {
			processWithIntersections(state);
			process(state, processors);
		}

		return state.build();
	}

	private Wall[] removeZeroLengthWalls(Wall[] walls) {
		List<Wall> cleanWalls = new ArrayList<>();
		for (Wall wall : walls) {
			if(!wall.isZero()) {
				cleanWalls.add(wall);
			}
		}
		return cleanWalls.toArray(new Wall[0]);
	}

	/**
	 * Results go into copies and are applied only after the loop, so no wall's update is visible
	 * to its neighbours' computation within the same pass.
	 */
	private void processWithIntersections(WallsBuilderState state) {
		// Calculate new positions using intersections
		WallsBuilderStateWall[] intersections = new WallsBuilderStateWall[state.list.length];
		for (int a = 0; a < intersections.length; a++) {
			intersections[a] = new WallsBuilderStateWall(state.get(a));
			processorIntersections.process(
					state.getPrevious(a),
					intersections[a],
					state.getNext(a),
					state.temp);
		}

		// Update positions
		for (int a = 0; a < intersections.length; a++) {
			state.list[a].setNew(intersections[a]);
		}
	}

	/**
	 * Each processor finishes all walls before the next one starts, so the array order decides
	 * what every later processor sees.
	 */
	private void process(WallsBuilderState state, WallsBuilderProcessor... processors) {
		// Process new positions
		for (WallsBuilderProcessor processor : processors) {
			for (int a = 0; a < state.list.length; a++) {
				processor.process(
						state.getPrevious(a),
						state.get(a),
						state.getNext(a),
						state.temp);
			}
		}
	}
}
