/*
 * Models a floor area bounded by a loop of walls, owning those walls as children plus a single
 * floor material. Construction either deep-copies another ground or takes a wall sequence and
 * inserts hidden walls wherever one wall's end misses the next wall's start; setWalls instead
 * snaps wall endpoints into a closed loop. Wall geometry is summarised lazily in a cached
 * WallsInfo, which resetWalls discards, rebuilds and pushes back into each wall before resetting
 * the drawable. splitWall returns a new wall list with one wall halved, without assigning it to
 * this ground.
 */
package com.obrera.library.model.item;

import android.util.Pair;

import com.badlogic.gdx.math.Vector2;
import com.obrera.common.walls.WallsBuilder;
import com.obrera.common.walls.WallsInfo;
import com.obrera.common.walls.WallsInfoWall;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableGround;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ItemGround extends Item {

    /**
     * Child walls in loop order, each one's start expected to meet the previous one's end.
     */
    protected ItemWall[] walls = null;
    /**
     * Filled on the first getWallsInfo call; only resetWalls clears it, so edits to walls made any
     * other way stay invisible to it until resetWalls runs.
     */
    private WallsInfo wallsInfo = null;

    @SuppressWarnings("WeakerAccess")
    protected ItemMaterial materialFloor = new ItemMaterial("floor");

    /**
     * Deep copy: each wall is copied with the given uid provider and re-parented to the new
     * ground, while the parent item is shared with the source. The floor material takes the name
     * already in materialFloor, which the field initializer has set to "floor" by this point.
     */
    public ItemGround(ItemGround ground, ProviderUid uid) {
        super(ground, uid);
        materialFloor = new ItemMaterial(ground.materialFloor, materialFloor.name);
        if (ground.walls != null) {
            walls = new ItemWall[ground.walls.length];
            for (int i = 0; i < walls.length; i++) {
                walls[i] = new ItemWall(ground.walls[i], uid);
                walls[i].setParentItem(this);
            }
        }
        setParentItem(ground.getParentItem());
    }

    /**
     * Gaps between consecutive walls are closed with hidden walls, and the floor item becomes the
     * parent.
     */
    public ItemGround(String name, ItemWall[] walls, ItemFloor floor, ProviderUid uid) {
        super(name);
        this.walls = createWallsAddHidden(walls, uid);
        setParentItem(floor);
    }

    @Override
    protected DrawablesEditor createDrawables() {
        // The ground drawable is the only entry, at index 0, which setMaterialFloor, resetWalls
        // and setWalls cast back to DrawableGround.
        DrawableGround ground = new DrawableGround(this);
        ground.setMaterial(materialFloor);
        return DrawablesEditor.create(new DrawableEditor[]{ground});
    }

    @Override
    public ItemWall[] getChildren() {
        return walls;
    }

    public void setMaterialFloor(ItemMaterial material) {

        // The stored copy keeps the current name, so isOnlyColor and the draw color are recomputed
        // for that name and can differ from the argument's; the drawable, however, receives the
        // argument itself.
        materialFloor = new ItemMaterial(material, materialFloor.name);

        final DrawablesEditor drawables = getDrawables();
        if (drawables != null && material != null) {
            ((DrawableGround) drawables.list[0]).setMaterial(material);
        }
    }

    public ItemMaterial getMaterialFloor() {
        // Returns a fresh instance rather than the stored one.
        return new ItemMaterial(materialFloor);
    }

    public Map<String, ItemMaterial> getMaterialMap() {
        final Map<String, ItemMaterial> map = new HashMap<>();
        map.put("floor", new ItemMaterial(materialFloor));
        return map;
    }

    @Override
    protected void onLayoutChanged(ItemLayout layout) {
        super.onLayoutChanged(layout);
        // Keeps every wall on the same layout as the ground once the base class has handled the
        // change.
        if (walls != null) for (ItemWall wall : walls) {
            wall.setLayout(layout);
        }
    }

    public void resetWalls() {
        // Clearing the cache first forces getWallsInfo to rebuild from the current walls.
        wallsInfo = null;
        final WallsInfo info = getWallsInfo();
        if (info != null) {
            // Each entry carries its wall, which is cast back to ItemWall and handed its fresh
            // info.
            for (final WallsInfoWall wallInfo : info.get()) {
                ((ItemWall) wallInfo.getWall()).updateInfo(wallInfo);
            }
        }
        final DrawablesEditor drawables = getDrawables();
        if (drawables != null) ((DrawableGround) drawables.list[0]).reset();
    }

    public WallsInfo getWallsInfo() {
        if (wallsInfo == null) {
            // Built from the walls array as it stands now; later edits need resetWalls to take
            // effect here.
            wallsInfo = WallsBuilder.INSTANCE.build(walls);
        }
        return wallsInfo;
    }

    public WallsInfoWall getWallInfo(ItemWall wall) {
        return getWallsInfo().get(wall);
    }

    private ItemWall[] createWallsAddHidden(ItemWall[] walls, ProviderUid uid) {
        final Vector2 point1 = new Vector2();
        final Vector2 point2 = new Vector2();
        final List<ItemWall> list = new LinkedList<>();
        for (int i = 0; i < walls.length; i++) {
            // Previous wall, wrapping so the first wall is compared with the last; a single wall
            // is compared with itself.
            final int index = (i == 0 ? walls.length - 1 : i - 1);
            ItemWall wall2 = walls[i];
            wall2.getPoint(point1, false, true);
            wall2.setParentItem(this);
            walls[index].getPoint(point2, false, false);
            // point1 is this wall's start and point2 the previous wall's end; when they are not
            // exactly equal, a hidden copy of this wall spanning point2 to point1 goes before it.
            // Example: A (0,0)-(1,0) then B (2,0)-(2,1) gives [hidden (2,1)-(0,0), A, hidden
            // (1,0)-(2,0), B].
            if (point1.equals(point2)) {
                list.add(wall2);
            } else {
                final ItemWall wall1 = new ItemWall(wall2, uid);
                wall1.hidden = true;
                final ItemPoint[] points = wall1.getPoints();
                points[0].setPoint(point2.x, point2.y, false);
                points[1].setPoint(point1.x, point1.y, false);
                wall1.setParentItem(this);
                list.add(wall1);
                list.add(wall2);
            }
        }
        return list.toArray(new ItemWall[0]);
    }

    private ItemWall[] createWalls(ItemWall[] walls) {

        final Vector2 point = new Vector2();

        // Copies only the array; the wall objects are shared with the caller and their points are
        // changed below.
        walls = Arrays.copyOf(walls, walls.length);

        for (int i = 0; i < walls.length; i++) {
            final ItemWall wall = walls[i];
            wall.setParentItem(this);
            // Each wall after the first is made to start where the previous one ends, and the last
            // wall to end where the first starts, closing the loop. Example: if wall 0 ends at
            // (1,0), wall 1 now starts at (1,0). A single wall keeps its points.
            if (i > 0) {
                walls[i - 1].getPoint(point, false, false);
                wall.getPoints()[0].setPoint(point.x, point.y);
                if (i == walls.length - 1) {
                    walls[0].getPoint(point, false, true);
                    wall.getPoints()[1].setPoint(point.x, point.y);
                }
            }
        }

        return walls;
    }

    @Override
    public ItemMaterial[] getMaterials() {
        return new ItemMaterial[]{materialFloor};
    }

    public void resetDrawables() {
        resetDrawable();
        // Requires walls to be non-null.
        for (ItemWall wall : walls) wall.resetDrawable();
    }

    /**
     * The second element of the pair holds the two halves, or null when no wall equals wallSplit.
     */
    public Pair<ItemWall[], ItemWall[]> splitWall(ItemWall wallSplit, ProviderUid uid) {
        final List<ItemWall> list = new ArrayList<>();
        ItemWall[] splitArray = null;
        for (ItemWall wall : walls) {
            if (wallSplit.equals(wall)) {

                // Create extra wall if only one on ground
                if (walls.length == 1) {
                    final Vector2 point = new Vector2();
                    ItemWall wallExtra = new ItemWall(wall, uid);
                    ItemPoint[] points = wallExtra.getPoints();
                    // Arguments evaluate left to right, so each y is read from the point just
                    // filled: the extra wall runs from the split wall's end back to its start,
                    // closing a loop with the two halves.
                    points[0].setPoint(wall.getPoint(point, false, false).x, point.y);
                    points[1].setPoint(wall.getPoint(point, false, true).x, point.y);
                    list.add(wallExtra);
                }

                splitArray = splitWallOnMiddle(wall, uid);
                Collections.addAll(list, splitArray);
            } else {
                list.add(wall);
            }
        }
        return new Pair<>(list.toArray(new ItemWall[0]), splitArray);
    }

    public void setWalls(ItemWall[] walls) {
        // Passing the current array skips re-chaining endpoints but still rebuilds the wall info
        // and resets the drawable.
        if (this.walls != walls)
            this.walls = createWalls(walls);
        resetWalls();
        final DrawablesEditor drawables = getDrawables();
        if (drawables != null) ((DrawableGround) drawables.list[0]).reset();
    }

    private ItemWall[] splitWallOnMiddle(ItemWall wallSplit, ProviderUid uid) {
        final ItemPoint[] points = wallSplit.getPoints();
        final Vector2 point1 = points[0].getPoint(new Vector2(), false);
        final Vector2 point2 = points[1].getPoint(new Vector2(), false);

        // Midpoint is start plus half the length along the unit direction: for (0,0)-(4,0),
        // difference (4,0), length 4, unit (1,0) scaled to (2,0), plus start gives (2,0). A
        // zero-length wall yields its start, as libGDX nor leaves a zero vector unchanged.
        final Vector2 pointBetween = new Vector2(point2).sub(point1);
        final float length = pointBetween.len();
        pointBetween.nor().scl(length / 2).add(point1);

        // The halves reuse the original end point objects, and each gets its own new point at the
        // midpoint; both walls and new points get fresh uids.
        final ItemWall[] wallsBetween = new ItemWall[]{
                new ItemWall(uid.createUid(), points[0], new ItemPoint(uid.createUid(), pointBetween)),
                new ItemWall(uid.createUid(), new ItemPoint(uid.createUid(), pointBetween), points[1])
        };

        final ItemLayout layout = getLayout(new ItemLayout());
        final ItemMaterial[] materials = wallSplit.getMaterials();

        // Halves inherit visibility, thickness and materials from the split wall and take this
        // ground as parent and its current layout.
        for (ItemWall wall : wallsBetween) {
            wall.hidden = wallSplit.hidden;
            wall.thickness = wallSplit.thickness;
            wall.setMaterials(materials);
            wall.setParentItem(this);
            wall.setLayout(layout);
        }

        return wallsBetween;
    }
}
