/*
 * Grid snapping and geometry helpers for the editor. Points, single coordinates, a point held to a
 * line, and rectangle sizes are rounded to multiples of viewOptions.gridSize, but only while
 * viewOptions.gridSnap is set; otherwise inputs pass through unchanged. Every method writes into
 * scratch vectors and a polygon owned by the instance, so calls on one instance must not overlap.
 * Vector2 arguments such as pointerPosition or point are changed in place and returned, not
 * copied.
 */
package com.obrera.library.widget.editor.helper;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.obrera.common.math.LineSegment;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.services.Rectangle;
import com.obrera.library.services.Rectangle.Side;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

public class HelperSnapping {
    /**
     * Scratch objects reused by the methods below; their contents only mean something within a
     * single call.
     */
    private final Vector2 point = new Vector2();
    private final Vector2 lineStart = new Vector2();
    private final Vector2 lineEnd = new Vector2();
    private final Vector2 vectorOuter = new Vector2(), vectorInner = new Vector2();
    private final Polygon polygon = new Polygon();

    /**
     * Fills the shared scratch polygon from the model, so that polygon is only valid until the
     * next call that writes to it.
     */
    public boolean getModelIntersectsPolygon(ItemWindow model, Polygon polygonTo) {
        return getPolygonsIntersect(model.getPolygon(polygon), polygonTo);
    }

    public boolean getPolygonsIntersect(Polygon polygonFrom, Polygon polygonTo) {
        // A null polygon on either side counts as no intersection; the separating-axis test is
        // only correct for convex shapes.
        return polygonFrom != null && polygonTo != null && Intersector.overlapConvexPolygons(polygonFrom, polygonTo);
    }

    public float getDistanceSegmentPoint(Vector2 lineStart, Vector2 lineEnd, Vector2 point) {
        return Intersector.distanceSegmentPoint(lineStart, lineEnd, point);
    }

    public Vector2 snapToGridAxisPointOnLineSegment(ViewOptions viewOptions, Vector2 pointerPosition, LineSegment targetLine) {
        if (viewOptions.gridSnap) {
            // Builds a vertical line at the grid-snapped x, from (snappedX, pointerY) to
            // (snappedX, 0), and finds where the target's infinite line crosses it.
            lineStart.x = snapToGridPointCoordinate(viewOptions, lineStart.set(pointerPosition).x);
            lineEnd.set(lineStart).y = 0;
            Intersector.intersectLines(targetLine.getStart(), targetLine.getEnd(), lineStart, lineEnd, vectorInner);
            // Then builds a horizontal line at the snapped y, from (pointerX, snappedY) to (0,
            // snappedY).
            lineStart.y = snapToGridPointCoordinate(viewOptions, lineStart.set(pointerPosition).y);
            lineEnd.set(lineStart).x = 0;
            Intersector.intersectLines(targetLine.getStart(), targetLine.getEnd(), lineStart, lineEnd, vectorOuter);

            // Keeps whichever crossing is nearer the pointer; with gridSize 10 and pointer (13,
            // 27) the two candidates lie on x = 10 and y = 30.
            pointerPosition.set(point.set(pointerPosition).sub(vectorOuter).len() < point.set(pointerPosition).sub(vectorInner).len() ? vectorOuter : vectorInner);
        }
        return pointerPosition;
    }

    public Vector2 snapToGridPoint(ViewOptions viewOptions, Vector2 point) {
        if (viewOptions.gridSnap)
            point.set(
                    snapToGridPointCoordinate(viewOptions, point.x),
                    snapToGridPointCoordinate(viewOptions, point.y));
        return point;
    }

    public float snapToGridPointCoordinate(ViewOptions viewOptions, float coordinate) {
        // Rounds to the nearest multiple, with halves rounding up: with gridSize 10, 13 becomes
        // 10, 15 becomes 20 and -15 becomes -10.
        return viewOptions.gridSnap ? Math.round(coordinate / viewOptions.gridSize) * viewOptions.gridSize : coordinate;
    }

    public void snapToGridRectangleSizeFromSide(ViewOptions viewOptions, Rectangle rectangle, Side side) {
        if (viewOptions.gridSnap) {
            // Snaps the start corner of the opposite side into the scratch point, then resizes
            // from side so the rectangle reaches it; a zero or negative distance leaves the size
            // unchanged.
            snapToGridPoint(viewOptions, rectangle.getSideStart(Rectangle.getSideOpposite(side), point));
            float distance = rectangle.getPointDistanceFromSide(side, point);
            if (distance > 0)
                rectangle.setSizeFromSide(side, distance);
        }
    }

    public void snapToGridRectangleSizeDiagonal(ViewOptions viewOptions, Rectangle rectangle) {
        if (viewOptions.gridSnap) {
            // Uses the diagonal from the Top side's start to the Bottom side's end; its end is
            // snapped into point.
            rectangle.getSideStart(Side.Top, lineStart);
            rectangle.getSideEnd(Side.Bottom, lineEnd);

            snapToGridPoint(viewOptions, point.set(lineEnd));

            float maxDistance = 0;
            // Intersects the diagonal with the vertical and horizontal grid lines through the
            // snapped point. The crossing farther from the diagonal's start sets the new diagonal
            // length. Parallel lines are skipped because intersectLines then returns false.
            if (Intersector.intersectLines(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y, point.x, point.y, point.x, point.y + 1, vectorOuter))
                maxDistance = vectorOuter.sub(lineStart).len();
            if (Intersector.intersectLines(lineStart.x, lineStart.y, lineEnd.x, lineEnd.y, point.x, point.y, point.x + 1, point.y, vectorOuter))
                maxDistance = Math.max(maxDistance, vectorOuter.sub(lineStart).len());
            if (maxDistance > 0)
                rectangle.setSizeByDiagonalFromTopLeft(maxDistance);
        }
    }

}
