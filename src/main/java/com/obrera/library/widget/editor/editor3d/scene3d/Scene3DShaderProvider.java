/*
 * Supplies shaders for the 3D scene, built from raw resource sources with shadow defines taken
 * from the renderable's environment. Any shader it already built that can render a renderable is
 * reused. A failed compile is logged with both sources, the calling thread waits until that log
 * record is saved and posted, and a GdxRuntimeException is then thrown.
 */
package com.obrera.library.widget.editor.editor3d.scene3d;

import android.content.Context;
import android.opengl.GLES20;

import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.obrera.library.R;
import com.obrera.library.model.LogRecord;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.services.ReflectionSupport;
import com.obrera.library.widget.editor.editor3d.shadows.ShadowMapBatch;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import org.apache.commons.io.IOUtils;

import rx.Subscriber;

public class Scene3DShaderProvider extends DefaultShaderProvider {

    private final Context context;
    private final LogRecordManager logRecordManager;
    final private List<Shader> shaders = new ArrayList<>();
    /**
     * Tracks the color write mask so clearColorMask calls glColorMask only when writes are off.
     * These fields belong to the provider that is passed to each Scene3DShader it creates.
     */
    boolean currentColorMask = true;
    float currentLineWidth = 1f;
    Vector3 shadowCameraDirection = new Vector3();

    Scene3DShaderProvider(Context context, LogRecordManager logRecordManager) {
        this.context = context;
        this.logRecordManager = logRecordManager;
    }

    void clearColorMask() {
        if (currentColorMask) return;
        currentColorMask = true;
        GLES20.glColorMask(true, true, true, true);
    }

    public static String readShader(Context context, int id) {
        try {
            // Reads the raw resource as text in the platform default charset; an IOException
            // becomes a GdxRuntimeException that names the resource id.
            return IOUtils.toString(context.getResources().openRawResource(id), Charset.defaultCharset());
        } catch (IOException e) {
            throw new GdxRuntimeException("Error reading shader from resource: " + id);
        }
    }

    @Override
    protected Shader createShader(Renderable renderable) {
        for (Shader shader : shaders) {
            if (shader.canRender(renderable)) return shader;
        }

        // The environment is cast to Scene3DEnvironmentWithShadow. With no environment, no shadow
        // map, or shadow type NONE, no defines are added.
        Scene3DEnvironmentWithShadow env = (Scene3DEnvironmentWithShadow) renderable.environment;
        ShadowMapBatch shadowLight = env == null ? null : env.getShadowMapRenderer();
        // For shadow type T and map size 2048, the fragment source is prefixed with #define
        // SHADOW_T and #define TEXEL_SIZE 1.0 / 2048.0.
        String defineShadowType = shadowLight == null || "NONE".equals(shadowLight.getShadowType()) ? "" :
                "#define SHADOW_" + shadowLight.getShadowType() + "\n#define TEXEL_SIZE 1.0 / " + shadowLight.getSize() + ".0\n";
        DefaultShader.Config config = new DefaultShader.Config(readShader(context, R.raw.shader_vertex), defineShadowType + readShader(context, R.raw.shader_fragment));
        // The same DefaultShader prefix goes in front of both sources, so both stages see the same
        // feature defines for this renderable.
        String prefix = DefaultShader.createPrefix(renderable, config);
        String vertexShader = prefix + config.vertexShader;
        String fragmentShader = prefix + config.fragmentShader;

        ShaderProgram shaderProgram = new ShaderProgram(vertexShader, fragmentShader);
        if (shaderProgram.isCompiled()) {
            Shader shader = new Scene3DShader(renderable, config, shaderProgram, this);
            shaders.add(shader);
            return shader;
        }

        // The private shader handles are read by reflection only so they can go into the log.
        int vertexShaderHandle = (int) ReflectionSupport.INSTANCE.getFieldValue(shaderProgram, ShaderProgram.class, "vertexShaderHandle");
        int fragmentShaderHandle = (int) ReflectionSupport.INSTANCE.getFieldValue(shaderProgram, ShaderProgram.class, "fragmentShaderHandle");
        LogRecord logRecord = new LogRecord("shader_compilation", shaderProgram.getLog() + " (vertex: " + vertexShaderHandle + ", fragment: " + fragmentShaderHandle + ")\nVertex shader:\n" + vertexShader + "\nFragment shader:\n" + fragmentShader);
        // wait until the log record is saved and posted before failing
        final CyclicBarrier barrier = new CyclicBarrier(2);
        logRecordManager.saveAndPost(logRecord).subscribe(new Subscriber<Void>() {
            @Override
            public void onCompleted() {
                try {
                    // Second party of the barrier. It is reached on completion and, through
                    // onError, on failure, so the waiting thread is released either way.
                    barrier.await();
                } catch (Exception ex) {
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // ignored
                onCompleted();
            }

            @Override
            public void onNext(Void aVoid) {
                // ignored
            }
        });
        try {
            // Blocks until the subscriber reaches the barrier; interruption or a broken barrier is
            // swallowed so the exception below is still thrown.
            barrier.await();
        } catch (Exception ex) {
        }
        throw new GdxRuntimeException("Shader error: " + logRecord.data);
    }

    @Override
    public void dispose() {
        // Forgets this class's own cached shaders before the base class disposes its list.
        shaders.clear();
        super.dispose();
    }
}
