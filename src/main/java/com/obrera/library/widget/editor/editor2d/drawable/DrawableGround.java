/*
 * Fills the floor polygon of an ItemGround, built by reset from its walls' outline path and placed
 * by a translation-only matrix. setMaterial picks either a plain colour or a bitmap shader loaded
 * asynchronously, and getIsLoaded reports whether that choice has settled. The path and matrix are
 * locked on each use, so reset and layout can rebuild them while drawing reads them. draw can use
 * a cheaper semi-transparent paint in fast mode, and subclasses add to the drawing through
 * drawGroundComplete.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.badlogic.gdx.math.Vector2;
import com.obrera.common.walls.WallsInfo;
import com.obrera.common.walls.WallsInfoWall;
import com.obrera.library.model.Texture;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.widget.editor.editor2d.painter.PainterResources;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

import rx.Subscriber;

public class DrawableGround implements DrawableEditorLoadable {
	private Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private Paint paintFast = new Paint();
	private final Path path = new Path();
	private final Matrix matrix = new Matrix();
	/**
	 * The chained assignment starts both loaded and floorHidden as false.
	 */
	private Boolean loaded, floorHidden = loaded = false;
	private PainterResources.LoadInfoShader loadedShader = null;
	protected ItemGround item;

	public DrawableGround(ItemGround item) {
		this.item = item;

		paint.setStyle(Paint.Style.FILL);
		paintFast.setDither(false);
		paintFast.setAntiAlias(false);
		paintFast.setStyle(Paint.Style.FILL);
		setPaintFastColor(null);

		reset();
	}

	@Override
	public void layout(ItemLayout layout) {
		Vector2 temp = new Vector2();
		synchronized (matrix) {
			// Only the layout's position is applied; its rotation and scale do not affect the
			// ground.
			matrix.setTranslate(layout.getPosition(temp).x, temp.y);
		}
	}

	@Override
	public void draw(DrawableEditorCanvas context, boolean selected, Item item) {
		draw(context, false);
	}

	public void draw(DrawableEditorCanvas context, boolean fast) {
		// The field is read once into a local so the null check and setupPaint use the same shader
		// even if the loader replaces it meanwhile.
		PainterResources.LoadInfoShader loadedShader = this.loadedShader;
		if (loadedShader != null) loadedShader.setupPaint(paint);
		Canvas canvas = context.canvas;
		canvas.save();
		synchronized (matrix) {
			canvas.concat(matrix);
		}
		// With the floor hidden, subclasses still draw through drawGroundComplete.
		if (!floorHidden) {
			synchronized (path) {
				canvas.drawPath(path, fast ? paintFast : paint);
			}
		}
		drawGroundComplete(canvas, context.viewOptions);
		canvas.restore();
	}

	protected void drawGroundComplete(Canvas canvas, ViewOptions viewOptions) {
	}

	public void reset() {
		WallsInfo wallsInfo = item.getWallsInfo();
		synchronized (path) {
			path.reset();
			Vector2[] points = wallsInfo.getPath();
			if (points.length > 0) {
				// The first point is reached by moveTo and then again by lineTo, giving a
				// zero-length first segment; close joins the last point back to the first.
				path.moveTo(points[0].x, points[0].y);
				for (Vector2 point : points)
					path.lineTo(point.x, point.y);
			}
			path.close();
		}
	}

	private void setPaintFastColor(Integer color) {
		// Keeps the RGB and sets alpha to 0xAA; with a null colour it falls back to grey 0xAAAAAA.
		paintFast.setColor(0xAA000000 | 0xFFFFFF & (color == null ? 0xAAAAAA : color));
	}

	public void setPaint(boolean antialiasing) {
		paint.setAntiAlias(antialiasing);
	}

	public void setMaterial(final ItemMaterial item) {
		// Until the shader load settles, the main paint is transparent unless colorDraw is set.
		loaded = false;
		paint.setColor(0);
		setPaintFastColor(item.colorDraw);

		final Texture texture = item.texture;

		// Two texture names skip bitmap loading and use plain colours from the else branch.
		if (texture != null && !"wallp_0".equals(texture.name) && !"wallp_0_1".equals(texture.name)) {
			if (item.colorDraw != null) paint.setColor(item.colorDraw);

			PainterResources.INSTANCE.loadBitmapShader(texture)
				.subscribe(new Subscriber<PainterResources.LoadInfoShader>() {
					private boolean wasLoaded = false;

					@Override
					public void onCompleted() {
						// A load that finishes with no onNext clears any shader left from a
						// previous material.
						if (!wasLoaded) {
							paint.setShader(null);
							loadedShader = null;
						}
						loaded = true;
					}

					@Override
					public void onError(Throwable e) {
						// On failure the ground falls back to no shader and is still marked as
						// loaded.
						onCompleted();
					}

					@Override
					public void onNext(PainterResources.LoadInfoShader loadInfoShader) {
						wasLoaded = true;
						loadedShader = new PainterResources.LoadInfoShader(loadInfoShader, texture);
						// Opaque white lets the shader draw at full alpha instead of being tinted
						// by colorDraw.
						paint.setColor(0xFFFFFFFF);
					}
				});

		} else {
			// Texture wallp_0_1 gives opaque black; otherwise colorDraw is used, or 0 (fully
			// transparent) when it is null.
			paint.setColor(texture != null && "wallp_0_1".equals(texture.name) ? 0xFF000000 : item.colorDraw != null ? item.colorDraw : 0);
			paint.setShader(null);
			loadedShader = null;
			loaded = true;
		}
	}

	public void setFloorHidden(boolean floorHidden) {
		this.floorHidden = floorHidden;
	}

	@Override
	public boolean getIsLoaded() {
		return loaded;
	}

	@Override
	public int getLevel() {
		return LEVEL_GROUND;
	}

	@Override
	public RectF getBounds(RectF bounds) {
		synchronized (path) {
			path.computeBounds(bounds, true);
		}
		matrix.mapRect(bounds);
		return bounds;
	}

	@Override
	public boolean contains(PointF point) {
		synchronized (path) {
			// A point is accepted only when both Helper checks accept it, the first given this
			// drawable and the second the path under its matrix.
			return Helper.contains(this, point) && Helper.contains(path, matrix, point);
		}
	}

	public boolean contains(RectF area) {
		synchronized (path) {
			return Helper.contains(path, matrix, area);
		}
	}

	public Vector2 getCentroid(Vector2 out) {
		out.set(0, 0);
		WallsInfo wallsInfo = item.getWallsInfo();
		if (wallsInfo != null) {
			// Averages the start and end of each wall's bottom edge; for walls (0,0)-(2,0) and
			// (2,0)-(2,2) the sum (6,2) divided by 4 gives (1.5,0.5).
			for (WallsInfoWall wall : wallsInfo.get()) {
				out.add(wall.getBottom().getStart());
				out.add(wall.getBottom().getEnd());
			}
			out.x /= wallsInfo.get().length * 2f;
			out.y /= wallsInfo.get().length * 2f;
		}
		return out;
	}
}
