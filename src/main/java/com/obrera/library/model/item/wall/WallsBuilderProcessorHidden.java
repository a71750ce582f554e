/*
 * Reshapes the joint between a visible wall and a hidden neighbour when the two meet at a right
 * angle. For the pairs (s0, s1) and (s1, s2), whichever wall is visible has its top edge reset to
 * its default end point pushed 5 units along or against its own direction. The hidden wall's
 * bottom edge is redrawn to meet that point, and new cap segments close both walls.
 */
package com.obrera.library.model.item.wall;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.services.utility.LineSegment;

class WallsBuilderProcessorHidden implements WallsBuilderProcessor {

	@Override
	public void process(WallsBuilderStateWall s0, WallsBuilderStateWall s1, WallsBuilderStateWall s2, Vector2 scrap) {
		if(s0.info.wall.isHidden()) {
			if(!s1.info.wall.isHidden()) {
				createDefaultStart(s0, s1);
			}
		} else if(s1.info.wall.isHidden()) {
			createDefaultEnd(s0, s1);
		}

		if(s1.info.wall.isHidden()) {
			if(!s2.info.wall.isHidden()) {
				createDefaultStart(s1, s2);
			}
		} else if(s2.info.wall.isHidden()) {
			createDefaultEnd(s1, s2);
		}
	}

	private void createDefaultEnd(WallsBuilderStateWall s0, WallsBuilderStateWall s1) {
		float angle = getAngle(s0, s1);
		if(isNeededAngle(angle)) {

			// Gives +5 along s0's direction when the turn is 90 degrees and -5 for any other right
			// angle such as -90; createDefaultStart uses the opposite signs.
			Vector2 offset = new Vector2(s0.info.middle.direction).scl((angle == 90 ? 1 : -1) * 5);

			LineSegment top = new LineSegment(s0.info.top.start, new Vector2(s0.infoDefault.top.end).add(offset));
			s0.setNew(
					top,
					s0.info.bottom,
					s0.info.start,
					new LineSegment[]{new LineSegment(s0.info.bottom.end, top.end)});

			LineSegment bottom = new LineSegment(top.end, s1.info.bottom.end);
			s1.setNew(
					s1.info.top,
					bottom,
					new LineSegment[]{new LineSegment(bottom.start, s1.info.top.start)},
					s1.info.end);
		}
	}

	private void createDefaultStart(WallsBuilderStateWall s0, WallsBuilderStateWall s1) {
		float angle = getAngle(s0, s1);
		if(isNeededAngle(angle)) {
			Vector2 offset = new Vector2(s1.info.middle.direction).scl((angle == 90 ? -1 : 1) * 5);
			LineSegment top = new LineSegment(new Vector2(s1.infoDefault.top.start).add(offset), s1.info.top.end);
			s1.setNew(
					top,
					s1.info.bottom,
					new LineSegment[]{new LineSegment(s1.info.bottom.start, top.start)},
					s1.info.end);

			LineSegment bottom = new LineSegment(s0.info.bottom.start, top.start);
			s0.setNew(
					s0.info.top,
					bottom,
					s0.info.start,
					new LineSegment[]{new LineSegment(bottom.end, s0.info.top.end)});
		}
	}

	private float getAngle(WallsBuilderStateWall s0, WallsBuilderStateWall s1) {
		// Rounded to whole degrees so that a turn of 89.7 still counts as 90.
		return Math.round(s0.info.middle.direction.angle(s1.info.middle.direction));
	}

	private boolean isNeededAngle(float angle) {
		// Accepts 90, -90 and 270; rejects 0, 180 and anything that is not a multiple of 90.
		return angle % 90f == 0f && angle % 180f != 0f;
	}

}
