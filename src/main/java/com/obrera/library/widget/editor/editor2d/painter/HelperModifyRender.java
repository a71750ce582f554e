/*
 * Renders a drag in two phases. start draws every item unrelated to the move once onto the given
 * canvas and queues the drawables of related items, sorted by level. move draws the given bitmap,
 * redraws only the queued drawables and the painter's UI on a locked canvas, then unlocks it.
 * setup makes start do nothing until stop clears the queue.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.obrera.library.model.item.Item;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditorCanvas;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableGround;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class HelperModifyRender {

	/**
	 * Ascending level, so lower levels are drawn first and covered by higher ones.
	 */
	private static Comparator<DrawInfo> drawInfoComparator = (o1, o2) -> o1.drawable.getLevel() - o2.drawable.getLevel();
	private boolean setup = false;
	private List<Item> listSelected = null;
	private Item itemSelected = null;
	private final List<DrawInfo> listDraw = new ArrayList<>();
	private RectF bounds = new RectF();

	void stop(){
		if(listSelected != null)
			listSelected = null;

		listDraw.clear();
		setup = false;
	}

	void start(Item itemSelected, Canvas canvas, Data data, Item[] list){

		if(setup || itemSelected == null || list == null) return;

		List<Item> listModelsToDraw = data.scene.getItems();
		List<Item> listModelsRelated = new ArrayList<>();
		this.listSelected = itemSelected.getTreeList();

		// Related items include the whole subtree of each listed item; selected marks drawables in
		// the dragged item's own subtree.
		for(Item item : list)
			listModelsRelated.addAll(item.getTreeList());

		this.bounds.set(data.scene.getBounds());

		// save and restore keep the transform set by setupCanvas off the caller's canvas
		// afterwards.
		canvas.save();
		DrawableEditorCanvas drawableEditorCanvas = data.setupCanvas(canvas, null);

		for (Item item : listModelsToDraw) {

			DrawablesEditor drawables = item.getDrawableInstances();
			if(drawables == null) continue;
			for (DrawableEditor drawable : drawables.list) {
				if(listModelsRelated.contains(item))
					listDraw.add(new DrawInfo(drawable, listSelected.contains(item)));
				else
					drawable.draw(drawableEditorCanvas, false, null);
			}
		}

		Collections.sort(listDraw, drawInfoComparator);

		canvas.restore();

		this.itemSelected = itemSelected;
		this.setup = true;
	}

	void move(Bitmap bitmap, Data.CanvasProvider canvasProvider, Data data, Painter painter){
		// Nothing is drawn before a successful start.
		if(listSelected == null) return;

		Canvas canvas = canvasProvider.lock();
		// If no canvas can be locked, the frame is skipped.
		if(canvas == null) return;


		canvas.drawBitmap(bitmap, 0,0, null);

		canvas.save();

		DrawableEditorCanvas drawableEditorCanvas = data.setupCanvas(canvas, null);

		Data.ModifyingSelectedState modifyingSelectedState = data.getModifyingSelectedState();

		for(DrawInfo drawInfo : listDraw) {
			if(drawInfo.drawFast){
				// Grounds take the fast draw path whether selected or not.
				drawInfo.drawableGround.draw(drawableEditorCanvas, true);
			}else {
				// Selection highlighting is turned off while the selection is being rotated.
				drawInfo.drawable.draw(drawableEditorCanvas, drawInfo.selected && !(modifyingSelectedState != null && modifyingSelectedState.isRotating()), itemSelected);
			}
		}

		painter.drawUI(drawableEditorCanvas, itemSelected, true);
		canvas.restore();

		canvasProvider.unlock(canvas);
	}

	private class DrawInfo{

		private final DrawableEditor drawable;
		private final DrawableGround drawableGround;
		private final boolean selected;
		private final boolean drawFast;

		private DrawInfo(DrawableEditor drawable, boolean selected) {
			this.drawable = drawable;
			// drawFast is set inside the condition and is true only when the drawable is a
			// DrawableGround.
			this.drawableGround = (drawFast = drawable instanceof DrawableGround) ? (DrawableGround) drawable : null;
			this.selected = selected;
		}
	}
}
