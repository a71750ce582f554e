/*
 * Collects triangles as space-separated text and writes them as a mesh inside a state element
 * bound to a shader. Each triangle adds three new vertices, so vertices are never shared. It also
 * records their indices, a vertex count of 3 and, when enabled, three UV pairs. Positions and
 * normals have z negated, and UVs have v negated, as they are stored.
 */
package com.obrera.library.model.converter.xml.cycles;

import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.services.XmlBuilder;

class BuilderTriangles {

    private final StringBuilder vertices = new StringBuilder();
    private final StringBuilder normals = new StringBuilder();
    private final StringBuilder verts = new StringBuilder();
    private final StringBuilder nVerts = new StringBuilder();
    private final StringBuilder UVs;
    /**
     * Number of vertices added so far, which is also the index the next vertex receives.
     */
    private int verticesTotal = 0;

    BuilderTriangles(boolean uvs) {
        this.UVs = uvs ? new StringBuilder() : null;
    }

    BuilderTriangles add(MeshPartBuilder.VertexInfo vertex1, MeshPartBuilder.VertexInfo vertex2, MeshPartBuilder.VertexInfo vertex3) {
        // Arguments are evaluated left to right, so the three vertices get consecutive indices in
        // the given order before the triangle records them.
        return add(add(vertex1.position, vertex1.normal), add(vertex2.position, vertex2.normal), add(vertex3.position, vertex3.normal), vertex1.uv, vertex2.uv, vertex3.uv);
    }

    void create(XmlBuilder builder, String shader) {
        // With no triangles nothing is written, not even the state element.
        if (verticesTotal <= 0) {
            return;
        }

        builder
                .begin("state")
                .set("shader", shader).begin("mesh")
                .set("P", vertices.toString())
                .set("verts", verts.toString())
                .set("nverts", nVerts.toString());

        if (normals.length() > 0) {
            builder.set("N", normals.toString());
        }
        if (UVs != null) {
            builder.set("UV", UVs.toString());
        }
        builder
                .end("mesh")
                .end("state");
    }

    private BuilderTriangles add(int vertex1, int vertex2, int vertex3, Vector2 UV1, Vector2 UV2, Vector2 UV3) {
        verts.append(vertex1).append(' ').append(vertex2).append(' ').append(vertex3).append(' ');
        nVerts.append("3 ");
        return add(UV1).add(UV2).add(UV3);
    }

    private int add(Vector3 position, Vector3 normal) {
        return add(position.x, position.y, position.z, normal.x, normal.y, normal.z);
    }

    private int add(float x, float y, float z, float nx, float ny, float nz) {
        // z is negated for both position and normal, so a point at z 2 is written as -2.
        vertices.append(x).append(' ').append(y).append(' ').append(-z).append(' ');
        normals.append(nx).append(' ').append(ny).append(' ').append(-nz).append(' ');
        // Post-increment returns this vertex's own index, so the first vertex gets 0.
        return verticesTotal++;
    }

    private BuilderTriangles add(Vector2 texCoord) {
        return add(texCoord.x, texCoord.y);
    }

    private BuilderTriangles add(float x, float y) {
        if (UVs != null) {
            // v is negated, so a UV of (0.5, 0.25) is written as "0.5 -0.25 ".
            UVs.append(x).append(' ').append(-y).append(' ');
        }
        return this;
    }
}
