package com.obrera.library.widget.editor.editor2d.drawable;

/**
 * A drawable whose look is loaded in the background (e.g. a texture); the scene waits until
 * getIsLoaded returns true before it is painted.
 */
public interface DrawableEditorLoadable extends DrawableEditor {
	/**
	 * Returns false until the background load has finished.
	 */
	boolean getIsLoaded();
}
