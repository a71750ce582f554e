/*
 * Converts editor model items into assistant inputs and drives one shared bedroom layouter. A
 * room's wall children are walked to build a closed outline for an Area, and single items become
 * Furniture or, for a fixed set of model ids, FurnitureBed. layoutStart and layoutNext forward to
 * the layouter, whose layoutNext casts the token back to the evolution state created by
 * layoutStart.
 */
package com.obrera.library.assistant;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;

import java.util.ArrayList;
import java.util.List;

public class AssistantFactory {

    private final AssistantFurnitureLayoutBedroom layouter = new AssistantFurnitureLayoutBedroom();

    /**
     * Returns true only for the four listed model ids, and every other id gives plain Furniture.
     */
    private boolean isBed(ItemNs item) {
        switch (item.getModelId()) {
            case "78":
            case "s/1996":
            case "s/2001":
            case "s/3792":
                return true;
        }
        return false;
    }

    public LayoutToken layoutStart(ItemRoom room) {
        // The provider returns fixed entries: a 110 by 209 bed, a 200 by 44 wardrobe, and an empty
        // array for other classes. isAssignableFrom also matches a request for a supertype of
        // these classes.
        return this.layouter.layoutStart(create(room), furnitureClass -> {
            if (furnitureClass.isAssignableFrom(FurnitureBed.class)) {
                return new Furniture[]{new FurnitureBed("78", 110, 209)};
            }
            if (furnitureClass.isAssignableFrom(FurnitureWardrobe.class)) {
                return new Furniture[]{new FurnitureWardrobe("121", 200, 44)};
            }
            return new Furniture[0];
        });
    }

    public Layout[] layoutNext(LayoutToken token) {
        return this.layouter.layoutNext(token);
    }

    /**
     * Width and height are the first two entries of getBounds(false).
     */
    public Furniture create(ItemNs item) {
        int[] bounds = item.getBounds(false);

        if (isBed(item)) {
            return new FurnitureBed(item.getModelId(), bounds[0], bounds[1]);
        }
        return new Furniture(item.getModelId(), bounds[0], bounds[1]);
    }

    /**
     * Returns null for a null room, a room without wall children, or one yielding no coordinates.
     */
    public Area create(ItemRoom room) {
        if (room == null) {
            return null;
        }

        final ItemWall[] children = room.getChildren();
        if (children == null || children.length <= 0) {
            return null;
        }

        List<Float> coords = new ArrayList<>();

        final Vector2 point = new Vector2();
        Vector2 pointPrevious = null;
        // Each wall adds its two endpoints, and a point equal to the previously added one is
        // dropped. For example, walls (0,0)-(4,0) and (4,0)-(4,3) give 0,0,4,0,4,3.
        for (ItemWall wall : children) {
            wall.getPoint(point, true, true);
            if (pointPrevious == null || !pointPrevious.equals(point)) {
                // Allocated lazily so the first start point is always added.
                if (pointPrevious == null) {
                    pointPrevious = new Vector2();
                }
                coords.add(pointPrevious.set(point).x);
                coords.add(point.y);
            }
            wall.getPoint(point, true, false);
            if (!pointPrevious.equals(point)) {
                coords.add(pointPrevious.set(point).x);
                coords.add(point.y);
            }
        }

        if (coords.size() < 1) {
            return null;
        }
        // Repeats the first point when the last pair differs, because Area builds walls only
        // between consecutive points.
        if (coords.get(0).floatValue() != coords.get(coords.size() - 2).floatValue()
                || coords.get(1).floatValue() != coords.get(coords.size() - 1).floatValue()) {
            coords.add(coords.get(0));
            coords.add(coords.get(1));
        }

        final float[] polygon = new float[coords.size()];
        for (int i = 0; i < polygon.length; i++) {
            polygon[i] = coords.get(i);
        }

        return new Area(polygon);
    }
}
