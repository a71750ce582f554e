/*
 * Draws a Model2D made of filled and stroked path parts, placed by a matrix built in layout from
 * the item's scale, flips, Y rotation and position. When it is drawn selected, it also draws a
 * gizmo box and keeps it, so contains hits either that box or the model rectangle under the
 * matrix. Windows keep only the X scale in a modified copy of the layout. The paint is static, so
 * every instance shares it and each part sets its style and colour before drawing.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.model2d.Model2D;
import com.obrera.library.model.item.model2d.Model2DPart;
import com.obrera.library.services.Rectangle;
import com.obrera.library.widget.editor.editor2d.drawable.gizmo.DrawableUIGizmo;

public class DrawableModel implements DrawableEditor {
	protected final Model2D model;
	protected final Matrix matrix = new Matrix();
	private final ItemMaterial[] materials;
	private final RectF tempRectF = new RectF();
	private final Vector2 tempVector = new Vector2();
	private final Vector2 size = new Vector2();
	private final Vector2 position = new Vector2();
	private float rotation = 0;
	private final Rectangle box = new Rectangle();
	private Rectangle boundsBox = null;
	private final boolean window;

	public DrawableModel(Model2D model, ItemMaterial[] materials, boolean window) {
		this.model = model;
		this.materials = materials;
		this.window = window;
	}

	public DrawableModel(DrawableModel model, boolean antialias) {
		this(model, model.model);
		// The paint is static, so this antialias setting applies to every DrawableModel.
		paint.setAntiAlias(antialias);
	}

	public DrawableModel(DrawableModel model, Model2D model2D) {
		this(model2D, model.materials, model.window);
		matrix.set(model.matrix);
	}

	@Override
	public void draw(DrawableEditorCanvas context, boolean selected, Item item) {
		if (!context.viewOptions.objects) return;
		Canvas canvas = context.canvas;

		if (selected) {
			// The box is built in scene coordinates before the matrix is concatenated, and is kept
			// in boundsBox for hit testing until the next unselected draw.
			boundsBox = DrawableUIGizmo.getItemBox(box, context.pixelSize, position, size, rotation);
			Helper.drawSelected(canvas, box);
		} else
			boundsBox = null;

		canvas.save();
		synchronized (matrix) {
			canvas.concat(matrix);
		}

		draw(canvas, model);

		canvas.restore();
	}

	private static final Paint paint = createPaint();

	protected void draw(Canvas canvas, Model2D model) {
		for (int a = 0; a < model.parts.length; a++) {
			Model2DPart part = model.parts[a];
			int color = part.getFill(materials);
			// A colour of 0 means no fill or no stroke, so that pass is skipped for the part.
			if (color != 0) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(color);
				canvas.drawPath(part.path, paint);
			}
			if (part.stroke != 0) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(part.stroke);
				paint.setStrokeWidth(part.strokeWidth);
				canvas.drawPath(part.path, paint);
			}
		}
	}

	@Override
	public int getLevel() {
		return model.level;
	}

	@Override
	public void layout(ItemLayout layout) {
		if (window)
			layout = new ItemLayout().set(layout).setScale(1, layout.getScaleX(), 1);
		synchronized (matrix) {
			matrix.setScale(layout.getScale(tempVector).x, tempVector.y);
			// preScale puts the flips first, so each point is flipped, then scaled, rotated and
			// translated: matrix = T * R * S * F.
			matrix.preScale(layout.isFlippedHorizontally() ? -1 : 1, layout.isFlippedVertically() ? -1 : 1);
			getBounds(tempRectF, false);
			// size is taken from the unmapped rect times the unflipped scale; with half-size
			// (50,30) and scale (2,1) it is (200,60).
			size.set(tempRectF.width(), tempRectF.height()).scl(tempVector);
			matrix.postRotate(rotation = layout.getRotationY());
			matrix.postTranslate(layout.getPosition(position).x, position.y);
		}
	}

	@Override
	public RectF getBounds(RectF bounds) {
		return getBounds(bounds, true);
	}

	private RectF getBounds(RectF bounds, boolean map) {
		// The model is centred on its origin; half-size (50,30) gives the rect (-50,-30,50,30)
		// before mapping.
		bounds.set(-model.size2DHalf[0], -model.size2DHalf[1], model.size2DHalf[0], model.size2DHalf[1]);
		if (map) synchronized (matrix) {
			matrix.mapRect(bounds);
		}
		return bounds;
	}

	@Override
	public boolean contains(PointF point) {
		synchronized (matrix) {
			// boundsBox is null unless the last draw was selected, so the gizmo box only counts
			// while the item is selected.
			return Helper.contains(boundsBox, point) || Helper.contains(getBounds(tempRectF, false), matrix, point);
		}
	}

	private static Paint createPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		return paint;
	}
}
