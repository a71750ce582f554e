/*
 * Contract for items drawn in the 2D editor: each one draws itself onto a DrawableEditorCanvas,
 * reports bounds, answers hit tests, takes its placement from an ItemLayout and reports a drawing
 * level.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.PointF;
import android.graphics.RectF;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;

public interface DrawableEditor {
	int LEVEL_DEFAULT = 0;

	int LEVEL_EARTH = -9;
	int LEVEL_GRID = -8;
	int LEVEL_GROUND = -7;
	int LEVEL_GROUND_WALL = -6;
	int LEVEL_GROUND_WALL_POINT = -5;

	int LEVEL_ROOM = -4;
	int LEVEL_ROOM_WALL = -3;
	int LEVEL_ROOM_WALL_MEASUREMENTS = -2;
	int LEVEL_ROOM_WALL_POINT = -1;

	int LEVEL_GIZMO = 665;
	int LEVEL_TARGET_LINES = 666;

	void draw(DrawableEditorCanvas canvas, boolean selected, final Item item);

	/**
	 * Implementations shown fill the passed rect and return it, except DrawableGrid, which returns
	 * null.
	 */
	RectF getBounds(RectF bounds);

	boolean contains(PointF point);

	void layout(ItemLayout layout);

	int getLevel();

	int SIZE_AURA = 10;
}
