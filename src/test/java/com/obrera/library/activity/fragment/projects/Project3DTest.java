package com.obrera.library.activity.fragment.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.obrera.library.R;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.services.ReflectionSupport;
import com.obrera.library.widget.editor.EditorScreen;
import com.obrera.library.widget.editor.ShadowCanvasTextOnPath;
import com.obrera.library.widget.editor.ShadowTextureViewCanvas;
import com.obrera.library.widget.editor.editor3d.Editor3DScreen;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's switch to 3D, where the builders make the plan's 3D geometry (1 m is one 3D unit).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTextureViewCanvas.class, ShadowCanvasTextOnPath.class})
public class Project3DTest {

    @Test
    public void theSwitchTo3DBuildsTheWallsFloorAndAnArmchairOfThePlan() throws Exception {
        try (EditorScreen screen = EditorScreen.start()) {
            screen.createProject().openCatalog();
            screen.clickCatalogItem("Rooms", null, "Rectangular room");
            screen.clickCatalogItem("Furniture", null, "Armchair");
            screen.back();
            final Editor3DScreen screen3D = Editor3DScreen.switchTo3D(screen);
            assertTrue(screen3D.helper.isEditor3D());
            // The toolbar's 2D/3D switch is titled by the mode it goes to.
            assertEquals(screen.main.getString(R.string.view_2d), shadowOf(screen.main).getOptionsMenu().findItem(R.id.action_view_mode).getTitle().toString());

            final List<Model3DInstance> walls = new ArrayList<>();
            Model3DInstance earth = null, floor = null, armchair = null;
            for (Model3DInstance instance : screen3D.instances()) {
                // Walls keep the order of the instances; the bounds below depend on it.
                if (instance.item instanceof ItemWall) walls.add(instance);
                else if (instance.item instanceof ItemEarth) earth = instance;
                else if (instance.item instanceof ItemRoom) floor = instance;
                else if (instance.item instanceof ItemNs) armchair = instance;
            }
            // The earth: one square of 80 m, two triangles.
            assertEquals(2, triangles(earth));
            // The earth lies flat at y 0, from 0 to 80 m in x and z; its middle is at 40, 40.
            assertBounds(earth.bounds, 0, 0, 0, 80, 0, 80);
            // The room, 5 x 4 m between the middles of its 10 cm walls, in the middle of the earth:
            // its floor (the ceiling is left out, the view is from above) under the walls' outline.
            assertEquals(2, triangles(floor));
            // 5 m plus a 0.1 m wall gives 37.45 to 42.55; 4 m gives 37.95 to 42.05. It sits at y
            // 0.001, just above the earth.
            assertBounds(floor.bounds, 37.45f, 0.001f, 37.95f, 42.55f, 0.001f, 42.05f);
            // Each wall 2.7 m high: outside, inside and the closed top, two triangles each.
            assertEquals(4, walls.size());
            // 6 triangles: three faces of two each, with no end faces.
            for (Model3DInstance wall : walls) assertEquals(6, triangles(wall));
            // Each wall spans its full outer length and is 0.1 m thick; the first runs along z
            // 37.95 to 38.05.
            assertBounds(walls.get(0).bounds, 37.45f, 0, 37.95f, 42.55f, 2.7f, 38.05f);
            assertBounds(walls.get(1).bounds, 42.45f, 0, 37.95f, 42.55f, 2.7f, 42.05f);
            assertBounds(walls.get(2).bounds, 37.45f, 0, 41.95f, 42.55f, 2.7f, 42.05f);
            assertBounds(walls.get(3).bounds, 37.45f, 0, 37.95f, 37.55f, 2.7f, 42.05f);
            // The armchair's model is its file of the built-in data: a box (12 triangles) of its
            // size, 80 x 80 x 90 cm, in its fabric, standing on the floor in the middle of the room.
            assertFalse(armchair.placeholder);
            assertEquals(12, triangles(armchair));
            // 0.8 m centred on 40 gives 39.6 to 40.4; its height is 0.9 m from the floor.
            assertBounds(armchair.bounds, 39.6f, 0, 39.6f, 40.4f, 0.9f, 40.4f);
            assertEquals("fabric", armchair.instance.materials.get(0).id);

            // Moving it shows lines from it to the earth's four edges.
            screen3D.editor.setSelected(armchair.item).subscribe();
            screen3D.editor.moveStart();
            screen3D.frame();
            // The lines are private to the scene, so they are read through reflection.
            final Object lines = ReflectionSupport.INSTANCE.getFieldValue(screen3D.scene(), Scene3D.class, "helperTargetLines");
            final Model3DInstance linesInstance = (Model3DInstance) ReflectionSupport.INSTANCE.getFieldValue(lines, lines.getClass(), "instance");
            // 8 indices: four lines of two points each, one to each edge of the earth.
            assertEquals(8, linesInstance.instance.nodes.first().parts.first().meshPart.size);
            assertBounds(linesInstance.model.bounds, 0, 0, 0, 80, 0, 80);
        }
    }

    private static int triangles(Model3DInstance instance) {
        int indices = 0;
        for (Node node : instance.instance.nodes) {
            for (NodePart part : node.parts) indices += part.meshPart.size;
        }
        // meshPart.size counts indices, three per triangle. This holds only for triangle meshes,
        // not for the line mesh.
        return indices / 3;
    }

    private static void assertBounds(BoundingBox bounds, float x0, float y0, float z0, float x1, float y1, float z1) {
        final float[] expected = {x0, y0, z0, x1, y1, z1};
        final float[] actual = {bounds.min.x, bounds.min.y, bounds.min.z, bounds.max.x, bounds.max.y, bounds.max.z};
        for (int i = 0; i < 6; i++) {
            // The message shows the whole box; each coordinate may differ by 0.001.
            assertEquals(bounds.toString(), expected[i], actual[i], 0.001f);
        }
    }
}
