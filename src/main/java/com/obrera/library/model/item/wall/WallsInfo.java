/*
 * Holds per-wall geometry for a run of walls in order, treating the array as a ring so that each
 * wall has a neighbour on both sides. It also joins the walls' bottom lines into one outline path.
 */
package com.obrera.library.model.item.wall;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.List;

public class WallsInfo {

    private final WallsInfoWall[] list;
    private Float height = null;

    WallsInfo(WallsInfoWall[] list) {
        this.list = list;
    }

    public float getHeight() {
        // The height is read once from the first wall and cached; an empty list caches 0.
        if (height == null) {
            height = list.length > 0 ? list[0].wall.getHeight() : 0;
        }
        return height;
    }

    public Vector2 getOrigin() {
        return list.length > 0 ? list[0].wall.getOrigin(new Vector2()) : null;
    }

    public WallsInfoWall[] get() {
        return list;
    }

    public WallsInfoWall get(Wall search) {
        for (WallsInfoWall item : list) {
            if (item.wall == search) return item;
        }
        return null;
    }

    public WallsInfoWall getPrevious(WallsInfoWall item) {
        return getWithDelta(item, -1);
    }

    public WallsInfoWall getNext(WallsInfoWall item) {
        return getWithDelta(item, 1);
    }

    /**
     * Finds the item by identity, then steps by delta, wrapping past either end, so delta -1 on
     * index 0 gives the last item. Returns null for a null or unknown item, or when the list has
     * fewer than two walls.
     */
    public WallsInfoWall getWithDelta(WallsInfoWall item, int delta) {
        if (list.length <= 1 || item == null) return null;
        Integer i = null;
        for (int j = 0; j < list.length; j++) {
            if (list[j] == item) {
                i = j;
                break;
            }
        }
        if (i == null) return null;
        i += delta;
        if (i < 0) {
            i = list.length - 1;
        } else if (i >= list.length) {
            i = 0;
        }
        return list[i];
    }

    public Vector2[] getPath() {
        final List<Vector2> path = new ArrayList<>();
        // Fewer than three walls yields an empty path. With three or more, getPrevious cannot
        // return null here.
        if (list.length > 2) {
            for (WallsInfoWall item : list) {
                WallsInfoWall previous = getPrevious(item);

                // When the previous wall has several end caps and its bottom does not meet this
                // wall's bottom, the gap is bridged through both cap points.
                if (previous.end.length > 1 && !previous.bottom.end.equals(item.bottom.start)) {
                    addPoint(path, previous.end[0].start);
                    addPoint(path, item.start[0].start);
                }
                addPoint(path, item.bottom.start);
                addPoint(path, item.bottom.end);
            }
        }
        return path.toArray(new Vector2[0]);
    }

    private void addPoint(List<Vector2> path, Vector2 point) {
        // Skips a point equal to the last one added, so shared corners appear once.
        if (path.isEmpty() || !path.get(path.size() - 1).equals(point)) {
            path.add(point);
        }
    }
}
