/*
 * Turns a ground or room outline into flat floor and ceiling polygons and hands them to a
 * PolygonBuilder callback. The constructor captures the item's outline, materials and height in an
 * Info. build then triangulates the outline, and for rooms also a second outline taken from the
 * walls' bottom edges. It emits polygons according to the floor and ceiling flags. Each polygon
 * carries a height z, a face-flip flag and an exterior flag, and is skipped when its triangles or
 * its material are missing.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import com.badlogic.gdx.math.Vector2;
import com.obrera.common.walls.WallsInfo;
import com.obrera.common.walls.WallsInfoWall;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.widget.editor.helper.HelperGround;

import java.util.ArrayList;
import java.util.List;

public class BuilderGround {
    /**
     * Flags, materials, outline and height captured at construction and read by every build step.
     */
    protected final Info data;
    private final PolygonBuilder builder;

    public BuilderGround(ItemGround ground, boolean firstFloor, boolean isOnActiveFloor, boolean buildFloor, boolean buildCeiling, boolean roomCeilingVisible, PolygonBuilder builder) {
        this.data = new Info(ground, firstFloor, isOnActiveFloor, buildFloor, buildCeiling, roomCeilingVisible);
        this.builder = builder;
    }

    /**
     * Floor material first, then the ceiling material, which is null for plain grounds and for
     * rooms whose ceiling is hidden.
     */
    public ItemMaterial[] getMaterials() {
        return new ItemMaterial[] { data.material, data.materialCeiling };
    }

    public void build() {
        // A ground without wall outline data emits nothing.
        if (data.wallsInfo == null) return;

        float[] trianglesRoom = null;
        float[] trianglesGround = HelperGround.triangulate(data.wallsInfo.getPath());

        // If the outline triangulates to nothing, the build ends here, so room triangles are never
        // computed.
        if (trianglesGround == null || trianglesGround.length <= 0) return;

        if (data.forRoom) {
            // The room outline is rebuilt from each wall's bottom segment, two points per wall, so
            // four walls give eight points; null walls are skipped. point is only scratch: each
            // set call fills it, and its x and y are read into a new Vector2 before the next set.
            Vector2 point = new Vector2();
            List<Vector2> path = new ArrayList<>();

            for (WallsInfoWall wall : data.wallsInfo.get()) {
                if (wall == null) continue;
                path.add(new Vector2(point.set(wall.getBottom().getStart()).x, point.y));
                path.add(new Vector2(point.set(wall.getBottom().getEnd()).x, point.y));
            }

            trianglesRoom = HelperGround.triangulate(path.toArray(new Vector2[0]));
        }

        build(trianglesGround, trianglesRoom, data.material, data.materialCeiling);
    }

    protected void build(float[] trianglesGround, float[] trianglesRoom, ItemMaterial material, ItemMaterial materialCeiling) {
        if (data.buildFloor) buildFloor(trianglesGround, trianglesRoom, material);
        if (data.buildCeiling) buildCeiling(trianglesGround, trianglesRoom, materialCeiling);
    }

    private void buildFloor(float[] trianglesGround, float[] trianglesRoom, ItemMaterial material) {
        // Rooms above the first floor also get their wall-bound outline, with flipped faces, at
        // the offset height.
        if (data.forRoom && !data.firstFloor) {
            buildPolygon(trianglesRoom, material, data.floorCeilingOffset, true, false);
        }

        // The full outline is offered on every floor build; it is marked exterior only for a plain
        // ground that is not on the first floor.
        buildPolygon(trianglesGround, material, data.floorCeilingOffset, false, !data.forRoom && !data.firstFloor);
    }

    private void buildCeiling(float[] trianglesGround, float[] trianglesRoom, ItemMaterial material) {
        // Ceilings exist only for rooms with a ceiling material and a positive height.
        if (!(data.forRoom && material != null && data.height > 0)) return;

        // The ceiling sits at height minus the offset: for a height of 2.5 and an offset of .1, z
        // is 2.4.
        float z = data.height - data.floorCeilingOffset;

        // Inside
        if (!data.isOnActiveFloor) {
            // The inner ceiling face is skipped when the room is on the active floor.
            buildPolygon(trianglesRoom, material, z, false, false);
        }

        // Outside
        buildPolygon(trianglesGround, material, z, true, false);
    }

    private void buildPolygon(float[] triangles, ItemMaterial material, float z, boolean flipFaces, boolean modelExterior) {
        // A null material covers a hidden ceiling; null or empty triangles cover a room whose wall
        // path did not triangulate.
        if (triangles != null && triangles.length > 0 && material != null) {
            builder.buildPolygon(triangles, material, z, flipFaces, modelExterior);
        }
    }

    public interface PolygonBuilder {
        void buildPolygon(float[] triangles, ItemMaterial material, float z, boolean flipFaces, boolean modelExterior);
    }

    public static class Info {
        private final boolean firstFloor;
        private final boolean isOnActiveFloor;
        private final boolean buildFloor;
        private final boolean buildCeiling;
        private final float floorCeilingOffset;
        private final WallsInfo wallsInfo;
        private final boolean forRoom;
        protected final ItemMaterial materialCeiling;
        protected final ItemMaterial material;
        private final float height;

        public Info(ItemGround ground, boolean firstFloor, boolean isOnActiveFloor, boolean buildFloor, boolean buildCeiling, boolean floorAndRoofOffsetApply) {
            this.firstFloor = firstFloor;
            this.isOnActiveFloor = isOnActiveFloor;
            this.buildFloor = buildFloor;
            this.buildCeiling = buildCeiling;
            // The roomCeilingVisible constructor argument arrives here and only chooses between an
            // offset of .1 and no offset.
            this.floorCeilingOffset = floorAndRoofOffsetApply ? .1f : 0;

            wallsInfo = ground.getWallsInfo();

            if (ground instanceof ItemRoom) {
                ItemRoom room = (ItemRoom)ground;
                forRoom = true;
                // A hidden ceiling leaves materialCeiling null, which makes buildCeiling return at
                // once; otherwise the room's first material is used.
                materialCeiling = room.getCeilingHidden() ? null : room.getMaterials()[0];
                // A hidden floor still gets a placeholder material named floor, so floor polygons
                // are still emitted for the room.
                material = room.getFloorHidden() ? new ItemMaterial("floor", 0) : ground.getMaterialFloor();
                height = room.height;
            } else {
                material = ground.getMaterialFloor();
                forRoom = false;
                materialCeiling = null;
                height = 0;
            }
        }
    }
}
