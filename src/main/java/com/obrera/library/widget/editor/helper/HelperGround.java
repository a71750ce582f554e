/*
 * Computes the floor area enclosed by a set of walls. The outline made from each wall's bottom
 * segment is triangulated and the triangle areas are summed. The footprint polygon of each visible
 * wall is then subtracted, and the result is divided by 10000.
 */
package com.obrera.library.widget.editor.helper;

import com.badlogic.gdx.math.GeometryUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.FloatArray;
import com.obrera.common.math.LineSegment;
import com.obrera.common.walls.WallsInfo;
import com.obrera.common.walls.WallsInfoWall;
import com.obrera.library.services.utility.Triangulator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Triangle;

public class HelperGround {

    public static float area(WallsInfo walls) {
        return area(walls == null ? null : walls.get());
    }

    private static float area(WallsInfoWall[] walls) {

        // A null array or fewer than two walls gives 0 without triangulating, since such an
        // outline cannot enclose any area.
        if (walls == null || walls.length < 2) return 0;

        float area = area(HelperGround.triangulate(walls));

        for (WallsInfoWall wall : walls)
            area -= area(wall);

        return area / 10000f;
    }

    /**
     * Builds the wall's footprint polygon: the start of every start segment, the top's start, the
     * end of every end segment in reverse order, then the bottom's end. The absolute value makes
     * the result independent of winding direction. Hidden walls subtract nothing.
     */
    private static float area(WallsInfoWall wall) {
        if (wall.getWall().isHidden()) return 0;

        List<Float> list = new ArrayList<>();

        for (LineSegment ls : wall.getStart())
            addVertex(list, ls.getStart());
        addVertex(list, wall.getTop().getStart());

        for (int i = wall.getEnd().length - 1; i >= 0; i--)
            addVertex(list, wall.getEnd()[i].getEnd());
        addVertex(list, wall.getBottom().getEnd());

        float[] vertices = ArrayUtils.toPrimitive(list.toArray(new Float[0]));

        return Math.abs(GeometryUtils.polygonArea(vertices, 0, vertices.length));
    }

    private static void addVertex(List<Float> list, Vector2 v) {
        Collections.addAll(list, v.x, v.y);
    }

    private static float area(float[] xy) {

        Coordinate a = new Coordinate();
        Coordinate b = new Coordinate();
        Coordinate c = new Coordinate();

        float area = 0;
        // Reads six floats, which form one triangle, per pass, and the loop update adds that
        // triangle's area only after all six are read. The array length must therefore be a
        // multiple of six, or indexing runs past the end.
        for (int i = 0; i < xy.length; area += Triangle.area(a, b, c)) {
            a.x = xy[i++];
            a.y = xy[i++];
            b.x = xy[i++];
            b.y = xy[i++];
            c.x = xy[i++];
            c.y = xy[i++];
        }

        return area;
    }

    private static float[] triangulate(WallsInfoWall[] walls) {

        List<Vector2> list = new ArrayList<>();

        // The outline takes each wall's bottom start and end in array order. The closing point of
        // one wall usually repeats the opening point of the next.
        for (WallsInfoWall wall : walls) {
            list.add(wall.getBottom().getStart());
            list.add(wall.getBottom().getEnd());
        }

        return triangulate(list.toArray(new Vector2[0]));
    }

    public static float[] triangulate(Vector2[] path) {

        FloatArray array = new FloatArray();
        Vector2 prev = null;
        for (int i = 0; i < path.length; i++) {
            Vector2 item = path[i];
            // Only consecutive repeats are dropped. For example, if wall A's bottom ends at
            // (100,0) and wall B's bottom starts at (100,0), that point is added once.
            if (prev == null || !prev.equals(item)) {
                array.add(item.x);
                array.add(item.y);
                prev = item;
            }
        }
        // The flat triangle array is read six values at a time by area(float[]).
        float[] xy = Triangulator.triangulate(array.toArray(), false);

        array.clear();

        return xy;
    }

}
