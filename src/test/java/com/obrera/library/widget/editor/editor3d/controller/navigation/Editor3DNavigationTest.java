package com.obrera.library.widget.editor.editor3d.controller.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.widget.editor.EditorScreen;
import com.obrera.library.widget.editor.ShadowCanvasTextOnPath;
import com.obrera.library.widget.editor.ShadowTextureViewCanvas;
import com.obrera.library.widget.editor.editor3d.Editor3D;
import com.obrera.library.widget.editor.editor3d.Editor3DScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The 3D view's navigations, chosen in the view options, moving its camera from touches and the
 * joystick, in a room of 5 x 4 m in the middle of the earth (its middle is at 40, 40 in 3D units).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTextureViewCanvas.class, ShadowCanvasTextOnPath.class})
public class Editor3DNavigationTest {

    @Test
    public void standardIsometricAndFirstPersonNavigationMoveTheCameraAndWallsStopTheWalk() throws Exception {
        try (EditorScreen screen = EditorScreen.start()) {
            screen.createProject().openCatalog();
            screen.clickCatalogItem("Rooms", null, "Rectangular room");
            screen.back();
            final Editor3DScreen screen3D = Editor3DScreen.switchTo3D(screen);
            final Vector3 middle = new Vector3(40, 1.8f, 40);

            // Standard: the view opens on the room's middle; a drag sideways orbits it.
            final Vector3 before = screen3D.camera().position.cpy();
            final float distance = before.dst(middle);
            screen3D.drag(new float[][]{{400, 300}, {450, 300}, {500, 300}, {550, 300}});
            final Vector3 after = screen3D.camera().position.cpy();
            assertTrue(after.dst(before) > 1);
            assertEquals(distance, after.dst(middle), 0.01f);

            // Isometric: the camera settles 10 m from the middle; zoomed in closer than 5 m by a
            // pinch, it comes back to 5 m when the fingers leave.
            screen3D.helper.setNavigationMode3D(Editor3D.NAVIGATION_ISOMETRIC);
            frames(screen3D, 1300);
            final Vector3 target = new Vector3(40, 1.8f, 40);
            assertEquals(10, screen3D.camera().position.dst(target), 0.01f);
            screen3D.drag(new float[][]{{350, 300}, {300, 300}, {200, 300}, {100, 300}}, new float[][]{{450, 300}, {500, 300}, {600, 300}, {700, 300}});
            assertTrue(screen3D.camera().position.dst(target) < 4.9f);
            frames(screen3D, 1300);
            assertEquals(5, screen3D.camera().position.dst(target), 0.01f);

            // First person: the eye stands in the room's middle, 1.6 m high; walking forward, it
            // slides along the walls and stays 70 cm off them.
            screen3D.helper.setNavigationMode3D(Editor3D.NAVIGATION_FIRST_PERSON);
            frames(screen3D, 1300);
            final Vector3 eye = screen3D.camera().position.cpy();
            assertEquals(40, eye.x, 0.01f);
            assertEquals(1.6f, eye.y, 0.01f);
            assertEquals(40, eye.z, 0.01f);
            for (int i = 0; i < 100; i++) {
                screen3D.editor.onDirectionalEvent(new Vector2(0, -1), new Vector2());
                screen3D.frame();
            }
            final Vector3 walked = screen3D.camera().position.cpy();
            assertEquals(42.5f - 0.05f - 0.7f, walked.x, 0.01f);
            assertTrue(walked.z > 38 + 0.05f + 0.7f - 0.01f && walked.z < eye.z - 1);
        }
    }

    private static void frames(Editor3DScreen screen3D, long ms) throws InterruptedException {
        final long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            screen3D.frame();
            Thread.sleep(20);
        }
        screen3D.frame();
    }
}
