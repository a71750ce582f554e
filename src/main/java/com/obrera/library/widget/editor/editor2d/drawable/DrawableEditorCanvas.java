/*
 * Holds the per-frame drawing state handed to each drawable: the Android canvas, a copy of the
 * view matrix, the view options and the pixel size. setup reuses the object and returns it for
 * chaining.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

public class DrawableEditorCanvas {
	public Canvas canvas = null;
	final Matrix matrix = new Matrix();
	ViewOptions viewOptions = null;
	float pixelSize = 1f;

	public DrawableEditorCanvas setup(Canvas canvas, Matrix matrix, ViewOptions viewOptions, float pixelSize) {
		this.canvas = canvas;
		this.matrix.set(matrix);
		this.viewOptions = viewOptions;
		this.pixelSize = pixelSize;
		return this;
	}
}
