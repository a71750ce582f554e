/*
 * Renders one wall as a filled polygon built from its wall info, and hit-tests touches against it.
 * reset builds a closed path in the wall's local coordinates. layout turns the item position into
 * a translation matrix, and draw and getBounds both apply that matrix. Touch tests first check the
 * bounds grown by WALL_AURA, then the exact path, then two bands around the top and bottom edges.
 * The band polygons are built lazily and cleared on each reset. Path and matrix are guarded by
 * their own locks because drawing, layout and hit testing all touch them.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.obrera.common.math.LineSegment;
import com.obrera.common.walls.WallsInfoWall;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

public class DrawableWall implements DrawableEditor {
    /**
     * Used twice: as the margin for the quick bounds check in contains, and as the scale of the
     * normal offset that sets the width of the edge bands.
     */
    private static final int WALL_AURA = 20;
    /**
     * Holds only the translation set in layout; draw, getBounds and contains all apply it to the
     * local geometry.
     */
    private final Matrix matrix = new Matrix();
    protected WallsInfoWall info = null;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Lazily built cache of the two edge bands; reset sets it to null so they are rebuilt from the
     * new info.
     */
    private Polygon[] boundsPolygons = null;
    private final RectF bounds = new RectF();
	/**
	 * When non-null, these override the default fill color and the stroke color.
	 */
	private Integer colorFill = null;
	private Integer colorStroke = null;

    public DrawableWall(WallsInfoWall info) {
        reset(info);

        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    public DrawableWall(DrawableWall wall) {
        // Shares the same info and copies the current translation, so the copy draws at the same
        // place without a fresh layout call.
        this(wall.info);
        this.matrix.set(wall.matrix);
    }

    public void reset(WallsInfoWall info) {
        this.info = info;

        synchronized (path) {
            path.reset();
            if (info != null) {
                // Traces the outline from the bottom edge's start through the end points of the
                // start segments in order, then the end segments in reverse, and closes at the
                // bottom edge's end.
                path.moveTo(info.getBottom().getStart().x, info.getBottom().getStart().y);
                for (int i = 0; i < info.getStart().length; i++) {
                    path.lineTo(info.getStart()[i].getEnd().x, info.getStart()[i].getEnd().y);
                }
                for (int i = info.getEnd().length - 1; i >= 0; i--) {
                    path.lineTo(info.getEnd()[i].getEnd().x, info.getEnd()[i].getEnd().y);
                }
                path.lineTo(info.getBottom().getEnd().x, info.getBottom().getEnd().y);
                path.close();
                // Bounds are taken in local coordinates; getBounds maps them through the matrix
                // each time.
                path.computeBounds(bounds, false);
            }
        }

        // Reset polygons bounds
        boundsPolygons = null;
    }

    @Override
    public void draw(DrawableEditorCanvas canvasDrawable, boolean selected, Item item) {
        // Hidden walls are drawn only when selected, and zero walls are never drawn.
        if (info != null && (!info.getWall().isHidden() || selected) && !info.getWall().isZero()) {
            Canvas canvas = canvasDrawable.canvas;

            // save and restore keep the translation from leaking into whatever is drawn after this
            // wall.
            canvas.save();
            synchronized (matrix) {
                canvas.concat(matrix);
            }

            drawWall(canvas, info.getWall().isHidden(), selected, canvasDrawable.viewOptions);

            canvas.restore();
        }
    }

    protected void drawWall(Canvas canvas, boolean hidden, boolean selected, ViewOptions viewOptions) {
		int colorFill = getColor(hidden, selected);

		paint.setColor(colorFill);
		paint.setStyle(Paint.Style.FILL);
		synchronized (path) {
			canvas.drawPath(path, paint);
			// When no stroke color is set, the paint keeps the fill color, so the stroke test
			// below checks the fill's alpha instead.
			if (colorStroke != null) {
				paint.setColor(colorStroke);
			}
			// Stroke only if the color's alpha channel is 255
			if (Color.alpha(paint.getColor()) >= 255) {
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(path, paint);
			}
		}
	}

	public void setPaint(Integer colorFill, Integer colorStroke, boolean antiAlias) {
		this.colorFill = colorFill;
		this.colorStroke = colorStroke;

		paint.setAntiAlias(antiAlias);
	}

	private int getColor(boolean hidden, boolean selected) {
		return colorFill == null ? getColorDefault(hidden, selected) : colorFill;
	}

    @Override
    public void layout(ItemLayout itemLayout) {
        Vector2 position = new Vector2();

        synchronized (matrix) {
            // Only a translation is set; any scale or rotation already in the matrix is replaced.
            matrix.setTranslate(itemLayout.getPosition(position).x, position.y);
        }
    }

    @Override
    public RectF getBounds(RectF result) {
        // With null info, result comes back unchanged.
        if (info != null) {
            result.set(bounds);
            synchronized (matrix) {
                matrix.mapRect(result);
            }
        }
        return result;
    }

    private Polygon[] getPolygonsBounds() {
        // The cache is read into a local once, so a reset on another thread between the check and
        // the return cannot make this method return null after it has built the polygons.
        Polygon[] polygons = boundsPolygons;
        if (polygons == null) {
            WallsInfoWall info = this.info;
            if (info != null) {
                Vector2 temp = new Vector2();
                polygons = boundsPolygons = new Polygon[]{
                        createPolygonBounds(info.getTop(), temp),
                        createPolygonBounds(info.getBottom(), temp),
                };
            }
        }
        return polygons;
    }

    private Polygon createPolygonBounds(LineSegment edge, Vector2 temp) {
        // The edge normal is scaled by WALL_AURA. For a unit direction (1,0), temp becomes (0,20),
        // and an edge (0,0)-(100,0) gives the band (0,-20),(0,20),(100,20),(100,-20).
        temp = temp.set(edge.getDirection()).rotate90(1).scl(WALL_AURA);

        return new Polygon(new float[] {
                edge.getStart().x - temp.x, edge.getStart().y - temp.y,
                edge.getStart().x + temp.x, edge.getStart().y + temp.y,
                edge.getEnd().x + temp.x, edge.getEnd().y + temp.y,
                edge.getEnd().x - temp.x, edge.getEnd().y - temp.y,
        });
    }

    @Override
    public boolean contains(PointF point) {
        synchronized (matrix) {
            if (info != null) {
                boolean contains = false;
                // The cheap bounds test with the aura margin runs first; the exact path and band
                // tests run only when the point is near.
                if (Helper.contains(this, point, WALL_AURA)) {
                    synchronized (path) {
                        contains = Helper.contains(path, matrix, point);
                    }
                    if (!contains) {
                        Polygon[] polygons = getPolygonsBounds();
                        if (polygons != null) {
                            for (Polygon polygon : polygons) {
                                // The assignment inside the condition keeps the result of the band
                                // that matched and stops at the first hit.
                                if ((contains = Helper.contains(polygon, matrix, point))) {
                                    break;
                                }
                            }
                        }
                    }
                }

                return contains;
            }
        }
        return false;
    }

	/**
	 * Selected walls get a translucent green and others a fainter gray; both have alpha below 255,
	 * so they are filled but never stroked.
	 */
	protected int getColorDefault(boolean hidden, boolean selected) {
		return selected ? 0x6600B368 : 0x335F6975;
	}

    @Override
    public int getLevel() {
        return -6;
    }
}
