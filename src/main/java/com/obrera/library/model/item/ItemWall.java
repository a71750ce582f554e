/*
 * Models a straight wall between two ItemPoint children, with a thickness, a hidden flag and
 * inside and outside materials. Its drawables come from the parent ground's wall info: a room
 * parent gets room-wall and measurement drawables, and any other ground gets a plain DrawableWall;
 * updateInfo later resets them with fresh info. Materials are exposed only under a room parent.
 * getMaterialSide falls back from the wall's own material to the room's wall material and then to
 * a default texture. Height comes from the parent room, and layout changes pass down to both
 * points.
 */
package com.obrera.library.model.item;

import com.badlogic.gdx.math.Vector2;
import com.obrera.common.walls.Wall;
import com.obrera.common.walls.WallsInfoWall;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableWall;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableWallRoom;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableWallRoomMeasurements;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

import java.util.HashMap;
import java.util.Map;

public class ItemWall extends Item implements Wall {
    public boolean hidden = false;

    /**
     * Index 0 is the start and index 1 is the end. The same array is returned as the children.
     */
    private ItemPoint[] points;
    /**
     * Reported as the width by getWidth.
     */
    public float thickness = WALL_THICKNESS_DEFAULT;

    public static final float WALL_THICKNESS_DEFAULT = 10f;

    private ItemMaterial materialInside = new ItemMaterial("indoor");
    private ItemMaterial materialOutside = new ItemMaterial("outdoor");

    public static final String DEFAULT_TEXTURE_WALL_OUTSIDE = "bricks_1";
    public static final String DEFAULT_TEXTURE_WALL = "wallp_1_1";

    public ItemWall(ItemWall wall, ProviderUid provider) {
        super(wall, provider);
        // Points are rebuilt through the provider, so the copy doesn't share point objects with
        // the source. Their parent link is set later, in setParentItem.
        materialInside = ItemMaterial.clone(wall.materialInside);
        materialOutside = ItemMaterial.clone(wall.materialOutside);
        hidden = wall.hidden;
        thickness = wall.thickness;
        points = new ItemPoint[]{new ItemPoint(wall.points[0], provider), new ItemPoint(wall.points[1], provider)};
    }

    public ItemWall(String uid, ItemPoint a, ItemPoint b) {
        super(uid);
        points = new ItemPoint[]{a, b};
    }

    public ItemPoint[] getPoints() {
        return points;
    }

    @Override
    public Vector2 getPoint(Vector2 vector, boolean useUnitsOfCurrentUserMeasure, boolean start) {
        return points[start ? 0 : 1].getPoint(vector, useUnitsOfCurrentUserMeasure);
    }

    public Vector2 getVector(Vector2 vector) {
        // x and y must be read before the second getPoint overwrites the vector. The result is end
        // minus start in user units; for example, start (1,2) and end (4,6) give (3,4).
        float x = getPoint(vector, true, true).x;
        float y = vector.y;
        return getPoint(vector, true, false).sub(x, y);
    }

    @Override
    public void setParentItem(Item item) {
        super.setParentItem(item);
        // Links both points to this wall so that point lookups reach it.
        if (points[0] != null && points[1] != null) {
            points[0].setParentItem(this);
            points[1].setParentItem(this);
        }
    }

    @Override
    protected DrawablesEditor createDrawables() {
        ItemGround ground = getParentGround();
        // Without a ground parent, nothing is drawn.
        if (ground == null) return null;
        WallsInfoWall item = ground.getWallInfo(this);
        if (ground instanceof ItemRoom) {
            return DrawablesEditor.create(new DrawableEditor[]{
                    new DrawableWallRoom(item),
                    new DrawableWallRoomMeasurements(item)
            });
        } else {
            return DrawablesEditor.create(new DrawableEditor[]{
                    new DrawableWall(item)
            });
        }
    }

    public ItemGround getParentGround() {
        Item parent = getParentItem();
        return parent instanceof ItemGround ? (ItemGround) parent : null;
    }

    void updateInfo(WallsInfoWall item) {
        DrawablesEditor drawables = getDrawables();
        if (drawables != null) {
            for (DrawableEditor drawableInstance : drawables.list) {
                // Every drawable from createDrawables is treated as a DrawableWall and reset with
                // the new info.
                DrawableWall drawable = (DrawableWall) drawableInstance;
                drawable.reset(item);
            }
        }
    }

    public Map<String, ItemMaterial> getMaterialMap() {
        ItemMaterial[] materials = getMaterials();
        Map<String, ItemMaterial> map = new HashMap<>();
        // Stays empty when the parent isn't a room, because getMaterials then returns null.
        if (materials != null) {
            map.put("indoor", materials[0]);
            map.put("outdoor", materials[1]);
        }
        return map;
    }

    public void setMaterials(ItemMaterial[] materials) {
        if (materials != null) {
            // Index 0 is inside and index 1 is outside, matching getMaterials.
            setMaterial(materials[0], true);
            setMaterial(materials[1], false);
        }
    }

    public void setMaterials(Map<String, ItemMaterial> materialsSet) {
        // An absent key resolves to null, which gives the default material for that side.
        setMaterial(materialsSet.containsKey("indoor") ? materialsSet.get("indoor") : null, true);
        setMaterial(materialsSet.containsKey("outdoor") ? materialsSet.get("outdoor") : null, false);
    }

    private void setMaterial(ItemMaterial material, boolean indoor) {
        // null gets the default texture. Otherwise the copy is renamed to the side's name so
        // setMaterial routes it to that side.
        if (material == null) material = createMaterialDefault(indoor);
        else material = new ItemMaterial(material, getMaterialName(indoor));
        setMaterial(material);
    }

    public ItemMaterial createMaterialDefault(boolean indoor) {
        return new ItemMaterial(getMaterialName(indoor), indoor ? DEFAULT_TEXTURE_WALL : DEFAULT_TEXTURE_WALL_OUTSIDE);
    }

    public void setMaterial(ItemMaterial material) {
        // Routes by name; any name other than "indoor" or "outdoor" is ignored.
        if ("indoor".equals(material.name)) {
            materialInside = new ItemMaterial(material, materialInside.name);
        } else if ("outdoor".equals(material.name)) {
            materialOutside = new ItemMaterial(material, materialOutside.name);
        }
    }

    @Override
    public ItemMaterial[] getMaterials() {
        if (getParentItem() instanceof ItemRoom) {
            return new ItemMaterial[]{new ItemMaterial(materialInside), new ItemMaterial(materialOutside)};
        }
        return null;
    }

    public ItemMaterial getMaterialSide(boolean indoor) {
        ItemMaterial material = indoor ? materialInside : materialOutside;

        // Falls back in order: the wall's own material, then the room's wall material, then a
        // default texture. The cast needs the parent to be an ItemGround or null.
        if (material == null || material.getIsEmpty()) {
            ItemGround ground = (ItemGround) getParentItem();
            if (ground instanceof ItemRoom) {
                material = ((ItemRoom) ground).getMaterialWall(indoor);
            }
            if (material == null || material.getIsEmpty()) {
                material = createMaterialDefault(indoor);
            }
        }

        return material;
    }

    @Override
    protected void onLayoutChanged(ItemLayout layout) {
        super.onLayoutChanged(layout);
        // Each point gets the same layout as the wall.
        if (points != null) for (ItemPoint point : points) point.setLayout(layout);
    }

    @Override
    public Item[] getChildren() {
        return points;
    }

    @Override
    public boolean isZero() {
        // A wall whose two points coincide counts as zero.
        return points[0].getPoint().equals(points[1].getPoint());
    }

    @Override
    public float getWidth() {
        return thickness;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public Vector2 getOrigin(Vector2 vector) {
        // The origin is the parent's layout position, so a wall with no parent can't answer.
        return getParentItem().getLayoutPosition(vector);
    }

    @Override
    public float getHeight() {
        ItemGround ground = getParentGround();
        // Walls outside a room have height 0.
        return ground instanceof ItemRoom ? ((ItemRoom) ground).height : 0;
    }

    public float getLength() {
        return points[0].getPoint().dst(points[1].getPoint());
    }

    private String getMaterialName(boolean indoor) {
        return indoor ? "indoor" : "outdoor";
    }

    @Override
    public int getMinimumWidth() {
        return 5;
    }
}
