/*
 * Drives the 2D editor through the screen helper, the way a user does. It adds items from the
 * catalog and selects them by touching points given in plan units. It then edits them by dragging
 * gizmo handles or using menu actions. After each edit it reads the changed value from the items
 * and checks that undo brings back the earlier value and redo the new one.
 */
package com.obrera.library.widget.editor.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.widget.EditText;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.R;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.widget.editor.EditorScreen;
import com.obrera.library.widget.editor.ShadowCanvasTextOnPath;
import com.obrera.library.widget.editor.ShadowTextureViewCanvas;
import com.obrera.library.widget.editor.popup.properties.PropertiesPopupView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Editing items in the 2D editor, each step undone and redone from the toolbar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTextureViewCanvas.class, ShadowCanvasTextOnPath.class})
public class ItemEditTest {

    // Fills a fresh ItemLayout from the item, so each call reads the item's current placement.
    private static ItemLayout layout(Item item) {
        return item.getLayout(new ItemLayout());
    }

    /**
     * Touch selects, and drags the item, its rotation handle and its resize handle; the menu flips
     * and deletes it.
     */
    @Test
    public void anItemIsSelectedMovedRotatedResizedFlippedAndDeleted() throws Exception {
        try (EditorScreen screen = EditorScreen.start()) {
            screen.createProject().openCatalog();
            screen.clickCatalogItem("Furniture", null, "Armchair");
            screen.back();

            // A touch on an empty spot of the plan leaves nothing selected. The armchair was
            // placed at 4000, 4000, and this point lies 300 above it.
            screen.touch(screen.onView(4000, 3700));
            assertNull(screen.editor.getSelectedItem());
            screen.touch(screen.onView(screen.items().get(0)));
            assertSame(screen.items().get(0), screen.editor.getSelectedItem());

            final PointF on = screen.onView(screen.items().get(0));
            // Drags from the item's centre 20 px right, then to 40 px right and 10 px down, so the
            // position must differ from 4000, 4000.
            screen.touch(on, new PointF(on.x + 20, on.y), new PointF(on.x + 40, on.y + 10));
            final Vector2 moved = layout(screen.items().get(0)).getPosition(new Vector2());
            assertNotEquals(new Vector2(4000, 4000), moved);
            screen.assertUndoRedo(() -> layout(screen.items().get(0)).getPosition(new Vector2()), new Vector2(4000, 4000), moved);

            // A quarter turn of the rotation handle around the item.
            screen.nextFrame();
            final PointF handle = screen.onView(screen.gizmo(), 10);
            final PointF center = screen.onView(screen.items().get(0));
            // Turns the handle's offset from the centre by a quarter: an offset of (dx, dy)
            // becomes (-dy, dx). A handle 50 px right of the centre is dragged to 50 px below it,
            // which the item reports as 90 degrees.
            screen.touch(handle, new PointF(center.x - (handle.y - center.y), center.y + (handle.x - center.x)));
            assertEquals(90, layout(screen.items().get(0)).getRotationY(), 0);
            screen.assertUndoRedo(() -> layout(screen.items().get(0)).getRotationY(), 0f, 90f);

            // The handle on the side is pulled away from the middle.
            screen.nextFrame();
            final PointF side = screen.onView(screen.gizmo(), 20);
            // Pulls the side handle outward along the line from the centre, by a quarter and then
            // a half of its distance. A handle 40 px right of the centre goes to 10 and then 20 px
            // further right, and only the x scale grows.
            screen.touch(side, new PointF(side.x + (side.x - center.x) / 4, side.y + (side.y - center.y) / 4),
                    new PointF(side.x + (side.x - center.x) / 2, side.y + (side.y - center.y) / 2));
            final Vector2 scale = layout(screen.items().get(0)).getScale(new Vector2());
            assertTrue(String.valueOf(scale), scale.x > 1 && scale.y == 1);
            screen.assertUndoRedo(() -> layout(screen.items().get(0)).getScale(new Vector2()), new Vector2(1, 1), scale);

            // The corner handle pulled outward grows the item from its opposite corner: the
            // item's middle follows the finger.
            screen.nextFrame();
            final PointF middle = screen.onView(screen.items().get(0));
            final PointF corner = screen.onView(screen.gizmo(), 40);
            screen.touch(corner, new PointF(corner.x + (corner.x - middle.x) / 4, corner.y + (corner.y - middle.y) / 4),
                    new PointF(corner.x + (corner.x - middle.x) / 2, corner.y + (corner.y - middle.y) / 2));
            final PointF grown = screen.onView(screen.items().get(0));
            // A positive dot product means the middle moved toward the dragged corner. That is
            // what growing from the fixed opposite corner gives.
            assertTrue((grown.x - middle.x) * (corner.x - middle.x) + (grown.y - middle.y) * (corner.y - middle.y) > 0);

            screen.clickMenu(R.id.action_item_flip_horizontal);
            assertTrue(layout(screen.items().get(0)).isFlippedHorizontally());
            screen.assertUndoRedo(() -> layout(screen.items().get(0)).isFlippedHorizontally(), false, true);

            screen.clickMenu(R.id.action_item_delete);
            assertTrue(screen.items().isEmpty());
            assertNull(screen.editor.getSelectedItem());
            // Undoing the delete brings back the item as it was, still flipped.
            screen.clickMenu(R.id.action_undo);
            assertTrue(layout(screen.items().get(0)).isFlippedHorizontally());
            screen.clickMenu(R.id.action_redo);
            assertTrue(screen.items().isEmpty());
        }
    }

    /**
     * A room's wall is split in two at a new point, made thicker in its properties and hidden.
     */
    @Test
    public void aWallIsSplitMadeThickerAndHidden() throws Exception {
        try (EditorScreen screen = EditorScreen.start()) {
            screen.createProject().openCatalog();
            screen.clickCatalogItem("Rooms", null, "Rectangular room");
            screen.back();
            // Clears the selection first, so the next touch picks the wall.
            screen.touch(screen.onView(4000, 3700));
            // The room spans 3800 to 4200 in y, so this point lies on its top wall.
            final PointF onTopWall = screen.onView(4000, 3800);

            screen.touch(onTopWall);
            assertTrue(screen.editor.getSelectedItem() instanceof ItemWall);
            screen.clickMenu(R.id.action_item_split_wall);
            // Splitting adds a point: the room goes from 4 children to 5.
            assertEquals(5, room(screen).getChildren().length);
            assertTrue(screen.editor.getSelectedItem() instanceof ItemPoint);
            screen.assertUndoRedo(() -> room(screen).getChildren().length, 4, 5);
            // One more undo returns the room to 4 children before the next edit.
            screen.clickMenu(R.id.action_undo);

            screen.touch(screen.onView(4000, 3700));
            screen.touch(onTopWall);
            final ItemWall wall = (ItemWall) screen.editor.getSelectedItem();
            screen.clickMenu(R.id.action_item_paint);
            final PropertiesPopupView<?> popup = screen.find(PropertiesPopupView.class).get(0);
            ((EditText) popup.findViewById(R.id.number_picker_value)).setText("25");
            screen.idle(300);
            assertEquals(25, wall.thickness, 0);
            // The room's other walls keep their thickness of 10.
            assertEquals(10, room(screen).getChildren()[1].thickness, 0);
            // It grows into the room: its outline reaches 25 in from the outer side.
            assertTrue(EditorScreen.drawn(screen.nextFrame(), -255, -205, 255, -180));
            screen.assertUndoRedo(() -> wall.thickness, 10f, 25f);
            screen.back();

            screen.clickMenu(R.id.action_item_hide);
            assertTrue(wall.hidden);
            // Once hidden, the wall no longer draws in the strip that its outline reached.
            assertFalse(EditorScreen.drawn(screen.nextFrame(), -255, -205, 255, -180));
            screen.assertUndoRedo(() -> wall.hidden, false, true);
        }
    }

    /**
     * A window sits on one room's wall; splitting a wall of another room leaves it there.
     */
    @Test
    public void splittingAWallOfOneRoomKeepsAWindowOnAnotherRoom() throws Exception {
        try (EditorScreen screen = EditorScreen.start()) {
            screen.createProject().openCatalog();
            screen.clickCatalogItem("Rooms", null, "Rectangular room");
            screen.back();
            // The first room goes down, the second up until its lower wall runs through the
            // middle of the view, where the window is placed.
            screen.touch(screen.onView(4000, 3900), screen.onView(4000, 4100), screen.onView(4000, 4350));
            screen.openCatalog();
            screen.clickCatalogItem("Rooms", null, "Rectangular room");
            screen.back();
            // Drags the second room 200 up, so its lower wall moves from 4200 to 4000.
            screen.touch(screen.onView(4000, 4000), screen.onView(4000, 3900), screen.onView(4000, 3800));
            screen.openCatalog();
            screen.clickCatalogItem("Doors and windows", null, "Double window");
            screen.back();
            final ItemWindow window = (ItemWindow) screen.items().get(2);
            final String attachedTo = window.getAttachedTo();
            // The window is attached by name to a wall of the second room, the item at index 1.
            assertTrue(screen.items().get(1).getChild(attachedTo) instanceof ItemWall);

            // This point lies right of both rooms, whose x runs from 3750 to 4250, so it clears
            // the selection.
            screen.touch(screen.onView(4300, 4125));
            // Selects the first room's top wall, now at 4250.
            screen.touch(screen.onView(4000, 4250));
            assertTrue(screen.editor.getSelectedItem() instanceof ItemWall);
            screen.clickMenu(R.id.action_item_split_wall);
            assertEquals(5, room(screen).getChildren().length);
            // The window keeps the same attachment after the other room's wall is split.
            assertEquals(attachedTo, window.getAttachedTo());
        }
    }

    // The first room added is the plan's first item.
    private static ItemRoom room(EditorScreen screen) {
        return (ItemRoom) screen.items().get(0);
    }
}
