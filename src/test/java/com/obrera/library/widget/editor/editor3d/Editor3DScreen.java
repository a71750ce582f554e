package com.obrera.library.widget.editor.editor3d;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.badlogic.gdx.graphics.Camera;
import com.obrera.library.R;
import com.obrera.library.services.ReflectionSupport;
import com.obrera.library.widget.editor.EditorScreen;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatible;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidGraphicsCompatible;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3D;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3DRenderData;
import com.obrera.library.widget.editor.helper.HelperEditor;

import java.util.Arrays;

/**
 * The 3D editor reached by the editor's 2D/3D switch. No GL runs here: the test is the render
 * thread of the GL host (AndroidGraphics), giving it a surface and asking for frames, as a
 * GLSurfaceView does; the backend's GL stand-in draws nothing.
 */
public final class Editor3DScreen {
    public final EditorScreen screen;
    public final Editor3D editor;
    public final HelperEditor helper;
    private final AndroidGraphicsCompatible graphics;

    private Editor3DScreen(EditorScreen screen, Editor3D editor) {
        this.screen = screen;
        this.editor = editor;
        // helper, application, scene and camera are private fields of Editor3D, read by their
        // names; renaming one breaks these reads.
        this.helper = (HelperEditor) ReflectionSupport.INSTANCE.getFieldValue(editor, Editor3D.class, "helper");
        final AndroidApplicationCompatible application = (AndroidApplicationCompatible) ReflectionSupport.INSTANCE.getFieldValue(editor, Editor3D.class, "application");
        this.graphics = (AndroidGraphicsCompatible) application.getGraphics();
    }

    /**
     * The 2D/3D switch of the open editor; the 3D view then gets its surface and draws until the
     * project is in its scene.
     */
    public static Editor3DScreen switchTo3D(EditorScreen screen) {
        screen.clickMenu(R.id.action_view_mode);
        // The graphics come from the application field, so the wait covers both the view and that
        // field.
        screen.waitUntil(() -> screen.find(Editor3D.class).size() == 1
                && ReflectionSupport.INSTANCE.getFieldValue(screen.find(Editor3D.class).get(0), Editor3D.class, "application") != null);
        final Editor3DScreen screen3D = new Editor3DScreen(screen, screen.find(Editor3D.class).get(0));
        // Created before changed, as a GLSurfaceView calls them. With 800 x 600, the points used
        // in the tests, such as 400, 300, refer to this size, and 400, 300 is the middle.
        screen3D.graphics.onSurfaceCreated(null, null);
        screen3D.graphics.onSurfaceChanged(null, 800, 600);
        // Frames are drawn until the scene holds instances and no mode switch is pending; one more
        // frame follows so the first frame a test sees comes after that state.
        screen.waitUntil(() -> {
            screen3D.frame();
            return screen3D.instances().length > 0 && !screen3D.helper.isModeSwitchRequested();
        });
        screen3D.frame();
        return screen3D;
    }

    public void frame() {
        graphics.onDrawFrame(null);
    }

    public Scene3D scene() {
        return (Scene3D) ReflectionSupport.INSTANCE.getFieldValue(editor, Editor3D.class, "scene");
    }

    public Model3DInstance[] instances() {
        final Scene3D scene = scene();
        // Before the scene exists, an empty array keeps the waits polling.
        if (scene == null) return new Model3DInstance[0];
        final Object data = ReflectionSupport.INSTANCE.getFieldValue(scene, Scene3D.class, "renderData");
        return (Model3DInstance[]) ReflectionSupport.INSTANCE.getFieldValue(data, Scene3DRenderData.class, "list");
    }

    public Camera camera() {
        // A frame is drawn first so the camera reflects the latest input.
        frame();
        return (Camera) ReflectionSupport.INSTANCE.getFieldValue(editor, Editor3D.class, "camera");
    }

    /**
     * A finger (or two, each with its own path) dragged over the 3D view, a frame drawn after each
     * step.
     */
    public void drag(float[][]... fingers) {
        // Each finger's path needs at least as many steps as the first finger's. A finger's id is
        // its index in fingers.
        final float[][] points = new float[fingers.length][];
        for (int step = 0; step < fingers[0].length; step++) {
            for (int f = 0; f < fingers.length; f++) {
                points[f] = new float[]{f, fingers[f][step][0], fingers[f][step][1]};
            }
            if (step == 0) {
                dispatch(MotionEvent.ACTION_DOWN, 0, points[0]);
                // Each further finger goes down as the last of those already down, so the event
                // holds fingers 0 to f.
                for (int f = 1; f < fingers.length; f++) {
                    dispatch(MotionEvent.ACTION_POINTER_DOWN, f, Arrays.copyOf(points, f + 1));
                }
            } else {
                dispatch(MotionEvent.ACTION_MOVE, 0, points);
            }
            frame();
        }
        // Fingers are lifted last first, so the one going up is always the last in the event and
        // the array shrinks with it.
        for (int f = fingers.length - 1; f > 0; f--) {
            dispatch(MotionEvent.ACTION_POINTER_UP, f, Arrays.copyOf(points, f + 1));
        }
        // Only the final up goes through touch, so a frame is drawn once all fingers are gone.
        touch(MotionEvent.ACTION_UP, 0, points[0]);
    }

    /**
     * One touch event on the 3D view, a frame drawn after it: the fingers on the screen, each as
     * {id, x, y}; index is the one that goes down or up.
     */
    public void touch(int action, int index, float[]... fingers) {
        dispatch(action, index, fingers);
        frame();
    }

    private void dispatch(int action, int index, float[]... fingers) {
        final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers.length];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
        for (int f = 0; f < fingers.length; f++) {
            properties[f] = new MotionEvent.PointerProperties();
            properties[f].id = (int) fingers[f][0];
            coords[f] = new MotionEvent.PointerCoords();
            coords[f].x = fingers[f][1];
            coords[f].y = fingers[f][2];
        }
        final long now = SystemClock.uptimeMillis();
        // The pointer index sits above ACTION_POINTER_INDEX_SHIFT (8): POINTER_UP (6) for index 1
        // is 6 | 1 << 8 = 262. The down time equals the event time for every event.
        graphics.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
