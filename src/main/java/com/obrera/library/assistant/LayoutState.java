/*
 * Collects candidate furniture placements for one layout, ranks them by weight and turns the best
 * into new Layout objects. Callers feed candidates through addResultIfValid, which accepts a
 * candidate only when its center point is covered by the layout geometry. It then stores a
 * repositioned copy of the box together with a clearance count. createLayouts is meant to run
 * after all candidates are added: it sorts the collected results and wraps each one with the
 * parent layout.
 */
package com.obrera.library.assistant;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.services.utility.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;

class LayoutState {

    final int step = 25;

    final Vector2 temp = new Vector2();

    final Vector2 wallCenter = new Vector2();
    final Vector2[] wallCenterOffsets = new Vector2[]{new Vector2(), new Vector2()};

    final Vector2 position = new Vector2();

    private final Coordinate pointCoordinate = new Coordinate();
    /**
     * A single JTS point reused for every containment test; isValidPosition moves it by mutating
     * pointCoordinate, so checks on one instance must not overlap.
     */
    private final Point point = MathUtils.GEOMETRY_FACTORY.createPoint(pointCoordinate);

    private final List<LayoutFurniture> results = new ArrayList<>();

    private final Layout layout;

    LayoutState(Layout layout) {
        this.layout = layout;
    }

    /**
     * Only the candidate's center is tested, not its outline; the stored box takes boxOriginal's
     * size and rotation at the given position.
     */
    void addResultIfValid(Furniture furniture, Geometry layoutGeometry, LayoutBox boxOriginal, Vector2 position, float weight) {
        if (isValidPosition(layoutGeometry, position)) {
            LayoutBox box = new LayoutBox(boxOriginal, position);
            results.add(new LayoutFurniture(furniture, box, weight, computeClearance(layoutGeometry, furniture, box)));
        }
    }

    private boolean isValidPosition(Geometry layoutGeometry, Vector2 position) {
        pointCoordinate.x = position.x;
        pointCoordinate.y = position.y;

        // Required after changing the coordinate in place, otherwise the point keeps stale cached
        // data.
        point.geometryChanged();

        // coveredBy also accepts points lying exactly on the boundary of the layout geometry.
        return point.coveredBy(layoutGeometry);
    }

    /** Calculate clearance weight: the number of clearance sides falling outside the layout geometry */
    private float computeClearance(Geometry layoutGeometry, Furniture furniture, LayoutBox box) {

        if (furniture.clearance == null) {
            return 0f;
        }

        float sum = 0f;

        Vector2 position = new Vector2();
        // LayoutBox stores rotation in degrees, while the probe vectors below are rotated in
        // radians.
        float rotationRad = (float)Math.toRadians(box.getRotation());

        if (furniture.clearance[0] > 0f) {
            // Each probe point lies on the box's rotated axis, at the half extent plus that side's
            // clearance from the center, i.e. just beyond the clearance zone on that side.
            sum += isValidClearancePosition(layoutGeometry, position
                .set(MathUtils.AXIS_2D_X)
                .scl(-1f)
                .scl(box.sizeHalf.x + furniture.clearance[0])
                .rotateRad(rotationRad)
                .add(box.position));
        }
        if (furniture.clearance[1] > 0f) {
            sum += isValidClearancePosition(layoutGeometry, position
                .set(MathUtils.AXIS_2D_Y)
                .scl(box.sizeHalf.y + furniture.clearance[1])
                .rotateRad(rotationRad)
                .add(box.position));
        }
        if (furniture.clearance[2] > 0f) {
            sum += isValidClearancePosition(layoutGeometry, position
                .set(MathUtils.AXIS_2D_X)
                .scl(box.sizeHalf.x + furniture.clearance[2])
                .rotateRad(rotationRad)
                .add(box.position));
        }
        if (furniture.clearance[3] > 0f) {
            sum += isValidClearancePosition(layoutGeometry, position
                .set(MathUtils.AXIS_2D_Y)
                .scl(-1f)
                .scl(box.sizeHalf.y + furniture.clearance[3])
                .rotateRad(rotationRad)
                .add(box.position));
        }
        return sum;
    }

    private int isValidClearancePosition(Geometry layoutGeometry, Vector2 position) {
        // Rounds the caller's vector in place before testing it, and counts 1 when the rounded
        // point lies outside the geometry.
        return isValidPosition(layoutGeometry, position.set(Math.round(position.x), Math.round(position.y))) ? 0 : 1;
    }

    Layout[] createLayouts(int count) {
        // Ascending weight, so lower-weighted results come first; ties and NaN weights compare as
        // equal.
        Collections.sort(results, (o1, o2) -> {
            float compare = o1.weight - o2.weight;
            return compare > 0f ? +1 : compare < 0f ? -1 : 0;
        });
        // At most count layouts are built, e.g. three results with weights 3, 1, 2 and count 2
        // yield the ones weighted 1 and 2; a negative count makes the array allocation throw.
        Layout[] layouts = new Layout[Math.min(results.size(), count)];
        for (int i = 0; i < layouts.length; i++) {
            layouts[i] = new Layout(this.layout, results.get(i));
        }
        return layouts;
    }
}
