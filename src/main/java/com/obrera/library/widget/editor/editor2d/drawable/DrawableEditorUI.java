package com.obrera.library.widget.editor.editor2d.drawable;

import com.obrera.library.model.item.Item;
import com.obrera.library.widget.editor.editor2d.Scene2D;
import com.obrera.library.widget.editor.editor2d.painter.Data;

public interface DrawableEditorUI extends DrawableEditor {
	/**
	 * Adds per-frame setup with the scene data, the selected item and whether a change of it is in
	 * progress, before drawing.
	 */
	void setup(Data data, Scene2D scene, Item item, boolean modifyInProgress);
}
