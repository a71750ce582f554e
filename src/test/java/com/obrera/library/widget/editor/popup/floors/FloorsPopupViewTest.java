/*
 * Drives the editor's floors popup through EditorScreen, the screen helper these tests share. A
 * new project gets an armchair on its first floor. A second floor is then added and titled,
 * renamed, made active and removed. Each step is checked against the ItemProject model, the number
 * of FloorView rows and the undo history. The two helpers act through a dialog or a row menu and
 * then call idle, so every assertion runs after the popup has settled.
 */
package com.obrera.library.widget.editor.popup.floors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.FloorEdit;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.widget.editor.EditorScreen;
import com.obrera.library.widget.editor.ShadowCanvasTextOnPath;
import com.obrera.library.widget.editor.ShadowTextureViewCanvas;
import com.obrera.library.widget.editor.popup.floors.view.FloorButtonView;
import com.obrera.library.widget.editor.popup.floors.view.FloorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The floors popup of the editor: a floor is added, renamed, made active and removed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTextureViewCanvas.class, ShadowCanvasTextOnPath.class})
public class FloorsPopupViewTest {

    @Test
    public void aFloorIsAddedRenamedMadeActiveAndRemoved() throws Exception {
        // EditorScreen is closed by the try-with-resources even when an assertion fails, so the
        // next test starts from a new screen.
        try (EditorScreen screen = EditorScreen.start()) {
            screen.createProject().openCatalog();
            // The armchair sits on floor 0, so switching to the new floor shows an empty plan, and
            // removing that floor brings one item back into view.
            screen.clickCatalogItem("Furniture", null, "Armchair");
            final ItemProject project = screen.editor.getScene().getItemProject();
            screen.clickMenu(R.id.action_floors);

            // The project starts with floor 0 only, so the floor added by the first
            // FloorButtonView is floor 1 and the second FloorView row.
            screen.find(FloorButtonView.class).get(0).performClick();
            enterTitle(screen, "Attic");
            assertEquals("Attic", project.getFloor(1).title);
            assertEquals(2, screen.find(FloorView.class).size());
            // The getter returns null while floor 1 is missing, because undoing the add removes
            // it; the step is expected to go from null to "Attic".
            screen.assertUndoRedo(() -> project.getFloor(1) == null ? null : project.getFloor(1).title, null, "Attic");

            // Index 1 opens the menu of the second row, the floor just added; the rename reuses
            // the FloorEdit dialog that enterTitle fills.
            floorMenu(screen, 1, R.id.action_rename);
            enterTitle(screen, "Loft");
            assertEquals("Loft", project.getFloor(1).title);

            // Making it active shows its (empty) plan.
            screen.find(FloorView.class).get(1).findViewById(R.id.floor_title).performClick();
            screen.idle(300);
            assertSame(project.getFloor(1), project.getActiveFloor());
            assertTrue(screen.items().isEmpty());
            // Making a floor active is itself one history step, from floor number 0 to 1.
            screen.assertUndoRedo(() -> project.getActiveFloorNumber(), 0, 1);

            floorMenu(screen, 1, R.id.action_remove);
            // The confirmation is a DialogFragment tagged "dialog"; the test waits for it, because
            // getDialog on a fragment that is not there yet would throw a NullPointerException.
            screen.waitUntil(() -> screen.main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
            final Dialog confirm = ((DialogFragment) screen.main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
            confirm.findViewById(R.id.button_save).performClick();
            screen.idle(300);
            assertNull(project.getFloor(1));
            assertEquals(1, screen.find(FloorView.class).size());
            // With floor 1 gone, one row is left and the armchair is listed again, so the plan is
            // back on floor 0.
            assertEquals(1, screen.items().size());
            screen.assertUndoRedo(() -> project.getFloor(1) == null ? null : project.getFloor(1).title, "Loft", null);
        }
    }

    // Robolectric does not tap the shown PopupMenu, so the latest one is taken from
    // ShadowPopupMenu and its click listener is called with the item of the action.
    private static void floorMenu(EditorScreen screen, int floor, int action) {
        screen.find(FloorView.class).get(floor).findViewById(R.id.button_menu).performClick();
        final PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(action));
        screen.idle(300);
    }

    // Serves both a new floor and a rename: waits until FloorEdit is the "dialog" fragment, types
    // the title, then presses save.
    private static void enterTitle(EditorScreen screen, String title) {
        screen.waitUntil(() -> screen.main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof FloorEdit);
        final Dialog dialog = ((FloorEdit) screen.main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.input_title)).setText(title);
        dialog.findViewById(R.id.button_save).performClick();
        screen.idle(300);
    }
}
