/*
 * Builds a two-floor ItemProject, writes it to JSON with FromItemProject, and reads it back with
 * ToItemProject over a small Catalog. The tests check the round trip, the JSON the reader refuses,
 * items whose model the catalog lacks, and copying a floor. Catalog is a BuiltInDataManager
 * holding a map from model id to class name, and it gives one fixed two-slot Model2D to every
 * item. Tests edit the written JSON through firstFloorItem, whose indexes follow the order of
 * ground.setItems: room 0, lawn 1, window 2, door 3, sofa 4, lamp 5, cabinet 6.
 */
package com.obrera.library.model.converter.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.RoomTitle;
import com.obrera.library.model.Texture;
import com.obrera.library.model.converter.json.from.ToItemProject;
import com.obrera.library.model.converter.json.to.FromItemProject;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemDoor;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemLight;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemOpenClose;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.item.builder.ItemCloner;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.item.model2d.Model2D;
import com.obrera.library.model.item.model2d.Model2DPart;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The project JSON: a whole project written and read back, and what the reader refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectJsonTest {

    /**
     * Maps each model id used in createProject to its catalog class name; cabinet_1 maps to
     * OpenClose.
     */
    private final Catalog catalog = new Catalog()
            .add("window_1", "Window").add("door_1", "Door").add("sofa_1", "Ns")
            .add("lamp_1", "Light").add("cabinet_1", "OpenClose");

    @Test
    public void projectGoesToJsonAndBack() throws Exception {
        final JSONObject written = new FromItemProject().convert(createProject());
        // The reader gets a copy parsed from the written string, so it shares no objects with the
        // written JSON.
        final ItemProject read = new ToItemProject(catalog, null).convert(new JSONObject(written.toString()));

        // Writing the read project again gives the same string, so the round trip neither loses
        // nor changes anything.
        assertEquals(written.toString(), new FromItemProject().convert(read).toString());

        // What the JSON holds is what the items hold.
        assertEquals("top", read.externalData.getString("camera"));
        assertEquals(1, read.getActiveFloorNumber());
        assertEquals("Attic", read.getFloor(1).title);
        assertNull(read.getFloor(2));
        assertEquals(new PointF(6000, 4000), read.getEarth().getSize());

        final Item[] items = read.getFloor(0).getChildren();
        final List<Class<?>> classes = new ArrayList<>();
        for (Item item : items) classes.add(item.getClass());
        // Children come back in the order of ground.setItems, with each class rebuilt.
        assertEquals(List.of(ItemRoom.class, ItemGround.class, ItemWindow.class, ItemDoor.class, ItemNs.class,
                ItemLight.class, ItemOpenClose.class), classes);
        // An open-close item is written as "Ns" and made again from its catalog class.
        assertEquals("Ns", written.getJSONArray("items").getJSONObject(0).getJSONArray("items").getJSONObject(6).getString("className"));

        final ItemRoom room = (ItemRoom) items[0];
        assertEquals("Kitchen", room.getTitle());
        assertEquals(3, room.getType());
        assertEquals(250, room.height, 0);
        assertTrue(room.getCeilingHidden());
        // getTitlePosition fills the PointF it is given and returns it.
        assertEquals(new PointF(200, 150), room.getTitlePosition(new PointF()));
        assertEquals("parquet_2", room.getMaterialFloor().texture.name);
        final ItemWall[] walls = room.getChildren();
        assertEquals(4, walls.length);
        assertEquals(15, walls[0].thickness, 0);
        assertEquals(Integer.valueOf(0xFFFF0000), walls[0].getMaterialSide(true).color);
        // walls gives wall i the corners i and i+1, so wall 2 of the room starts at the third
        // corner, (400, 300).
        assertEquals(new Vector2(400, 300), walls[2].getPoints()[0].getPoint());
        // Points are linked back to the room that owns their wall.
        assertEquals(room, walls[2].getPoints()[0].getParentGround());

        final ItemWindow window = (ItemWindow) items[2];
        final ItemDoor door = (ItemDoor) items[3];
        // The window is attached to the first wall by uid, and keeps the z of 90 from
        // setPosition(200, 0, 90).
        assertEquals(walls[0].getUid(), window.getAttachedTo());
        assertEquals(90, window.getLayout(new ItemLayout()).getPositionZ(), 0);
        assertEquals(walls[1].getUid(), door.getAttachedTo());
        assertTrue(door.getClosed());
        // setFlip(true, false) in createProject comes back as a horizontal flip.
        assertTrue(door.getLayout(new ItemLayout()).isFlippedHorizontally());
        // The door's parent is the ground floor, as the loop over its children set it before
        // writing.
        assertEquals(read.getFloor(0), door.getParentItem());

        final ItemNs sofa = (ItemNs) items[4];
        assertEquals(room.getUid(), sofa.getAttachedTo());
        assertEquals("blue", sofa.getStored().getString("art"));
        // Slot 1 is the material that createProject put in place of the model's fabric slot.
        final ItemMaterial fabric = sofa.getMaterials()[1];
        assertEquals("velvet_4", fabric.texture.name);
        assertEquals(0xFF445566, fabric.texture.color);
        assertEquals(2f, fabric.texture.scale, 0);
        assertEquals(45f, fabric.texture.rotate, 0);
        assertEquals(Integer.valueOf(0xFF112233), fabric.colorTexture);
        // The slot the JSON does not change keeps the model's material.
        assertEquals(Integer.valueOf(0xFF808080), sofa.getMaterials()[0].color);

        // The attic holds only the box.
        final ItemPr box = (ItemPr) read.getFloor(1).getChildren()[0];
        assertEquals(50, box.textureMapping);
        assertEquals(0.5f, box.getLayout(new ItemLayout()).getScaleZ(), 0);
        // The second of the box's two materials is the one named "all".
        assertEquals("all", box.getMaterials()[1].name);
    }

    @Test
    public void jsonMissingARequiredFieldIsRefused() throws Exception {
        // Each case parses its own copy of the written string, so every edit starts from an intact
        // project.
        final String written = new FromItemProject().convert(createProject()).toString();
        final ToItemProject reader = new ToItemProject(catalog, null);

        // A wall point without x.
        final JSONObject noX = new JSONObject(written);
        // Room, then its walls, then the first wall's points: the first point loses its x.
        firstFloorItem(noX, 0).getJSONArray("items").getJSONObject(0).getJSONArray("items").getJSONObject(0).remove("x");
        assertThrows(JSONException.class, () -> reader.convert(noX));

        // A catalog item without its model id.
        final JSONObject noId = new JSONObject(written);
        // Item 4 is the sofa, a catalog item.
        firstFloorItem(noId, 4).remove("id");
        assertThrows(JSONException.class, () -> reader.convert(noId));

        // An item without a class, and one of a class no converter reads.
        final JSONObject noClass = new JSONObject(written);
        // Item 1 is the lawn.
        firstFloorItem(noClass, 1).remove("className");
        assertThrows(JSONException.class, () -> reader.convert(noClass));
        final JSONObject unknownClass = new JSONObject(written);
        // "Wall" is put in place of the lawn's class at floor level, where no converter reads it.
        firstFloorItem(unknownClass, 1).put("className", "Wall");
        assertThrows(JSONException.class, () -> reader.convert(unknownClass));

        // Something other than a project.
        assertThrows(JSONException.class, () -> reader.convert(new JSONObject(written).put("className", "Floor")));
    }

    @Test
    public void itemWhoseModelTheCatalogLacksIsLeftOut() throws Exception {
        final JSONObject written = new FromItemProject().convert(createProject());
        // The same catalog without lamp_1.
        final Catalog withoutLamp = new Catalog()
                .add("window_1", "Window").add("door_1", "Door").add("sofa_1", "Ns").add("cabinet_1", "OpenClose");

        final Item[] items = new ToItemProject(withoutLamp, null).convert(written).getFloor(0).getChildren();

        // Of the seven items, the lamp alone is missing, and nothing fails.
        assertEquals(6, items.length);
        for (Item item : items) assertTrue(!(item instanceof ItemLight));
    }

    /**
     * A floor copied as the floors popup duplicates it keeps its room's own walls thickness (the
     * one shown while the walls differ); stored walls that leave a gap are closed by a hidden wall.
     */
    @Test
    public void aCopiedFloorKeepsItsWallsThicknessAndAGapIsClosedByAHiddenWall() throws Exception {
        final JSONObject written = new FromItemProject().convert(createProject());
        // The room's stored wallsThickness is set to 25.
        firstFloorItem(written, 0).put("wallsThickness", 25);
        // The lawn without its wall from (500, 0) to (500, 500).
        firstFloorItem(written, 1).getJSONArray("items").remove(1);
        // The lawn had three walls: (0,0)-(500,0), (500,0)-(500,500) and (500,500)-(0,0); with the
        // middle one removed, reading leaves a gap between (500,0) and (500,500).
        final ItemProject read = new ToItemProject(catalog, null).convert(written);

        // The copy takes its new uids from read::getNextFreeUid.
        final ItemFloor copy = ItemCloner.clone(read.getFloor(0), null, read::getNextFreeUid);
        // The copied room keeps the stored thickness of 25.
        assertEquals(25, ((ItemRoom) copy.getChildren()[0]).getWallsThickness(), 0);

        final ItemWall[] lawn = ((ItemGround) read.getFloor(0).getChildren()[1]).getChildren();
        // The lawn has three walls again; only the middle one, which closes the gap, is hidden.
        assertEquals(List.of(false, true, false), List.of(lawn[0].hidden, lawn[1].hidden, lawn[2].hidden));
    }

    private static JSONObject firstFloorItem(JSONObject project, int index) throws JSONException {
        // Index into the items of the first floor in the written JSON.
        return project.getJSONArray("items").getJSONObject(0).getJSONArray("items").getJSONObject(index);
    }

    /**
     * Two floors: a room with a window and a door in its walls, a sofa with its own material, a
     * light and a cabinet, a lawn; above, a box. An earth around them.
     */
    private ItemProject createProject() throws JSONException {
        // The external data is written and read back unchanged, with camera "top".
        final ItemProject project = new ItemProject(new JSONObject().put("camera", "top"));

        final ItemFloor ground = new ItemFloor("p1");
        ground.title = "Ground floor";

        // Four corners give a rectangle of four walls, 400 by 300.
        final ItemRoom room = new ItemRoom("p2", walls(10, 0, 0, 400, 0, 400, 300, 0, 300), ground, null);
        room.height = 250;
        room.setTitle("Kitchen");
        room.setType(3, catalog);
        room.setTitlePosition(new PointF(200, 150));
        room.setCeilingHidden(true);
        room.setMaterialFloor(new ItemMaterial("floor", 0xFFFFFFFF, "parquet_2"));
        final ItemWall[] walls = room.getChildren();
        walls[0].thickness = 15;
        walls[0].setMaterial(new ItemMaterial("indoor", 0xFFFF0000));

        // Three corners give a triangle of three walls, which the gap test later breaks.
        final ItemGround lawn = new ItemGround("p3", walls(30, 0, 0, 500, 0, 500, 500), ground, null);
        lawn.setMaterialFloor(new ItemMaterial("floor", "grass_1"));
        // The lawn is placed 1000 to the side of the room.
        lawn.setLayout(new ItemLayout().setPosition(1000, 0));

        final ItemWindow window = new ItemWindow("p20", "window_1", model("window_1"));
        window.setAttachedTo(walls[0].getUid());
        window.setLayout(new ItemLayout().setPosition(200, 0, 90));

        final ItemDoor door = new ItemDoor("p21", "door_1", model("door_1"));
        door.setAttachedTo(walls[1].getUid());
        door.setClosed(true);
        door.setLayout(new ItemLayout().setPosition(400, 100, 0).setRotation(0, 90, 0).setFlip(true, false));

        final ItemNs sofa = new ItemNs("p22", "sofa_1", model("sofa_1"));
        sofa.setAttachedTo(room.getUid());
        sofa.setStored(new JSONObject().put("art", "blue"));
        // The sofa's second slot gets a texture nested in another texture with scale 2 and
        // rotation 45, and its own colour.
        sofa.getMaterials()[1] = new ItemMaterial("fabric", null, 0xFF112233,
                new Texture(new Texture("velvet_4", 0xFF445566), 2f, 45f), 1);
        sofa.setLayout(new ItemLayout().setPosition(100, 200).setRotation(0, 180, 0));

        final ItemLight lamp = new ItemLight("p23", "lamp_1", model("lamp_1"));
        lamp.setLayout(new ItemLayout().setPosition(200, 150, 240));
        final ItemOpenClose cabinet = new ItemOpenClose("p24", "cabinet_1", model("cabinet_1"));

        ground.setItems(List.of(room, lawn, window, door, sofa, lamp, cabinet));
        // Parents are set after setItems, and the reader must restore them.
        for (Item item : ground.getChildren()) item.setParentItem(ground);

        final ItemFloor attic = new ItemFloor("p40");
        attic.title = "Attic";
        final ItemPr box = new ItemPr("p41");
        box.textureMapping = 50;
        box.setMaterials(new ItemMaterial[]{new ItemMaterial("top", "wood_1"), new ItemMaterial("all", 0xFF0000FF, "wood_2")});
        box.setLayout(new ItemLayout().setPosition(50, 50, 0).setScale(2, 1, 0.5f));
        attic.setItems(List.of(box));
        box.setParentItem(attic);

        project.setFloor(ground, 0);
        project.setFloor(attic, 1);
        // The attic, floor 1, is the active floor, which the round trip checks.
        project.setActiveFloor(1);
        // An earth of 6000 by 4000 around the floors.
        final ItemEarth earth = new ItemEarth(6000, 4000);
        earth.setMaterial(new ItemMaterial("earth", 0xFF00AA00));
        project.setEarth(earth);
        return project;
    }

    /**
     * Walls round the given corners, the last closing back to the first; uids count up from first.
     */
    private static ItemWall[] walls(int first, float... corners) {
        // Corners come in x, y pairs; integer division drops a trailing lone value.
        final int count = corners.length / 2;
        final ItemWall[] walls = new ItemWall[count];
        int uid = first;
        for (int i = 0; i < count; i++) {
            // The last wall's next corner wraps back to index 0, closing the loop.
            final int next = (i + 1) % count;
            // Each wall takes three uids: its own and one for each of its two points; walls(30,
            // ...) makes wall p30 with points p31 and p32, then wall p33, and so on.
            walls[i] = new ItemWall("p" + uid++,
                    new ItemPoint("p" + uid++, corners[2 * i], corners[2 * i + 1]),
                    new ItemPoint("p" + uid++, corners[2 * next], corners[2 * next + 1]));
        }
        return walls;
    }

    private Model2D model(String id) {
        // The model is looked up through the catalog item, as the reader does.
        return catalog.getModel2D(catalog.getCatalogItem(id));
    }

    /**
     * The catalog as far as the reader asks it: models with a colour slot and a textured slot, and
     * room type titles.
     */
    static class Catalog extends BuiltInDataManager {

        /**
         * Catalog items by model id, filled by add.
         */
        private final Map<String, CatalogItem> items = new HashMap<>();

        Catalog() {
            // All six constructor arguments are null.
            super(null, null, null, null, null, null);
        }

        /**
         * Returns the catalog itself, so calls can be chained as in the fields above.
         */
        Catalog add(String id, String className) {
            items.put(id, new CatalogItem(id, true, 1, className, null));
            return this;
        }

        @Override
        public CatalogItem getCatalogItem(String id) {
            // An id that was never added gives null; the catalog without lamp_1 leaves the lamp
            // out this way.
            return items.get(id);
        }

        @Override
        public Model2D getModel2D(CatalogItem catalogItem) {
            // Every item gets the same model: slot 0 is a plain colour 0xFF808080, and slot 1 is a
            // fabric_1 texture that the sofa replaces.
            return new Model2D(new Model2DPart[0], 0, new ItemMaterial[]{
                    new ItemMaterial("color_body", 0xFF808080, -1, null, 0),
                    new ItemMaterial("fabric", 0, -1, new Texture("fabric_1"), 1)
            }, null, 0, false, new int[]{80, 40, 90}, null, null);
        }

        @Override
        public RoomTitle getRoomTitle(int type) {
            // Any room type has the title "Type " followed by its number.
            return new RoomTitle("Type " + type);
        }
    }
}
