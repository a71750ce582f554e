/*
 * Room walls that are drawn one level above plain walls, with opaque default colors. Opaque colors
 * mean DrawableWall.drawWall also strokes their outline. The class records whether the wrapped
 * wall is a ruler, so that subclasses can draw it differently.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import com.obrera.common.walls.WallsInfoWall;
import com.obrera.library.model.item.ItemRuler;

public class DrawableWallRoom extends DrawableWall {

	private final boolean renderForRuler;

	public DrawableWallRoom(DrawableWallRoom wallRoom) {
		super(wallRoom);
		this.renderForRuler = wallRoom.renderForRuler;
	}

	public DrawableWallRoom(WallsInfoWall info) {
		super(info);
		// Decided once from the wall at construction; a later reset with other info does not
		// change it.
		this.renderForRuler = info != null && info.getWall() instanceof ItemRuler;

	}

	public boolean isForRuler() {
		return renderForRuler;
	}

	@Override
	protected int getColorDefault(boolean hidden, boolean selected) {
		// Selected and hidden gives translucent green, selected and visible gives opaque green,
		// and unselected gives opaque gray.
		return selected ? hidden ? 0x6600B368 : 0xFF00B368 : 0xFF5F6975;
	}

	@Override
	public int getLevel() {
		return -3;
	}
}
