package com.obrera.library.widget.editor.editor3d.model.builder;

import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.widget.editor.editor3d.scene3d.RenderPlane;

/**
 * Shared pieces of the builders: the vertex layout, triangles turned to face a given normal, and
 * the one plane a model's faces share (null once two faces disagree).
 */
class BuilderTriangle {
    static final long ATTRIBUTES = VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates;

    private static final Vector3 edge1 = new Vector3();
    private static final Vector3 edge2 = new Vector3();

    private RenderPlane plane = null;
    private boolean planeMixed = false;

    /**
     * Adds the triangle counter-clockwise as seen from the side the normal points to.
     */
    static void triangle(MeshPartBuilder part, MeshPartBuilder.VertexInfo v1, MeshPartBuilder.VertexInfo v2, MeshPartBuilder.VertexInfo v3, Vector3 normal) {
        // edge1 and edge2 are static scratch vectors shared by all callers. Locking on edge1 keeps
        // concurrent calls from overwriting them.
        synchronized (edge1) {
            edge1.set(v2.position).sub(v1.position);
            edge2.set(v3.position).sub(v1.position);
            // The cross product of the edges points where the given winding faces. A negative dot
            // with the normal means it faces away, so two vertices are swapped.
            if (edge1.crs(edge2).dot(normal) < 0) {
                part.triangle(v1, v3, v2);
            } else {
                part.triangle(v1, v2, v3);
            }
        }
    }

    void addPlane(RenderPlane plane) {
        if (planeMixed) {
            return;
        }
        // A null plane or a differing one marks the model as mixed for good, and later calls are
        // ignored.
        if (plane == null || this.plane != null && !this.plane.equals(plane)) {
            planeMixed = true;
            this.plane = null;
            return;
        }
        this.plane = plane;
    }

    RenderPlane getPlane() {
        // When no plane was ever added, this is null as well.
        return planeMixed ? null : plane;
    }
}
