/*
 * Adds a ruler to a new project and checks the length text drawn along its path, first in metres,
 * then after the Units setting is switched, then after that switch is undone.
 */
package com.obrera.library.widget.editor.projectresources.rulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.model.item.ItemRuler;
import com.obrera.library.widget.editor.EditorScreen;
import com.obrera.library.widget.editor.ShadowCanvasTextOnPath;
import com.obrera.library.widget.editor.ShadowTextureViewCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTextureViewCanvas.class, ShadowCanvasTextOnPath.class})
public class ProjectRulersTest {

    /**
     * A new ruler is two metres long; the unit is switched in the editor's settings, as a step of
     * the history.
     */
    @Test
    public void aRulerShowsItsLengthInTheUnitChosenInTheSettings() throws Exception {
        try (EditorScreen screen = EditorScreen.start()) {
            screen.createProject();
            screen.clickMenu(R.id.action_add_ruler);
            assertEquals(1, screen.helper.getRulers().get().length);
            assertTrue(screen.editor.getSelectedItem() instanceof ItemRuler);
            // A new ruler is selected, and the next frame draws its length along a path.
            assertEquals(List.of("2 m"), screen.nextFrame().textsOnPath);

            screen.clickMenu(R.id.action_settings);
            assertEquals("Metres", unit(screen));
            // One tap on the Units row switches from metres to feet and inches.
            screen.settingsRow("Units").performClick();
            screen.idle(300);
            assertEquals("Feet and inches", unit(screen));
            // 2 m is 78.74 inches, which is 6 feet 6.74 inches and shows as 6'7".
            assertEquals(List.of("6'7\""), screen.nextFrame().textsOnPath);

            // Undo reverts the unit switch, so the switch is a step of the history.
            screen.clickMenu(R.id.action_undo);
            assertEquals(List.of("2 m"), screen.nextFrame().textsOnPath);
        }
    }

    private static String unit(EditorScreen screen) {
        // Reads the value text of the settings row titled "Units".
        return ((TextView) screen.settingsRow("Units").findViewById(R.id.value)).getText().toString();
    }
}
