/*
 * Drives the properties popup that the paint action opens for the selected item. Each test starts
 * a project, places a catalog item, opens the popup and changes one value through its views. The
 * views used are the title EditText, the type Spinner, a PropertiesInputView and the MaterialView
 * rows. Results are checked on the model, on the text or fill colours drawn in the next frame, and
 * with undo/redo. A texture is picked in three taps: a material row lists its groups, a group row
 * lists its textures, and a texture row applies it.
 */
package com.obrera.library.widget.editor.popup.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.obrera.library.R;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.widget.PropertiesInputView;
import com.obrera.library.widget.editor.EditorScreen;
import com.obrera.library.widget.editor.ShadowCanvasTextOnPath;
import com.obrera.library.widget.editor.ShadowTextureViewCanvas;
import com.obrera.library.widget.editor.helper.HelperProjectPersistence;
import com.obrera.library.widget.editor.popup.properties.view.MaterialView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The properties popup of the selected item, opened from the toolbar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTextureViewCanvas.class, ShadowCanvasTextOnPath.class})
public class PropertiesPopupViewTest {

    /**
     * Typing a title renames the room as shown in the plan, the typing being one step of the
     * history; a material of an armchair takes another texture of its group.
     */
    @Test
    public void aRoomIsRenamedAndAnItemTakesAnotherMaterial() throws Exception {
        // The screen is closed by try-with-resources even if an assertion fails.
        try (EditorScreen screen = EditorScreen.start()) {
            screen.createProject().openCatalog();
            screen.clickCatalogItem("Rooms", null, "Rectangular room");
            // The room is the only item so far, hence index 0.
            final ItemRoom room = (ItemRoom) screen.items().get(0);
            screen.clickMenu(R.id.action_item_paint);

            // The title field is the first EditText inside the popup.
            final EditText title = EditorScreen.find(screen.find(PropertiesPopupView.class).get(0), EditText.class).get(0);
            title.setText("Kit");
            // setText and append are two edits, yet the undo step expected below goes straight
            // from null to "Kitchen", so both edits have to merge into one history step.
            title.append("chen");
            screen.idle(300);
            assertEquals("Kitchen", room.getTitle());
            // The room's label is the first text drawn in the frame: its title followed by its
            // area.
            assertEquals("Kitchen (19.11 m²)", screen.nextFrame().getDrawnTextEvent(0).text);
            screen.assertUndoRedo(room::getTitle, null, "Kitchen");
            // The popup is closed before the catalog is opened again.
            screen.back();

            screen.openCatalog();
            screen.clickCatalogItem("Furniture", null, "Armchair");
            // The armchair was placed after the room, so it is item 1.
            final ItemNs chair = (ItemNs) screen.items().get(1);
            screen.clickMenu(R.id.action_item_paint);
            final PropertiesPopupView<?> popup = screen.find(PropertiesPopupView.class).get(0);
            assertEquals("fabric_2", chair.getMaterials()[0].texture.name);
            // A frame is expected to have a path filled with this colour while the chair has
            // fabric_2; after the switch the second colour is checked instead.
            assertTrue(painted(screen.nextFrame(), 0xFF4A6FA5));

            // Tapping the chair's first material lists the groups; the test waits until a row
            // titled "Fabric" shows.
            EditorScreen.find(popup, MaterialView.class).get(0).performClick();
            screen.waitUntil(() -> material(popup, "Fabric") != null);
            material(popup, "Fabric").performClick();
            // After the group is tapped, its texture rows replace the group rows, so the test
            // waits for any MaterialView to be listed.
            screen.waitUntil(() -> !EditorScreen.find(popup, MaterialView.class).isEmpty());
            // The group's textures in order: fabric_1, then fabric_2 (the chair's).
            EditorScreen.find(popup, MaterialView.class).get(0).performClick();
            screen.idle(300);
            assertEquals("fabric_1", chair.getMaterials()[0].texture.name);
            assertTrue(painted(screen.nextFrame(), 0xFF9E9E9E));
            screen.assertUndoRedo(() -> chair.getMaterials()[0].texture.name, "fabric_2", "fabric_1");
        }
    }

    /**
     * A room takes another type, shown with its area while the room has no title, and walls of
     * another height, each undoable.
     */
    @Test
    public void aRoomTakesAnotherTypeAndWallsHeight() throws Exception {
        try (EditorScreen screen = EditorScreen.start()) {
            screen.createProject().openCatalog();
            screen.clickCatalogItem("Rooms", null, "Rectangular room");
            final ItemRoom room = (ItemRoom) screen.items().get(0);
            screen.clickMenu(R.id.action_item_paint);
            final PropertiesPopupView<?> popup = screen.find(PropertiesPopupView.class).get(0);

            // Spinner position 3 gives the room type 3, and the step undoes back to type 1.
            EditorScreen.find(popup, Spinner.class).get(0).setSelection(3);
            screen.idle(300);
            assertEquals(3, room.getType());
            // No title was typed in this test, so the label shows the name of type 3 with the
            // area.
            assertEquals("Kitchen (19.11 m²)", screen.nextFrame().getDrawnTextEvent(0).text);
            screen.assertUndoRedo(room::getType, 1, 3);

            EditorScreen.find(popup, PropertiesInputView.class).get(0).setValue(300, true);
            screen.idle(300);
            // A delta of 0 makes the float comparison exact.
            assertEquals(300, room.height, 0);
            screen.assertUndoRedo(() -> room.height, 270f, 300f);
        }
    }

    /**
     * A room's floor and walls come with textures of the catalog and take others from its
     * groups, as a step of the history, kept when the project is opened again.
     */
    @Test
    public void aRoomsFloorAndWallsTakeTexturesOfTheCatalog() throws Exception {
        try (EditorScreen screen = EditorScreen.start()) {
            screen.createProject().openCatalog();
            screen.clickCatalogItem("Rooms", null, "Rectangular room");
            final ItemRoom room = (ItemRoom) screen.items().get(0);
            // A new rectangular room's floor starts with tiles_1.
            assertEquals("tiles_1", room.getMaterialFloor().texture.name);

            // The materials in order: floor, ceiling, inside and outside walls; the Walls group's
            // textures: wallp_1_1, then bricks_1.
            for (int material : new int[]{0, 2}) {
                screen.clickMenu(R.id.action_item_paint);
                final PropertiesPopupView<?> popup = screen.find(PropertiesPopupView.class).get(0);
                EditorScreen.find(popup, MaterialView.class).get(material).performClick();
                screen.waitUntil(() -> material(popup, "Walls") != null);
                material(popup, "Walls").performClick();
                // Waiting for exactly two rows makes sure the Walls textures have replaced the
                // group list before index 1 is tapped.
                screen.waitUntil(() -> EditorScreen.find(popup, MaterialView.class).size() == 2);
                EditorScreen.find(popup, MaterialView.class).get(1).performClick();
                screen.idle(300);
                screen.back();
            }
            assertEquals("bricks_1", room.getMaterialFloor().texture.name);
            // The inside-walls change shows on the first material of the room's first child.
            assertEquals("bricks_1", room.getChildren()[0].getMaterials()[0].texture.name);
            // Only the second pass, on the walls, is checked for undo/redo.
            screen.assertUndoRedo(() -> room.getChildren()[0].getMaterials()[0].texture.name, "wallp_1_1", "bricks_1");

            screen.backToProjects();
            HelperProjectPersistence.clear();
            // Project 0 is opened again after the projects list is shown and
            // HelperProjectPersistence.clear is called; both textures must still be bricks_1.
            screen.openProject(0);
            final ItemRoom reopened = (ItemRoom) screen.items().get(0);
            assertEquals("bricks_1", reopened.getMaterialFloor().texture.name);
            assertEquals("bricks_1", reopened.getMaterialWall(true).texture.name);
        }
    }

    /**
     * Whether a path was filled with the colour in the frame.
     */
    private static boolean painted(ShadowCanvasTextOnPath frame, int color) {
        // Each path paint drawn in the frame is compared as a full ARGB int, so the alpha must
        // match too; a frame with no paths gives false.
        for (int i = 0; i < frame.getPathPaintHistoryCount(); i++) {
            if (frame.getDrawnPathPaint(i).getColor() == color) return true;
        }
        return false;
    }

    // Gives the first MaterialView that holds the text, or null; the callers poll this with
    // waitUntil until the group rows appear.
    private static View material(View popup, String title) {
        for (MaterialView view : EditorScreen.find(popup, MaterialView.class)) {
            if (EditorScreen.findText(view, title) != null) return view;
        }
        return null;
    }
}
