package com.obrera.library.widget.editor.editor3d.controller.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.R;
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
 * The 3D view's navigations, chosen in its mode switch, moving its camera from touches, keys and
 * the joystick, in a room of 5 x 4 m in the middle of the earth (its middle is at 40, 40 in 3D
 * units).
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
            // The room's wall at x 42.5 is hidden in the plan: the walk passes there.
            screen.touch(screen.onView(4000, 3700));
            screen.touch(screen.onView(4250, 4000));
            screen.clickMenu(R.id.action_item_hide);
            final Editor3DScreen screen3D = Editor3DScreen.switchTo3D(screen);
            final Vector3 middle = new Vector3(40, 1.8f, 40);

            // Standard: the view opens on the room's middle; a drag sideways orbits it.
            final Vector3 before = screen3D.camera().position.cpy();
            final float distance = before.dst(middle);
            screen3D.drag(new float[][]{{400, 300}, {450, 300}, {500, 300}, {550, 300}});
            final Vector3 after = screen3D.camera().position.cpy();
            assertTrue(after.dst(before) > 1);
            // An orbit keeps the distance to the middle within 1 cm.
            assertEquals(distance, after.dst(middle), 0.01f);

            // Isometric, chosen in the mode switch: the camera settles 10 m from the middle,
            // looking 70° from straight down; a drag tilts it; zoomed in closer than 5 m by a
            // pinch, it comes back to 5 m when the fingers leave.
            chooseMode(screen3D, R.string.navigation_3d_isometric);
            assertEquals(Editor3D.NAVIGATION_ISOMETRIC, screen3D.helper.getViewOptions().navigation3D);
            // The switch is animated; 1.3 s of frames lets it settle.
            frames(screen3D, 1300);
            final Vector3 target = new Vector3(40, 1.8f, 40);
            assertEquals(10, screen3D.camera().position.dst(target), 0.01f);
            // For a direction 70° from straight down, direction.y is -cos 70° ≈ -0.342.
            assertEquals(70, Math.toDegrees(Math.acos(-screen3D.camera().direction.y)), 0.1);
            final Vector3 settled = screen3D.camera().position.cpy();
            screen3D.drag(new float[][]{{400, 300}, {400, 330}, {400, 360}});
            assertTrue(screen3D.camera().position.dst(settled) > 1);
            // The fingers spread from 100 px to 600 px apart, which zooms in.
            screen3D.drag(new float[][]{{350, 300}, {300, 300}, {200, 300}, {100, 300}}, new float[][]{{450, 300}, {500, 300}, {600, 300}, {700, 300}});
            // Read right after the fingers leave, before the 5 m limit is restored.
            assertTrue(screen3D.camera().position.dst(target) < 4.9f);
            frames(screen3D, 1300);
            assertEquals(5, screen3D.camera().position.dst(target), 0.01f);

            // First person: the eye stands in the room's middle, 1.6 m high; walking forward, it
            // slides along the walls and stays 70 cm off them.
            chooseMode(screen3D, R.string.navigation_3d_first_person);
            frames(screen3D, 1300);
            final Vector3 eye = screen3D.camera().position.cpy();
            assertEquals(40, eye.x, 0.01f);
            assertEquals(1.6f, eye.y, 0.01f);
            assertEquals(40, eye.z, 0.01f);
            // Each frame after a forward input moves the eye a step.
            for (int i = 0; i < 100; i++) {
                screen3D.editor.onDirectionalEvent(new Vector2(0, -1), new Vector2());
                screen3D.frame();
            }
            final Vector3 walked = screen3D.camera().position.cpy();
            // The wall at x 37.5 is 10 cm thick: its inner face at 37.55, plus 70 cm, stops the
            // eye at 38.25. z slides toward the corner but stays 70 cm off the wall at z 38.
            assertEquals(37.5f + 0.05f + 0.7f, walked.x, 0.01f);
            assertTrue(walked.z > 38 + 0.05f + 0.7f - 0.01f && walked.z < eye.z - 1);
            // Walking back, it slides along the wall at z 42 and goes round its free end.
            for (int i = 0; i < 100; i++) {
                screen3D.editor.onDirectionalEvent(new Vector2(0, 1), new Vector2());
                screen3D.frame();
            }
            // Past 42.75 the eye is beyond the wall at z 42, outside the room.
            assertTrue(screen3D.camera().position.z > 42 + 0.05f + 0.7f);
        }
    }

    @Test
    public void keysTheJoystickTheSettingsShowAndTwoFingersMoveTheView() throws Exception {
        try (EditorScreen screen = EditorScreen.start()) {
            screen.createProject().openCatalog();
            screen.clickCatalogItem("Rooms", null, "Rectangular room");
            screen.back();
            final Editor3DScreen screen3D = Editor3DScreen.switchTo3D(screen);

            // The joystick shows once the settings switch it on.
            final View joystick = screen.main.findViewById(R.id.virtual_joystick);
            // The joystick is hidden until the setting is switched on.
            assertFalse(joystick.isShown());
            screen.clickMenu(R.id.action_settings);
            ((CompoundButton) screen.settingsRow(screen.main.getString(R.string.view_option_virtual_joystick))).setChecked(true);
            screen.idle(300);
            assertTrue(joystick.isShown());

            // In first person, standing in the room's middle, well off its walls: two fingers
            // dragged together to the left in small steps, as a hand moves them, step the eye to
            // the left, spread apart they walk it forward; the right key steps to the viewer's
            // right, the joystick pushed left to the left. Each step is judged once the fingers,
            // the key or the joystick are released.
            chooseMode(screen3D, R.string.navigation_3d_first_person);
            // The eye's height reaching 1.6 m shows the switch to first person is done.
            screen.waitUntil(() -> Math.abs(screen3D.camera().position.y - 1.6f) < 0.001f);
            final Vector3 start = screen3D.camera().position.cpy();
            final Vector3 forward = screen3D.camera().direction.cpy();
            // The viewer's right, taken across the ground from the direction and up vectors.
            final Vector3 right = forward.cpy().crs(screen3D.camera().up);
            // Both fingers move 60 px left in 12 steps of 5 px, staying 100 px apart.
            screen3D.drag(fingerPath(350, -5), fingerPath(450, -5));
            final Vector3 dragged = screen3D.camera().position.cpy();
            assertTrue(dragged.cpy().sub(start).dot(right) < -0.3f);
            // The fingers move apart, from 100 px to 220 px, with no common sideways move.
            screen3D.drag(fingerPath(350, -5), fingerPath(450, 5));
            final Vector3 spread = screen3D.camera().position.cpy();
            assertTrue(spread.cpy().sub(dragged).dot(forward) > 0.3f);
            screen3D.editor.requestFocus();
            holdKey(screen3D, KeyEvent.KEYCODE_DPAD_RIGHT, 0.1f);
            final Vector3 stepped = screen3D.camera().position.cpy();
            assertTrue(stepped.cpy().sub(spread).dot(right) > 0.1f);
            // At the left edge of the joystick, halfway down, the push is to the left.
            pushJoystick(screen3D, joystick, 0, joystick.getHeight() / 2f, 0.1f);
            assertTrue(screen3D.camera().position.cpy().sub(stepped).dot(right) < -0.1f);
            // Two fingers dragged together to the right, the first lifted: the second, moved on
            // 20 px to the right, turns the view as far as one finger dragged that far; the first
            // put down again far off and the two closed in walk the eye back.
            final float oneFinger = turn(screen3D, () -> screen3D.drag(new float[][]{{400, 300}, {420, 300}}));
            screen3D.touch(MotionEvent.ACTION_DOWN, 0, new float[]{0, 350, 300});
            screen3D.touch(MotionEvent.ACTION_POINTER_DOWN, 1, new float[]{0, 350, 300}, new float[]{1, 450, 300});
            for (int x = 360; x <= 410; x += 10) {
                screen3D.touch(MotionEvent.ACTION_MOVE, 0, new float[]{0, x, 300}, new float[]{1, x + 100, 300});
            }
            screen3D.touch(MotionEvent.ACTION_POINTER_UP, 0, new float[]{0, 410, 300}, new float[]{1, 510, 300});
            // Finger 1 is now index 0 and moves 510 → 530. A turn matching 20 px, within 0.5°,
            // shows the move is not measured from finger 0's last x of 410.
            assertEquals(oneFinger, turn(screen3D, () -> screen3D.touch(MotionEvent.ACTION_MOVE, 0, new float[]{1, 530, 300})), 0.5f);
            final Vector3 turned = screen3D.camera().position.cpy();
            final Vector3 ahead = screen3D.camera().direction.cpy();
            // Finger 0 comes back 230 px from finger 1.
            screen3D.touch(MotionEvent.ACTION_POINTER_DOWN, 0, new float[]{0, 300, 300}, new float[]{1, 530, 300});
            // Twelve steps of 5 px each close the gap from 230 px to 110 px.
            for (int step = 1; step <= 12; step++) {
                screen3D.touch(MotionEvent.ACTION_MOVE, 0, new float[]{0, 300 + step * 5, 300}, new float[]{1, 530 - step * 5, 300});
            }
            screen3D.touch(MotionEvent.ACTION_POINTER_UP, 1, new float[]{0, 360, 300}, new float[]{1, 470, 300});
            screen3D.touch(MotionEvent.ACTION_UP, 0, new float[]{0, 360, 300});
            assertTrue(screen3D.camera().position.cpy().sub(turned).dot(ahead) < -0.3f);

            // In the standard mode, the up key, held, moves the view, and so does the joystick
            // pushed up.
            chooseMode(screen3D, R.string.navigation_3d_standard);
            frames(screen3D, 1300);
            screen3D.editor.requestFocus();
            final Vector3 before = screen3D.camera().position.cpy();
            holdKey(screen3D, KeyEvent.KEYCODE_DPAD_UP, 1);
            assertTrue(screen3D.camera().position.dst(before) > 1);
            final Vector3 keyed = screen3D.camera().position.cpy();
            // At the top middle of the joystick, the push is straight up.
            pushJoystick(screen3D, joystick, joystick.getWidth() / 2f, 0, 1);
            assertTrue(screen3D.camera().position.dst(keyed) > 1);
        }
    }

    /**
     * A finger's path across the 3D view, 300 px down, from x on in 12 steps of this many
     * pixels to the side.
     */
    private static float[][] fingerPath(float x, float step) {
        // Thirteen points: the start and 12 steps. With (350, -5), x runs from 350 to 290.
        final float[][] path = new float[13][];
        for (int i = 0; i < path.length; i++) path[i] = new float[]{x + i * step, 300};
        return path;
    }

    /**
     * How far, in degrees, the view's heading turns while the fingers move.
     */
    private static float turn(Editor3DScreen screen3D, Runnable fingers) {
        final Vector3 before = screen3D.camera().direction.cpy();
        fingers.run();
        final Vector3 after = screen3D.camera().direction;
        // The signed angle between the two headings on the ground: atan2 of the cross by the dot
        // of their x and z, so the pitch is left out.
        return (float) Math.toDegrees(Math.atan2(before.x * after.z - before.z * after.x, before.x * after.x + before.z * after.z));
    }

    /**
     * Holds the key down until the view has moved further than the distance, in metres, then lets
     * it go.
     */
    private static void holdKey(Editor3DScreen screen3D, int code, float distance) {
        final Vector3 from = screen3D.camera().position.cpy();
        screen3D.screen.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        // camera() draws a frame on each poll, so the eye moves while the key is held.
        screen3D.screen.waitUntil(() -> screen3D.camera().position.dst(from) > distance);
        screen3D.screen.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /**
     * Pushes the joystick with a finger at this point of it until the view has moved, as holdKey,
     * then lifts the finger.
     */
    private static void pushJoystick(Editor3DScreen screen3D, View joystick, float x, float y, float distance) {
        final Vector3 from = screen3D.camera().position.cpy();
        // Both events carry the same down time, as one gesture.
        final long down = SystemClock.uptimeMillis();
        // The coordinates are in the joystick's own view.
        joystick.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        screen3D.screen.waitUntil(() -> screen3D.camera().position.dst(from) > distance);
        joystick.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Opens the mode switch by its button (shown once the project is in the scene) and taps the
     * mode with that title.
     */
    private static void chooseMode(Editor3DScreen screen3D, int title) {
        final View button = screen3D.screen.main.findViewById(R.id.button_mode_switch);
        screen3D.screen.waitUntil(button::isShown);
        button.performClick();
        screen3D.screen.idle(300);
        final TextView text = EditorScreen.findText(screen3D.screen.main.findViewById(R.id.mode_switch_holder), screen3D.screen.main.getString(title));
        ((ViewGroup) text.getParent()).getChildAt(0).performClick();
        screen3D.screen.idle(300);
    }

    private static void frames(Editor3DScreen screen3D, long ms) throws InterruptedException {
        final long end = System.currentTimeMillis() + ms;
        // With 20 ms sleeps, about 50 frames a second; one more frame follows the end.
        while (System.currentTimeMillis() < end) {
            screen3D.frame();
            Thread.sleep(20);
        }
        screen3D.frame();
    }
}
