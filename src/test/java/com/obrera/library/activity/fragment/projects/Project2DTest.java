/*
 * Exercises the 2D editor through EditorScreen under Robolectric, with shadows that record what
 * the editor's canvas draws and which texts it writes along paths. Each test builds a project from
 * the catalog, leaves to the projects list and reopens it, then checks the reopened plan's items,
 * what the next frame draws, or where the view is centred. The try-with-resources block closes the
 * screen after each test.
 */
package com.obrera.library.activity.fragment.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.widget.EditText;

import com.activeandroid.query.Select;
import com.badlogic.gdx.math.Vector2;
import com.obrera.library.R;
import com.obrera.library.model.Project;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.widget.editor.EditorScreen;
import com.obrera.library.widget.editor.ShadowCanvasTextOnPath;
import com.obrera.library.widget.editor.ShadowTextureViewCanvas;
import com.obrera.library.widget.editor.helper.HelperProjectPersistence;
import com.obrera.library.widget.editor.popup.properties.PropertiesPopupView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The 2D editor screen opened from the projects list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTextureViewCanvas.class, ShadowCanvasTextOnPath.class})
public class Project2DTest {

    @Test
    public void aProjectOpenedFromTheListShowsItsRoomAndWalls() throws Exception {
        try (EditorScreen screen = EditorScreen.start()) {
            screen.createProject().openCatalog();
            screen.clickCatalogItem("Rooms", null, "Rectangular room");
            screen.backToProjects();
            screen.openProject(0);

            // The rectangular room holds its four walls as children.
            assertEquals(4, ((ItemRoom) screen.items().get(0)).getChildren().length);
            final ShadowCanvasTextOnPath frame = screen.nextFrame();
            // The room's floor and its four walls, 10 thick, drawn around the room's middle.
            assertTrue(EditorScreen.drawn(frame, -255, -205, 255, 205));
            assertTrue(EditorScreen.drawn(frame, -255, -205, 255, -195));
            assertTrue(EditorScreen.drawn(frame, 245, -205, 255, 205));
            assertTrue(EditorScreen.drawn(frame, -255, 195, 255, 205));
            assertTrue(EditorScreen.drawn(frame, -255, -205, -245, 205));
            // Its title with its area, and the inner lengths of its walls.
            assertEquals("Living room (19.11 m²)", frame.getDrawnTextEvent(0).text);
            assertEquals(List.of("4.9 m", "3.9 m", "4.9 m", "3.9 m"), frame.textsOnPath);
        }
    }

    /**
     * A plan drawn away from the middle of the earth (the view moved before a room is added)
     * opens with the view centred on it.
     */
    @Test
    public void aReopenedPlanIsInTheMiddleOfTheView() throws Exception {
        try (EditorScreen screen = EditorScreen.start()) {
            screen.createProject();
            // The drag starts at the view point that onView gives for 4000, 4000 and moves by
            // -100, -50 and then by -200, -100, shifting the view so the room the catalog adds
            // next lands away from that point.
            final PointF start = screen.onView(4000, 4000);
            screen.touch(start, new PointF(start.x - 100, start.y - 50), new PointF(start.x - 200, start.y - 100));
            screen.openCatalog();
            screen.clickCatalogItem("Rooms", null, "Rectangular room");
            final Vector2 room = screen.items().get(0).getLayout(new ItemLayout()).getPosition(new Vector2());
            // The room's position is printed on failure; a room within 100 of 4000, 4000 would let
            // the centring check below pass without showing anything.
            assertTrue(String.valueOf(room), room.dst(4000, 4000) > 100);
            screen.backToProjects();

            screen.openProject(0);
            // Maps the editor's centre pixel back to plan coordinates; a result within 1 unit of
            // the room's position means the reopened view is centred on it.
            final PointF middle = screen.editor.project(new PointF(screen.editor.getWidth() / 2f, screen.editor.getHeight() / 2f));
            assertEquals(room.x, middle.x, 1);
            assertEquals(room.y, middle.y, 1);
        }
    }

    /**
     * Leaving the editor saves the project; it is read back from storage, not from the editor's
     * memory, when opened again.
     */
    @Test
    public void theProjectIsSavedAndReopensWithItsChanges() throws Exception {
        try (EditorScreen screen = EditorScreen.start()) {
            screen.createProject().openCatalog();
            screen.clickCatalogItem("Rooms", null, "Rectangular room");
            screen.clickCatalogItem("Furniture", null, "Armchair");
            screen.back();
            screen.clickMenu(R.id.action_item_flip_horizontal);
            // A touch at plan 4150, 4100 lands on the room rather than the armchair, so the paint
            // properties that follow edit the room, as the title assertion confirms.
            screen.touch(screen.onView(4150, 4100));
            screen.clickMenu(R.id.action_item_paint);
            EditorScreen.find(screen.find(PropertiesPopupView.class).get(0), EditText.class).get(0).setText("Kitchen");
            // Gives the text change time to reach the room before the editor is left.
            screen.idle(300);
            screen.backToProjects();

            // Clearing before reopening means nothing held in memory can satisfy the assertions.
            HelperProjectPersistence.clear();
            screen.openProject(0);
            final ItemRoom room = (ItemRoom) screen.items().get(0);
            final Item chair = screen.items().get(1);
            assertEquals("Kitchen", room.getTitle());
            assertEquals(4, room.getChildren().length);
            assertEquals("armchair_1", ((ItemNs) chair).getModelId());
            assertTrue(chair.getLayout(new ItemLayout()).isFlippedHorizontally());
        }
    }

    /**
     * A stored room whose floor material has neither colour nor texture, as data from elsewhere may
     * have, opens and its floor is drawn.
     */
    @Test
    public void aStoredFloorMaterialWithoutColourOpensAndIsDrawn() throws Exception {
        try (EditorScreen screen = EditorScreen.start()) {
            screen.createProject().openCatalog();
            screen.clickCatalogItem("Rooms", null, "Rectangular room");
            screen.backToProjects();
            // Only one project exists, so executeSingle returns the one just saved; its data is
            // the stored JSON that opening reads.
            final Project project = new Select().from(Project.class).executeSingle();
            final JSONObject data = new JSONObject(new String(project.data, StandardCharsets.UTF_8));
            // Replaces the materials of the first nested item of the first stored item with one
            // entry that has only the name floor.
            data.getJSONArray("items").getJSONObject(0).getJSONArray("items").getJSONObject(0)
                    .put("materials", new JSONArray().put(new JSONObject().put("name", "floor")));
            project.data = data.toString().getBytes(StandardCharsets.UTF_8);
            project.save();

            // Cleared so the reopen reads the edited JSON and not an earlier copy.
            HelperProjectPersistence.clear();
            screen.openProject(0);
            // A null colorDraw shows the material was loaded without a colour, and the frame still
            // draws the floor's full outline, 510 by 410.
            assertNull(((ItemRoom) screen.items().get(0)).getMaterialFloor().colorDraw);
            assertTrue(EditorScreen.drawn(screen.nextFrame(), -255, -205, 255, 205));
        }
    }
}
