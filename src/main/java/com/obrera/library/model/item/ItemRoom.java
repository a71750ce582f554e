/*
 * Models a room on a floor. Its walls are managed through ItemGround, and it also keeps a height,
 * a stored wall thickness, a user title or a title from its room type with a position, ceiling and
 * wall materials, and floor and ceiling visibility flags. Title and floor-visibility changes are
 * pushed into the first drawable, which createDrawables builds as one DrawableRoom once the room
 * has at least one wall. Materials live under the fixed names "ceil", "indoor" and "outdoor", and
 * getters return new ItemMaterial objects. The room can also find items attached to it or its
 * walls, and it can build reversed copies of its walls.
 */
package com.obrera.library.model.item;

import android.graphics.PointF;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.RoomTitle;
import com.obrera.library.model.item.builder.ItemCloner;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableGround;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableRoom;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class ItemRoom extends ItemGround {
    public static final float DEFAULT_HEIGHT = 270.0f;

    /**
     * Read by ItemWall.getHeight for walls whose parent is this room.
     */
    public float height = DEFAULT_HEIGHT;
    /**
     * Returned by getWallsThickness only when the room has no walls or its walls differ in
     * thickness.
     */
    private float wallsThickness = ItemWall.WALL_THICKNESS_DEFAULT;

    /**
     * Null means no user title, so getTitleForUser falls back to typeTitle.
     */
    private String title = null;
    private int type = DEFAULT_ROOM_TYPE;
    private String typeTitle = null;
    private PointF titlePosition = new PointF();

    /**
     * These names fix each slot: setMaterials keeps them when it takes in materials that carry
     * other names.
     */
    private ItemMaterial materialCeiling = new ItemMaterial("ceil");
    private ItemMaterial materialWallInside = new ItemMaterial("indoor");
    private ItemMaterial materialWallOutside = new ItemMaterial("outdoor");

    private boolean floorHidden = false, ceilingHidden = false;

    public static final int DEFAULT_ROOM_TYPE = 0;

    public ItemRoom(ItemRoom room, ItemFloor floor, ProviderUid settings) {
        super(room, settings);

        // titlePosition is set through the PointF rather than assigned, so the copy never shares
        // the source's point object; the parent is set last, after super has copied the walls.
        height = room.height;
        wallsThickness = room.wallsThickness;
        title = room.title;
        type = room.type;
        typeTitle = room.typeTitle;
        floorHidden = room.floorHidden;
        ceilingHidden = room.ceilingHidden;
        titlePosition.set(room.titlePosition);
        setMaterials(room.materialCeiling, room.materialWallInside, room.materialWallOutside);
        setParentItem(floor);
    }

    public ItemRoom(String uid, ItemWall[] walls, ItemFloor floor, ProviderUid settings) {
        super(uid, walls, floor, settings);

        resetWalls();
    }

    public void setTitle(String title) {
        // A blank title such as "  " is stored as null so the type title shows instead of
        // whitespace.
        if (title != null && title.trim().isEmpty()) title = null;
        this.title = title;
        resetTitle();
    }

    public String getTitle() {
        return title;
    }

    public void setType(int type, BuiltInDataManager builtInDataManager) {
        // The lookup runs before anything is assigned. When no RoomTitle exists for the type,
        // typeTitle becomes null and the shown title falls back to the user title or "".
        RoomTitle roomTitle = builtInDataManager.getRoomTitle(type);
        this.type = type;
        typeTitle = roomTitle == null ? null : roomTitle.title;
        resetTitle();
    }

    public int getType() {
        return type;
    }

    // when all walls share one thickness, that thickness wins over the stored value
    public float getWallsThickness() {
        if (walls != null && walls.length > 0) {
            boolean thicknessSame = true;
            for (ItemWall wall : walls) {
                // Example: thicknesses 10, 10, 10 return 10; thicknesses 10 and 12 break the loop
                // and return the stored wallsThickness.
                if (wall.thickness != walls[0].thickness) {
                    thicknessSame = false;
                    break;
                }
            }
            if (thicknessSame) {
                return walls[0].thickness;
            }
        }
        return getWallsThicknessRaw();
    }

    public float getWallsThicknessRaw() {
        return wallsThickness;
    }

    public void setWallsThickness(float thickness) {
        this.wallsThickness = thickness;
    }

    public void setTitlePosition(Vector2 vec) {
        // Only the x and y values are copied, and then the drawable gets the new position.
        titlePosition.set(vec.x, vec.y);
        resetTitle();
    }

    public void setTitlePosition(PointF pos) {
        titlePosition.set(pos);
        resetTitle();
    }

    public PointF getTitlePosition(PointF vec) {
        // Fills the caller's object, so callers can't change titlePosition through the returned
        // point.
        vec.set(titlePosition);
        return vec;
    }

    public void setMaterials(Map<String, ItemMaterial> materialsSet) {
        // The floor material goes to ItemGround. A missing key yields null, which is passed on
        // unchanged.
        setMaterialFloor(materialsSet.get("floor"));
        setMaterials(
            materialsSet.get("ceil"),
            materialsSet.get("indoor"),
            materialsSet.get("outdoor")
        );
    }

    @Override
    public Map<String, ItemMaterial> getMaterialMap() {
        Map<String, ItemMaterial> map = super.getMaterialMap();
        ItemMaterial[] materials = getMaterials();
        // Indices follow getMaterials order: 0 is ceiling, 1 is inside wall, 2 is outside wall.
        map.put("ceil", materials[0]);
        map.put("indoor", materials[1]);
        map.put("outdoor", materials[2]);
        return map;
    }

    public void setMaterials(ItemMaterial ceil, ItemMaterial indoor, ItemMaterial outdoor) {
        // Each incoming material is copied under this slot's own name. For example, a material
        // taken from map key "ceil" ends up named "ceil" whatever name it carried.
        materialCeiling = new ItemMaterial(ceil, materialCeiling.name);
        materialWallInside = new ItemMaterial(indoor, materialWallInside.name);
        materialWallOutside = new ItemMaterial(outdoor, materialWallOutside.name);
    }

    @Override
    public ItemMaterial[] getMaterials() {
        // getMaterialMap depends on this order.
        return new ItemMaterial[]{
            new ItemMaterial(materialCeiling),
            getMaterialWall(true),
            getMaterialWall(false)
        };
    }

    public ItemMaterial getMaterialWall(boolean inside) {
        return new ItemMaterial(inside ? materialWallInside : materialWallOutside);
    }

    public void resetTitle() {
        DrawablesEditor drawables = getDrawables();
        // Does nothing while getDrawables returns null; createDrawables applies the current title
        // when the drawable is built.
        if (drawables != null) {
            ((DrawableRoom) drawables.list[0]).setRoomTitle(getTitleForUser(), titlePosition);
        }
    }

    @Override
    protected DrawablesEditor createDrawables() {
        // Without walls there is no drawable, so resetTitle and setFloorHidden only store their
        // values.
        if (walls == null || walls.length < 1) return null;
        DrawableRoom drawable = new DrawableRoom(this);

        if (materialFloor != null) drawable.setMaterial(materialFloor);
        drawable.setFloorHidden(floorHidden);
        drawable.setRoomTitle(getTitleForUser(), titlePosition);

        return DrawablesEditor.create(new DrawableEditor[]{drawable});
    }

    /**
     * The user title comes first, then the type title, then "". For example, a null title with
     * typeTitle "Kitchen" gives "Kitchen".
     */
    private String getTitleForUser() {
        String title = this.title;
        if (title == null) title = typeTitle;
        if (title == null) title = "";
        return title;
    }

    public ItemNs[] getItemsMovedTogether() {
        List<ItemNs> results = new ArrayList<>();

        // Scans every sibling under the parent floor, so the room must already have a parent.
        for (Item item : getParentItem().getChildren()) {
            if (item instanceof ItemNs) {
                ItemNs itemNs = (ItemNs) item;
                String attachedTo = itemNs.getAttachedTo();

                if (attachedTo == null) continue;

                // A window counts when it is attached to one of this room's walls. Any other
                // ItemNs counts only when it is attached to the room's own uid.
                if (itemNs instanceof ItemWindow) {
                    for (ItemWall wall : getChildren()) if (attachedTo.equals(wall.getUid())) {
                        results.add(itemNs);
                        break;
                    }
                } else {
                    if (attachedTo.equals(getUid())) results.add(itemNs);
                }

            }
        }

        return results.toArray(new ItemNs[0]);
    }

    /**
     * The flag is stored first, so a drawable built later still picks it up in createDrawables.
     */
    public void setFloorHidden(boolean hidden) {
        floorHidden = hidden;
        DrawablesEditor drawables = getDrawables();
        if (drawables != null) {
            ((DrawableGround) drawables.list[0]).setFloorHidden(hidden);
        }
    }

    public boolean getFloorHidden() {
        return floorHidden;
    }

    public void setCeilingHidden(boolean hidden) {
        // Only stored; no drawable is updated here.
        ceilingHidden = hidden;
    }

    public boolean getCeilingHidden() {
        return ceilingHidden;
    }

    /**
     * Clones the walls, reverses their order and swaps each clone's endpoints, so the loop runs
     * the other way. For example, walls A(p→q), B(q→r) become B'(r→q), A'(q→p). Both endpoints are
     * read into the scratch vectors before either is written, and false keeps raw coordinates
     * rather than the user's measure units.
     */
    public ItemWall[] createInvertedWalls() {
        ItemWall[] output = ItemCloner.clone(ItemWall.class, getChildren(), null, null);
        ArrayUtils.reverse(output);
        Vector2 a = new Vector2(), b = new Vector2();
        for (ItemWall wall : output) {
            ItemPoint[] points = wall.getPoints();
            points[0].getPoint(a, false);
            points[1].getPoint(b, false);
            points[1].setPoint(a.x, a.y, false);
            points[0].setPoint(b.x, b.y, false);
        }
        return output;
    }
}
