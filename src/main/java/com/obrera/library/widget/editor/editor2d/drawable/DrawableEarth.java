/*
 * Paints the 2D editor's background as one rectangle of the given size, filled with the earth
 * material's texture or colour. The ground outlines of another floor are stroked on top in faint
 * black. A texture loads asynchronously: its callbacks write the loaded flag and the shader field
 * while draw reads them, so draw copies the shader into a local first. The outline path is guarded
 * by its own monitor because setFloorBefore can rebuild it while draw strokes it.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.Texture;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.widget.editor.editor2d.painter.PainterResources;

import rx.Subscriber;

/**
 * The project background: the whole scene area filled with the earth material, with the outlines
 * of the floor below the active one drawn faintly on top.
 */
public class DrawableEarth implements DrawableEditorLoadable {
	/**
	 * Fill paint for the background; setMaterial gives it either the plain material colour or,
	 * through draw, the loaded shader.
	 */
	private final Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint paintFloorBefore = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds;
	private final Path pathFloorBefore = new Path();
	private PainterResources.LoadInfoShader loadedShader = null;
	private boolean loaded = false;

	public DrawableEarth(ItemMaterial material, PointF size) {
		bounds = new RectF(0, 0, size.x, size.y);

		paint.setStyle(Paint.Style.FILL);

		paintFloorBefore.setStyle(Paint.Style.STROKE);
		paintFloorBefore.setStrokeWidth(4);
		// Black with alpha 0x40, about a quarter of full opacity, drawn with a 4-pixel stroke.
		paintFloorBefore.setColor(0x40000000);

		setMaterial(material);
	}

	/**
	 * Loading is asynchronous for textures; getIsLoaded stays false until the load ends.
	 */
	public void setMaterial(ItemMaterial material) {
		// Reset first so the scene waits while a texture load is in flight.
		loaded = false;
		final Texture texture = material.texture;

		if (texture != null) {
			PainterResources.INSTANCE.loadBitmapShader(texture).subscribe(new Subscriber<PainterResources.LoadInfoShader>() {
				// Records whether any shader arrived, so a completion without one falls back to
				// the plain colour.
				private boolean wasLoaded = false;

				@Override
				public void onCompleted() {
					if (!wasLoaded) {
						loadedShader = null;
						paint.setShader(null);
						// Fallback when the texture produced no shader.
						paint.setColor(material.getColorInt());
					}
					loaded = true;
				}

				@Override
				public void onError(Throwable e) {
					// An error is handled like a completion without a shader, so loading still
					// ends and loaded becomes true.
					onCompleted();
				}

				@Override
				public void onNext(PainterResources.LoadInfoShader loadInfoShader) {
					wasLoaded = true;
					// The shader is not put on the paint here; draw applies it through setupPaint
					// on every frame.
					loadedShader = new PainterResources.LoadInfoShader(loadInfoShader, texture);
					// Opaque white, so the paint colour does not dim the shader.
					paint.setColor(0xFFFFFFFF);
				}
			});
		} else {
			loadedShader = null;
			paint.setShader(null);
			paint.setColor(material.getColorInt());
			loaded = true;
		}
	}

	/**
	 * A null floor (no floor below the active one) draws no outlines.
	 */
	public void setFloorBefore(ItemFloor floor) {
		final ItemLayout layout = new ItemLayout();
		final Vector2 position = new Vector2();
		synchronized (pathFloorBefore) {
			pathFloorBefore.reset();
			// This return leaves the synchronized block after the reset, so a floor without
			// children also clears the outlines.
			if (floor == null || floor.getChildren() == null) return;
			for (Item item : floor.getChildren()) {
				if (!(item instanceof ItemGround)) continue;
				final Vector2[] points = ((ItemGround) item).getWallsInfo().getPath();
				// A ground item whose path is empty adds nothing.
				if (points.length == 0) continue;
				item.getLayout(layout).getPosition(position);
				// Points are relative to the item and offset by its layout position: a point (1,
				// 2) on an item at (10, 20) is drawn at (11, 22). The first point is used for both
				// moveTo and the first lineTo.
				pathFloorBefore.moveTo(points[0].x + position.x, points[0].y + position.y);
				for (Vector2 point : points) {
					pathFloorBefore.lineTo(point.x + position.x, point.y + position.y);
				}
				pathFloorBefore.close();
			}
		}
	}

	@Override
	public void draw(DrawableEditorCanvas context, boolean selected, Item item) {
		final PainterResources.LoadInfoShader loadedShader = this.loadedShader;
		// Read once into a local, so a load callback that sets the field to null between the check
		// and the call cannot break it.
		if (loadedShader != null) loadedShader.setupPaint(paint);
		final Canvas canvas = context.canvas;
		canvas.drawRect(bounds, paint);
		synchronized (pathFloorBefore) {
			canvas.drawPath(pathFloorBefore, paintFloorBefore);
		}
	}

	@Override
	public boolean getIsLoaded() {
		return loaded;
	}

	@Override
	public RectF getBounds(RectF bounds) {
		bounds.set(this.bounds);
		return bounds;
	}

	@Override
	public boolean contains(PointF point) {
		// Never reports a hit, so a tap on the background selects nothing here.
		return false;
	}

	@Override
	public void layout(ItemLayout layout) {
	}

	@Override
	public int getLevel() {
		return LEVEL_EARTH;
	}
}
