package com.obrera.library.activity.fragment.projects;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.widget.editor.EditorScreen;
import com.obrera.library.widget.editor.ShadowCanvasTextOnPath;
import com.obrera.library.widget.editor.ShadowTextureViewCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTextureViewCanvas.class, ShadowCanvasTextOnPath.class})
public class Project2DTest {

    static void dump(EditorScreen screen) {
        for (com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor d : screen.editor.getScene().getDrawables()) {
            System.out.println("DRAWABLE " + d.getClass().getSimpleName() + " " + d.getBounds(new RectF()));
        }
        ShadowCanvasTextOnPath frame = screen.nextFrame();
        for (RectF r : EditorScreen.pathBounds(frame)) System.out.println("PATH " + r);
        System.out.println("MATRIX " + frame.getDescription());
    }

    @Test
    public void aProjectOpenedFromTheListShowsItsRoomAndWalls() throws Exception {
        try (EditorScreen screen = EditorScreen.start()) {
            screen.createProject();
            screen.openCatalog();
            screen.clickCatalogItem("Rooms", null, "Rectangular room");
            dump(screen);
            screen.backToProjects();
            screen.openProject(0);
            dump(screen);
            for (Item item : screen.editor.getScene().getItemProject().getActiveFloor().getChildren()) {
                System.out.println("CHILD " + item + " " + item.getLayout(new com.obrera.library.model.item.ItemLayout()).getPosition(new com.badlogic.gdx.math.Vector3()));
            }
            ShadowCanvasTextOnPath frame = screen.nextFrame();
            for (RectF r : EditorScreen.pathBounds(frame)) System.out.println("PATH " + r);
            for (int i = 0; i < frame.getTextHistoryCount(); i++) System.out.println("TEXT " + frame.getDrawnTextEvent(i).text);
            System.out.println("TEXTS ON PATH " + frame.textsOnPath);
        }
    }
}
