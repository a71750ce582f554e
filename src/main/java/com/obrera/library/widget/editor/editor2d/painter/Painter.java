/*
 * Runs a dedicated rendering thread that repaints the 2D editor scene onto a surface from
 * data.canvasProvider each time data.renderingRequest is raised under data.renderingLock. Each
 * wake-up does one kind of work, in priority order: zoom, modifying the selected item, a full
 * redraw after invalidation, and otherwise scrolling. Scrolling reuses two off-screen bitmaps: the
 * previous frame is shifted by the move delta, only the uncovered strips are redrawn, and then the
 * bitmaps are swapped. Scene state such as drawables, matrix and pending moves is read under
 * data.lock, and thread lifecycle flags live under data.renderingLock.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obrera.library.model.item.Item;
import com.obrera.library.services.image.Image;
import com.obrera.library.widget.editor.editor2d.Scene2D;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditorCanvas;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditorUI;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableWallRoom;

import java.util.LinkedList;
import java.util.List;

public class Painter extends Thread {
	static final int ZOOMING_IDLE = 0;
	static final int ZOOMING_STARTED = 1;
	static final int ZOOMING_FINISHED = 2;
	static final int SNAPPING_DISTANCE = 15;
	/**
	 * Square of SNAPPING_DISTANCE: 15 * 15 = 225.
	 */
	static final int SNAPPING_DISTANCE_2 = SNAPPING_DISTANCE * SNAPPING_DISTANCE;

	/**
	 * Working copy of the view matrix, seeded from data in resetMatrixFromData and updated by
	 * helperMatrix as moves are consumed.
	 */
	private final Matrix matrixChange = new Matrix();
	private final RectF rect = new RectF();
	/**
	 * Scroll offset for the current frame, the negated pointMove taken in onChanged.
	 */
	private final Point pointDelta = new Point();
	private final Rect sceneBoundsTemp = new Rect();
	private final RectF clipRectTemp = new RectF();

	private final Object lock = new Object();

	private final Data data;
	private final int width;
	private final int height;

	/**
	 * False when the cached bitmap no longer matches the scene, so the next move redraws it in
	 * full instead of shifting it.
	 */
	private boolean initializedCanvasBitmap = false;
	/**
	 * Set once a scroll has been drawn from the cached bitmaps, so that a full redraw can be
	 * requested when movement stops.
	 */
	private boolean moved = false;

	private final HelperMatrix helperMatrix = new HelperMatrix();
	private final HelperModify helperModify = new HelperModify();
	private final HelperPaintZoom helperPaintZoom = new HelperPaintZoom(helperMatrix);

	public Painter(Data data, int width, int height) {
		super("Painter");

		this.data = data;
		this.width = width;
		this.height = height;

		resetMatrixFromData();
		data.invalidate();
		start();
	}

	public void resetMatrixFromData(){
		synchronized (data.lock) {
			matrixChange.set(data.getMatrix());

			helperMatrix.setMatrix(matrixChange, data);
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	private void swap(CanvasAndBitmaps canvas) {
		synchronized (lock) {
			canvas.swap();
		}
	}

	private void drawOnCanvasPictureRect(Canvas canvas) {

		canvas.save();
		canvas.clipRect(rect);
		drawOnCanvasPictureClipped(canvas, false, null);
		canvas.restore();
	}

	/**
	 * Each drawables entry is {DrawableEditor, Boolean flag passed to draw, RectF bounds or null}.
	 * With forRender set, ruler wall rooms are dropped, each true flag is cleared in a copied
	 * entry, and no selected item is passed, which leaves data.drawables unchanged.
	 */
	void drawOnCanvasPictureClipped(Canvas canvas, boolean forRender, Matrix matrixOverride) {

		if(canvas == null){
			return;
		}

		Object[][] drawables;
		Item itemSelected = null;

		synchronized (data.lock){
			if(data.drawables.length <= 0){
				return;
			}

			if(forRender){
				List<Object[]> listDrawables = new LinkedList<>();
				for(Object[] drawable : data.drawables){
					if(drawable[0] instanceof DrawableWallRoom && ((DrawableWallRoom)drawable[0]).isForRuler()){
						continue;
					}
					if((boolean)drawable[1]){
						listDrawables.add(new Object[]{drawable[0], false, drawable[2]});
					}else{
						listDrawables.add(drawable);
					}
				}
				drawables = listDrawables.toArray(new Object[0][]);
			}else{
				drawables = data.drawables;
				itemSelected = data.itemSelected;
			}
		}
		canvas.save();

		DrawableEditorCanvas canvasPainter = data.setupCanvas(canvas, matrixOverride) ;
		clipRectTemp.set(canvas.getClipBounds());

		for(final Object[] drawable : drawables){
			RectF boundsCheck = (RectF)drawable[2];
			// Entries whose bounds miss the canvas clip are skipped, and entries with null bounds
			// are always drawn.
			if(boundsCheck != null && !RectF.intersects(clipRectTemp, boundsCheck)){
				continue;
			}
			((DrawableEditor)drawable[0]).draw(canvasPainter, (boolean) drawable[1], itemSelected);
		}

		drawUI(canvasPainter, itemSelected, false);

		canvas.restore();
	}

	void drawUI(DrawableEditorCanvas canvasPainter, Item itemSelected, boolean modifyInProgress) {
		Scene2D scene = data.scene;
		if (scene != null) {
			for (final DrawableEditorUI drawable : scene.getDrawablesUI()) {
				drawable.setup(data, scene, itemSelected, modifyInProgress);
				drawable.draw(canvasPainter, false, itemSelected);
			}
		}
	}

	/**
	 * Pending moves are folded into the matrix by onChanged first, so the full redraw uses the new
	 * position.
	 */
	private boolean onInvalidated() {
		if (!data.invalidated) {
			return false;
		}

		onChanged();
		invalidate();

		return true;
	}

	private Bitmap createBitmap() {
		return Image.INSTANCE.createBitmapQuiet(width, height, Bitmap.Config.ARGB_8888);
	}

	private void invalidate() {
		Canvas canvas = data.canvasProvider.lock();
		// If the surface cannot be locked, the flag stays set and the redraw is retried on the
		// next request.
		if (canvas == null) {
			return;
		}

		// The flag is cleared before drawing, so a change made during the draw sets it again and
		// is not lost.
		synchronized (data.lock) {
			data.invalidated = false;
		}

		drawOnCanvasPictureClipped(canvas, false, null);

		data.canvasProvider.unlock(canvas);

		//cached bitmap needs a repaint
		initializedCanvasBitmap = false;
	}

	/**
	 * Draws the full scene into the front cached bitmap once after each invalidation and does
	 * nothing on later calls.
	 */
	void initializeCanvasBitmap(CanvasAndBitmaps canvas){
		if (!initializedCanvasBitmap) {
			//initial repaint
			drawOnCanvasPictureClipped(canvas.canvasBitmap, false, null);
			initializedCanvasBitmap = true;
		}
	}

	private void onMoved(CanvasAndBitmaps canvas) {

		synchronized (data.lock) {
			// When no move is pending and movement has ended after a drawn scroll, one
			// data.invalidate() call requests a full redraw.
			if (data.pointMove.x == 0 && data.pointMove.y == 0) {
				if (moved && !data.getMoving()) {
					moved = false;
					data.invalidate();
				}
				return;
			}
		}

		onChanged();

		// A zero delta after onChanged leaves nothing to shift.
		if (pointDelta.x == 0 && pointDelta.y == 0) {
			return;
		}

		moved = true;

		if (!initializedCanvasBitmap) {
			//initial repaint
			drawOnCanvasPictureClipped(canvas.canvasBitmap, false, null);
			initializedCanvasBitmap = true;
		} else {

			// The front bitmap is copied onto the back one, offset by the delta, and then the
			// uncovered edges are repainted.
			canvas.canvasBitmap2.drawBitmap(canvas.bitmap, pointDelta.x, pointDelta.y, null);

			// The vertical strip is repainted for a horizontal shift. With width 800, delta.x -30
			// repaints x 770..800 and delta.x 30 repaints x 0..30.
			if (pointDelta.x != 0) {
				rect.top = 0;
				rect.bottom = height;

				if (pointDelta.x > 0) {
					rect.left = 0;
					rect.right = pointDelta.x;
				} else {
					rect.right = width;
					rect.left = width + pointDelta.x;
				}

				drawOnCanvasPictureRect(canvas.canvasBitmap2);
			}

			if (pointDelta.y != 0) {
				// The strip leaves out the columns already repainted above, so with width 800 and
				// delta.x -30 it spans x 0..770.
				rect.left = Math.max(0, pointDelta.x);
				rect.right = width + Math.min(pointDelta.x, 0);

				if (pointDelta.y > 0) {
					rect.top = 0;
					rect.bottom = pointDelta.y;
				} else {
					rect.bottom = height;
					rect.top = height + pointDelta.y;
				}

				drawOnCanvasPictureRect(canvas.canvasBitmap2);
			}

			// The composed back bitmap becomes the front one, and the next frame shifts from it.
			swap(canvas);
		}

		Canvas surface = data.canvasProvider.lock();
		if(surface != null){
			surface.drawBitmap(canvas.bitmap, 0, 0, null);
			data.canvasProvider.unlock(surface);
		}
	}

	/**
	 * Takes the pending move under data.lock and resets pointMove so each move is applied once. It
	 * also copies the scene bounds that helperMatrix uses when the delta is not zero.
	 */
	private void onChanged() {
		synchronized (data.lock) {
			pointDelta.set(-data.pointMove.x, -data.pointMove.y);
			data.pointMove.set(0, 0);

			sceneBoundsTemp.set(data.sceneBounds);
		}

		if (pointDelta.x != 0 || pointDelta.y != 0) {
			helperMatrix.setMatrix(pointDelta, matrixChange,
					getWidth(), getHeight(),
					sceneBoundsTemp.width(), sceneBoundsTemp.height(),
					data);
		}
	}

	/**
	 * While the helper is finishing, it returns true only if the scene is not invalidated, so a
	 * pending invalidation falls through to onInvalidated.
	 */
	private boolean onMovingSelected(CanvasAndBitmaps canvas) {
		if (!helperModify.canExecute(data)) {
			return false;
		}

		if (helperModify.isFinishing(data)) {
			synchronized (data.lock) {
				return !data.invalidated;
			}
		}

		helperModify.execute(data, canvas.canvasBitmap, canvas.bitmap, this);

		return true;
	}

	/**
	 * Keeps any bitmap already allocated and retries every 25 ms after a failure or exception.
	 * Returns null if a stop is requested in the meantime.
	 */
	private CanvasAndBitmaps createCanvasAndBitmaps() {
		Bitmap[] bitmap = {null, null};
		while (true) {
			try {
				if (bitmap[0] == null) {
					bitmap[0] = createBitmap();
				}
				if (bitmap[1] == null) {
					bitmap[1] = createBitmap();
				}

				if(bitmap[0] != null && bitmap[1] != null){
					return new CanvasAndBitmaps(bitmap[0], bitmap[1]);
				}
			} catch (Throwable ignored) {
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException ignored) {
			}
			synchronized (data.renderingLock) {
				if (data.renderingRequestStop) {
					return null;
				}
			}
		}
	}

	@Override
	public void run() {

		synchronized (data.renderingLock) {
			data.renderingThreadOnline = true;
		}

		try {
			CanvasAndBitmaps canvasBoth = createCanvasAndBitmaps();

			synchronized (data.renderingLock) {
				data.renderingThreadInitialized = true;
			}

			while (true) {
				boolean forImage;
				synchronized (data.renderingLock) {
					data.renderingInProgress = false;

					if (data.renderingRequestStop) {
						break;
					}
					// It waits only when no request is pending, so a request made during the
					// previous pass is not missed. Clearing the flag before the work lets new
					// requests trigger another pass.
					if (!data.renderingRequest) {
						try {
							data.renderingLock.wait();
						} catch (InterruptedException ignored) {
						}
					}
					data.renderingRequest = false;
					data.renderingInProgress = true;
					forImage = data.renderToImage;
				}
				if (forImage) {
					renderToImage();
				}
				// Only the first handler that reports work runs in a pass.
				if (helperPaintZoom.onZoomChanged(this, canvasBoth, data, matrixChange, width, height)) {
				} else if (onMovingSelected(canvasBoth)) {
				} else if (onInvalidated()) {
				} else {
					onMoved(canvasBoth);
				}
			}

		} finally {
			// On exit, modification of the selected item is ended and zoom is reset, and then the
			// lifecycle flags and any stop request are cleared.
			synchronized (data.lock) {
				data.stopModifyingSelected(null);
				try {
					helperModify.isFinishing(data);
				} catch (Throwable ignored) {
				}
				data.forceStopModifyingSelected();

				data.zooming = ZOOMING_IDLE;
			}
			synchronized (data.renderingLock) {
				data.renderingRequestStop = false;
				data.renderingThreadInitialized = false;
				data.renderingThreadOnline = false;
			}
		}
	}

	/**
	 * Draws the scene for export into a new bitmap and publishes it as data.renderedImage. Any
	 * failure leaves renderedImage unchanged.
	 */
	private void renderToImage() {
		try {
			Bitmap image = createBitmap();
			drawOnCanvasPictureClipped(new Canvas(image), true, null);
			synchronized (data.lock) {
				data.renderedImage = image;
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Front (bitmap/canvasBitmap) and back (bitmap2/canvasBitmap2) buffers for scrolling. swap
	 * exchanges bitmaps and canvases together, so each canvas keeps drawing into its own bitmap.
	 */
	static class CanvasAndBitmaps {
		Bitmap bitmap;
		Canvas canvasBitmap;
		Bitmap bitmap2;
		Canvas canvasBitmap2;

		private CanvasAndBitmaps(Bitmap bitmap, Bitmap bitmap2) {
			this.bitmap = bitmap;
			this.canvasBitmap = new Canvas(bitmap);
			this.bitmap2 = bitmap2;
			this.canvasBitmap2 = new Canvas(bitmap2);
		}

		private void swap() {
			Bitmap tempBitmap = bitmap;
			bitmap = bitmap2;
			bitmap2 = tempBitmap;

			Canvas tempCanvas = canvasBitmap;
			canvasBitmap = canvasBitmap2;
			canvasBitmap2 = tempCanvas;
		}
	}
}
