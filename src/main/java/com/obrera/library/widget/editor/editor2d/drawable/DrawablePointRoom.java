/*
 * Same as DrawablePoint apart from the level, which is LEVEL_ROOM_WALL_POINT.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import com.obrera.library.model.item.ItemPoint;

public class DrawablePointRoom extends DrawablePoint {
	public DrawablePointRoom(ItemPoint item) {
		super(item);
	}

	@Override
	public int getLevel() {
		return LEVEL_ROOM_WALL_POINT;
	}
}
