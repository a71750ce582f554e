/*
 * Exercises the editor's settings dialog on a new project inside EditorScreen. The first test
 * places a rectangular room and reads the path texts of the next frame for wall lengths. It
 * switches the measurements row off, undoes that, and then picks a background from the settings
 * list to check the earth's material. The second test renames the project through the Title row
 * and checks the toolbar through undo and redo. It then leaves for the project list to see which
 * title was kept. Both tests find the open dialog by the fragment tag dialog.
 */
package com.obrera.library.activity.fragment.dialog.projectsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.ProjectRename;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.widget.editor.EditorScreen;
import com.obrera.library.widget.editor.ShadowCanvasTextOnPath;
import com.obrera.library.widget.editor.ShadowTextureViewCanvas;
import com.obrera.library.widget.editor.projectsettings.ListBackgrounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTextureViewCanvas.class, ShadowCanvasTextOnPath.class})
public class ProjectSettingsTest {

    /**
     * The lengths of a room's walls go from the plan when the measurements are switched off in the
     * editor's settings, and come back on undo; a background chosen there becomes the earth's
     * material.
     */
    @Test
    public void switchingOffTheMeasurementsStopsTheEditorDrawingThem() throws Exception {
        try (EditorScreen screen = EditorScreen.start()) {
            screen.createProject().openCatalog();
            screen.clickCatalogItem("Rooms", null, "Rectangular room");
            screen.back();
            // textsOnPath holds the strings drawn along paths in that frame, which is where wall
            // lengths appear; 4.9 m is one of them.
            assertTrue(screen.nextFrame().textsOnPath.contains("4.9 m"));

            screen.clickMenu(R.id.action_settings);
            final CompoundButton measurements = (CompoundButton) screen.settingsRow("Show measurements");
            assertTrue(measurements.isChecked());
            measurements.setChecked(false);
            // The idle gives the switch change time to reach the helper's view options before they
            // are read.
            screen.idle(300);
            assertFalse(screen.helper.getViewOptions().measurements);
            // With measurements off, the frame draws no path text at all, not just no lengths.
            assertEquals(List.of(), screen.nextFrame().textsOnPath);

            // Undo brings the lengths back, so the toggle is recorded as one step of the editor's
            // history.
            screen.clickMenu(R.id.action_undo);
            assertTrue(screen.nextFrame().textsOnPath.contains("4.9 m"));

            final ItemEarth earth = screen.helper.getItemProject().getEarth();
            // The settings dialog is still open after the undo; its list's last item is the
            // backgrounds row.
            final ListView list = ((DialogFragment) screen.main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.list);
            final ListBackgrounds backgrounds = (ListBackgrounds) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
            // The row is a RecyclerView created outside any layout pass, so it is measured 1000
            // pixels wide with unlimited height and laid out by hand. Without this step it has no
            // view holders to click.
            backgrounds.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            backgrounds.layout(0, 0, 1000, backgrounds.getMeasuredHeight());
            // Position 4 is the background whose texture and color are checked below.
            backgrounds.findViewHolderForAdapterPosition(4).itemView.performClick();
            screen.idle(300);
            assertEquals("ground_1.jpg", earth.getMaterial().texture.name);
            // The material color is unboxed to int before comparing.
            assertEquals(-9924519, (int) earth.getMaterial().color);
        }
    }

    /**
     * The open project is renamed from its settings, as a step of the editor's history shown in
     * the toolbar, and keeps the title it has when the editor is left.
     */
    @Test
    public void theOpenProjectIsRenamedFromItsSettings() throws Exception {
        try (EditorScreen screen = EditorScreen.start()) {
            screen.createProject();
            screen.clickMenu(R.id.action_settings);
            screen.settingsRow("Title").performClick();
            // The rename dialog takes the same dialog tag as settings, so the wait ends once that
            // fragment is a ProjectRename.
            screen.waitUntil(() -> screen.main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ProjectRename);
            final Dialog dialog = ((ProjectRename) screen.main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
            ((EditText) dialog.findViewById(R.id.input_title)).setText("Flat");
            dialog.findViewById(R.id.button_save).performClick();
            screen.idle(300);

            final Toolbar toolbar = screen.main.findViewById(R.id.toolbar);
            assertEquals("Flat", toolbar.getTitle().toString());
            // Checks the toolbar title as the history steps between New project and Flat.
            screen.assertUndoRedo(() -> toolbar.getTitle().toString(), "New project", "Flat");
            // A final undo leaves New project as the title, which the project list must then show
            // after the editor is left.
            screen.clickMenu(R.id.action_undo);
            screen.backToProjects();
            assertNotNull(EditorScreen.findText(screen.main.getWindow().getDecorView(), "New project"));
        }
    }
}
