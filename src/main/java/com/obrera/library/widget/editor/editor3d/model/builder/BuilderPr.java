package com.obrera.library.widget.editor.editor3d.model.builder;

import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.ItemPr;

/**
 * Emits the faces of a parametric item as quads: for a box, a unit cube around the origin with
 * the faces top, bottom, left, right, front and back, which are also the material indices. The
 * corners of each quad go counter-clockwise as seen from outside; texture coordinates run over
 * the face's real size given by scale (plan x, y and height).
 */
public class BuilderPr {
    /**
     * Per face: normal, then the u and v axes, with u × v = normal.
     */
    private static final float[][] FACES = {
            {0, 1, 0, 1, 0, 0, 0, 0, -1},
            {0, -1, 0, 1, 0, 0, 0, 0, 1},
            {-1, 0, 0, 0, 0, 1, 0, 1, 0},
            {1, 0, 0, 0, 0, -1, 0, 1, 0},
            {0, 0, 1, 1, 0, 0, 0, 1, 0},
            {0, 0, -1, -1, 0, 0, 0, 1, 0},
    };

    private final ItemPr item;
    private final Vector3 scale;
    private final QuadBuilder builder;

    public BuilderPr(ItemPr item, Vector3 scale, QuadBuilder builder) {
        this.item = item;
        this.scale = scale;
        this.builder = builder;
    }

    public void build() {
        // Only boxes produce faces. Any other type adds nothing to the builder.
        if (!ItemPr.TYPE_BOX.equals(item.type)) {
            return;
        }
        final float[] x = new float[4], y = new float[4], z = new float[4], u = new float[4], v = new float[4];
        // Corner offsets along u and v are (-,-), (+,-), (+,+), (-,+). This is counter-clockwise
        // in the u, v plane, and because u × v is the normal it is counter-clockwise seen from
        // outside.
        final float[] s = {-0.5f, 0.5f, 0.5f, -0.5f}, t = {-0.5f, -0.5f, 0.5f, 0.5f};

        for (int face = 0; face < FACES.length; face++) {
            final float[] f = FACES[face];
            final float sizeU = getScale(f[3], f[4], f[5]);
            final float sizeV = getScale(f[6], f[7], f[8]);

            for (int i = 0; i < 4; i++) {
                // A corner is normal·0.5 + u·s + v·t. For the top face, corner 0 is (0,0.5,0) +
                // (-0.5,0,0) + (0,0,0.5) = (-0.5, 0.5, 0.5).
                x[i] = f[0] * 0.5f + f[3] * s[i] + f[6] * t[i];
                y[i] = f[1] * 0.5f + f[4] * s[i] + f[7] * t[i];
                z[i] = f[2] * 0.5f + f[5] * s[i] + f[8] * t[i];
                // u runs from 0 to sizeU and v from 0 to sizeV. For example, the front face of a
                // box 2 wide and 3 high gets u 0 to 2 and v 0 to 3.
                u[i] = (s[i] + 0.5f) * sizeU;
                v[i] = (t[i] + 0.5f) * sizeV;
            }

            // All faces go into mesh 0, and the face index doubles as the material index.
            builder.quad(
                    x[0], y[0], z[0], u[0], v[0],
                    x[1], y[1], z[1], u[1], v[1],
                    x[2], y[2], z[2], u[2], v[2],
                    x[3], y[3], z[3], u[3], v[3],
                    f[0], f[1], f[2], face, 0);
        }
    }

    /**
     * The 3D x axis is plan x, the 3D y axis is the height (plan z) and the 3D z axis is plan y.
     */
    private float getScale(float ax, float ay, float az) {
        // For example, the axis (0, 0, ±1) picks scale.y, and (0, 1, 0) picks scale.z.
        return Math.abs(ax) * scale.x + Math.abs(ay) * scale.z + Math.abs(az) * scale.y;
    }

    public interface QuadBuilder {
        void quad(float x1, float y1, float z1, float u1, float v1,
                  float x2, float y2, float z2, float u2, float v2,
                  float x3, float y3, float z3, float u3, float v3,
                  float x4, float y4, float z4, float u4, float v4,
                  float nx, float ny, float nz, int material, int mesh);
    }
}
