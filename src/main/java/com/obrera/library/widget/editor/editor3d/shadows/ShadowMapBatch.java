/*
 * Draws scene geometry into an off-screen square texture from a fixed, tilted orthographic light
 * camera, and exposes that texture and the camera's combined matrix as a ShadowMap.
 * invalidate(Camera) is given the viewer's camera to re-aim the light camera, and skips the work
 * while that camera's position and direction are unchanged. begin binds the shadow frame buffer
 * and end unbinds it, so the two must be paired.
 */
package com.obrera.library.widget.editor.editor3d.shadows;

import android.content.Context;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.environment.ShadowMap;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.services.exceptions.ErrorMessageException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class ShadowMapBatch extends ModelBatch implements ShadowMap {

    /**
     * Scratch vector reused by invalidate(Camera) and invalidateInternal so no vector is allocated
     * per call.
     */
    private final Vector3 temp = new Vector3();
    /**
     * Snapshot of the camera the light camera was last aimed for; null forces the next
     * invalidate(Camera) to re-aim.
     */
    private ShadowMapState renderedState = null;
    private final Object lock = new Object();
    private final ShadowMapFrameBuffer shadowMapFrameBuffer;
    private final OrthographicCamera cameraOrtho;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ShadowType {}
    public final static String SHADOW_TYPE_NONE = "NONE";
    public final static String SHADOW_TYPE_SIMPLE = "SIMPLE";
    public final static String SHADOW_TYPE_SIMPLE_SOFT = "SIMPLE_SOFT";
    public final static String SHADOW_TYPE_VSM_SOFT_1 = "VSM_SOFT_1";
    public final static String SHADOW_TYPE_VSM_SOFT_2 = "VSM_SOFT_2";
    public final static String SHADOW_TYPE_VSM_HARD = "VSM_HARD";

    public ShadowMapBatch(Context contextAndroid, @ShadowType String shadowType) throws ErrorMessageException {
        super(new ShadowMapShaderProvider(contextAndroid, shadowType));

        IntBuffer buffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asIntBuffer();
        Gdx.gl.glGetIntegerv(GL20.GL_MAX_TEXTURE_SIZE, buffer);

        // The texture side is the GL maximum capped at 4096, so a device reporting 8192 gets a
        // 4096x4096 map; an incomplete frame buffer throws and aborts construction.
        final int shadowMapSize = Math.min(buffer.get(0), 4096);
        shadowMapFrameBuffer = new ShadowMapFrameBuffer(shadowMapSize, shadowMapSize);
        cameraOrtho = new OrthographicCamera(shadowMapSize, shadowMapSize);
        cameraOrtho.near = 2f;
        cameraOrtho.far = 60f;

        // With no snapshot, the first invalidate(Camera) always aims the light camera.
        invalidate();
    }

    /**
     * The cast holds because the constructor passes a ShadowMapShaderProvider to the superclass.
     */
    public String getShadowType() {
        return ((ShadowMapShaderProvider) shaderProvider).shadowType;
    }

    public int getSize() {
        return shadowMapFrameBuffer.getTextureDescriptor().texture.getWidth();
    }

    @Override
    public Matrix4 getProjViewTrans() {
        // invalidateInternal fills combined directly rather than through Camera.update().
        return cameraOrtho.combined;
    }

    @Override
    public TextureDescriptor getDepthMap() {
        return shadowMapFrameBuffer.getTextureDescriptor();
    }

    /**
     * Degrees between two vectors, from the acos of their normalised dot product; both must be
     * non-zero, hence the check before its call.
     */
    private double angle(Vector3 v1, Vector3 v2) {
        return Math.acos(v1.dot(v2) / (v1.len() * v2.len())) * (180d / Math.PI);
    }

    public void invalidate() {
        synchronized (lock) {
            renderedState = null;
        }
    }

    /**
     * Returns true after re-aiming, and false when position and direction match the snapshot
     * exactly (size is not compared).
     */
    public boolean invalidate(Camera camera) {
        synchronized (lock) {
            if (renderedState != null && renderedState.equals(camera))
                return false;
        }

        // Measures how far the view tilts from the horizontal plane by comparing the direction
        // with its own XZ projection.
        // A view with no horizontal component counts as 90 degrees.
        final double shadowDirectionAngle = camera.direction.x == 0 && camera.direction.z == 0 ? 90d
                : angle(camera.direction, temp.set(camera.direction.x, 0, camera.direction.z));
        // Looking level or up keeps a factor of 1; looking down shrinks it quadratically with the
        // tilt, e.g. 45 degrees gives (1 - 0.5)^2 = 0.25.
        final double shadowSizeCoff = camera.direction.y >= 0 ? 1 : Math.pow(1 - shadowDirectionAngle / 90d, 2);
        // Camera height rounded up to a multiple of 10, at least 10: y = 5 gives 10, y = 25 gives
        // 30.
        final float shadowSizeRound = (float) (Math.ceil(Math.max(camera.position.y, 10) / 10f) * 10d);
        final double shadowSizeBase = shadowSizeCoff * 1.5 * (shadowSizeRound < 20 ? 1 : 4);
        // Trace at 45 degrees down: y = 5 gives 10 + 0.25 * 1.5 = 10.375; y = 25 gives 30 + 0.25 *
        // 1.5 * 4 = 31.5, capped to 30.
        final float shadowSize = Math.min(30, shadowSizeRound + (float) shadowSizeBase);

        synchronized (lock) {
            // A size of 30 or more becomes 40, the value invalidateInternal treats as the fixed
            // wide view.
            renderedState = new ShadowMapState(camera, shadowSize >= 30 ? 40 : shadowSize);
            invalidateInternal(renderedState);
        }

        return true;
    }

    public void getShadowCameraDirection(Vector3 position) {
        position.set(cameraOrtho.direction).nor();
    }

    private void invalidateInternal(ShadowMapState state) {
        // An ortho box reaching size units on each side of the target, with depth 0 to 80.
        cameraOrtho.projection.setToOrtho(-state.size, +state.size, -state.size, +state.size, 0, 80);
        // A downward light of length 40, tilted 9 degrees about X and then -7 about Z.
        cameraOrtho.direction.set(0, -40, 0).rotate(9, 1, 0, 0).rotate(-7, 0, 0, 1);
        cameraOrtho.up.set(1, 0, 0).rotate(9, 1, 0, 0).rotate(-7, 0, 0, 1);
        // Size 40 centres the map on the fixed point (40, 0, 40); any other size centres it on the
        // ground point 10 units ahead of the camera along its horizontal heading.
        if (state.size == 40)
            temp.set(40, 0, 40);
        else
            temp.set(state.cameraDirection.x, 0, state.cameraDirection.z).nor().scl(10).add(state.cameraPosition.x, 0, state.cameraPosition.z);
        // The light camera sits 40 units back along the light direction from the target, because
        // the direction has length 40.
        cameraOrtho.position.set(temp).sub(cameraOrtho.direction);
        cameraOrtho.view.setToLookAt(cameraOrtho.position, temp, cameraOrtho.up);
        cameraOrtho.combined.set(cameraOrtho.projection);
        // Matrix4.mul stores projection * view in its first argument.
        Matrix4.mul(cameraOrtho.combined.val, cameraOrtho.view.val);
    }

    @Override
    public void begin(Camera camera) {
        // The camera argument is ignored: geometry is always drawn from the light camera into the
        // shadow texture.
        shadowMapFrameBuffer.begin();
        super.begin(cameraOrtho);
    }

    @Override public void end() {
        super.end();
        // Unbinding after super.end() lets the batch flush its renderables into the shadow texture
        // first.
        shadowMapFrameBuffer.end();
    }

    @Override
    public void dispose() {
        super.dispose();
        shadowMapFrameBuffer.dispose();
    }

    /**
     * Copies rather than references, so later moves of the camera leave the snapshot unchanged.
     */
    private static class ShadowMapState {

        private final Vector3 cameraPosition = new Vector3();
        private final Vector3 cameraDirection = new Vector3();
        private final float size;

        private ShadowMapState(Camera camera, float size) {
            cameraPosition.set(camera.position);
            cameraDirection.set(camera.direction);
            this.size = size;
        }

        @Override public boolean equals(Object object) {
            if (!(object instanceof ShadowMapState))
                return false;

            ShadowMapState state = (ShadowMapState) object;
            return size == state.size
                    && state.cameraPosition.equals(cameraPosition)
                    && state.cameraDirection.equals(cameraDirection)
                    ;
        }

        /**
         * Exact float comparison, so any change in position or direction, however small, triggers
         * a re-aim.
         */
        public boolean equals(Camera camera) {
            return cameraPosition.equals(camera.position)
                    && cameraDirection.equals(camera.direction)
                    ;
        }
    }
}
