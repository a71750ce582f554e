package com.obrera.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.ViewGroup;

import com.badlogic.gdx.graphics.Camera;
import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrActivity;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.obrera.library.R;
import com.obrera.library.services.ReflectionSupport;
import com.obrera.library.widget.editor.EditorScreen;
import com.obrera.library.widget.editor.ShadowCanvasTextOnPath;
import com.obrera.library.widget.editor.ShadowTextureViewCanvas;
import com.obrera.library.widget.editor.editor3d.Editor3DScreen;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3D;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3DRenderData;
import com.obrera.library.widget.editor.editor3dcardboard.CardboardMagnetSensor;
import com.obrera.library.widget.editor.editor3dcardboard.Editor3DCardboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The VR view opened from the 3D editor. The VR SDK is a device: its stand-in view is driven here
 * as the device would, one new frame (the head looking ahead, along -z) and two eyes at a time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTextureViewCanvas.class, ShadowCanvasTextOnPath.class})
public class MainCardboardTest {

    @Test
    public void theVrViewShowsTheProjectAndTheTriggerWalksUpToAWall() throws Exception {
        try (EditorScreen screen = EditorScreen.start()) {
            screen.createProject().openCatalog();
            screen.clickCatalogItem("Rooms", null, "Rectangular room");
            screen.back();
            Editor3DScreen.switchTo3D(screen).screen.clickMenu(R.id.action_view_mode_cardboard);
            final Intent intent = shadowOf(screen.main).getNextStartedActivity();
            assertEquals(MainCardboard.class.getName(), intent.getComponent().getClassName());

            final MainCardboard cardboard = Robolectric.buildActivity(MainCardboard.class, intent).setup().get();
            screen.waitUntil(() -> cardboard.getGvrView() != null);
            final GvrView view = cardboard.getGvrView();
            assertSame(view, ((ViewGroup) cardboard.findViewById(R.id.content)).getChildAt(0));

            final GvrView.StereoRenderer renderer = (GvrView.StereoRenderer) ReflectionSupport.INSTANCE.getFieldValue(view, GvrView.class, "renderer");
            final Editor3DCardboard editor = (Editor3DCardboard) ReflectionSupport.INSTANCE.getFieldValue(renderer, renderer.getClass(), "editor");
            renderer.onSurfaceCreated(null);
            renderer.onSurfaceChanged(1600, 800);
            screen.waitUntil(() -> {
                frame(renderer);
                final Scene3D scene = (Scene3D) ReflectionSupport.INSTANCE.getFieldValue(editor, Editor3DCardboard.class, "scene");
                final Object data = ReflectionSupport.INSTANCE.getFieldValue(scene, Scene3D.class, "renderData");
                return ((Model3DInstance[]) ReflectionSupport.INSTANCE.getFieldValue(data, Scene3DRenderData.class, "list")).length == 6;
            });
            frame(renderer);
            final Camera camera = (Camera) ReflectionSupport.INSTANCE.getFieldValue(editor, Editor3DCardboard.class, "camera");
            // The viewer stands in the room's middle (40, 40), eyes 1.6 m high.
            assertEquals(40, camera.position.x, 0.01f);
            assertEquals(1.6f, camera.position.y, 0.01f);
            assertEquals(40, camera.position.z, 0.01f);

            // The trigger starts a walk ahead, which the wall 2 m ahead stops 70 cm before it (the
            // walker then slides along it, up to the corner).
            cardboard.onCardboardTrigger();
            for (int i = 0; i < 60; i++) frame(renderer);
            assertEquals(38 + 0.05f + 0.7f, camera.position.z, 0.01f);
            assertTrue(camera.position.x > 40 && camera.position.x < 42.5f - 0.7f + 0.01f);
            cardboard.finish();
            screen.idle(100);
        }
    }

    /**
     * The VR view paused while its trigger detector is still starting: the detector's magnetometer
     * listener is gone once it has started.
     */
    @Test
    @Config(shadows = ShadowSensorManagerRegisteringLate.class)
    public void aPauseWhileTheTriggerDetectorStartsLeavesNoSensorListener() throws Exception {
        final GvrActivity activity = Robolectric.buildActivity(GvrActivity.class).get();
        final SensorManager sensors = (SensorManager) activity.getSystemService(android.content.Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        final CardboardMagnetSensor magnetSensor = new CardboardMagnetSensor();
        magnetSensor.start(activity);
        assertTrue(ShadowSensorManagerRegisteringLate.registering.await(5, TimeUnit.SECONDS));
        magnetSensor.stop();
        ShadowSensorManagerRegisteringLate.stopped.countDown();
        assertTrue(ShadowSensorManagerRegisteringLate.registered.await(5, TimeUnit.SECONDS));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    /**
     * Registers a listener only once the test has stopped the detector, or after half a second. It
     * shadows the sensor manager's implementation class: one for SensorManager alone goes unused
     * once an earlier test has looked up the shadow of that class.
     */
    @Implements(className = "android.hardware.SystemSensorManager")
    public static class ShadowSensorManagerRegisteringLate extends ShadowSensorManager {
        static final CountDownLatch registering = new CountDownLatch(1);
        static final CountDownLatch stopped = new CountDownLatch(1);
        static final CountDownLatch registered = new CountDownLatch(1);

        @Implementation
        @Override
        protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
            registering.countDown();
            try {
                stopped.await(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            final boolean result = super.registerListener(listener, sensor, rate);
            registered.countDown();
            return result;
        }
    }

    private static void frame(GvrView.StereoRenderer renderer) {
        renderer.onNewFrame(new HeadTransform());
        renderer.onDrawEye(new Eye(Eye.Type.LEFT));
        renderer.onDrawEye(new Eye(Eye.Type.RIGHT));
    }
}
