/*
 * Emits the triangles of one room wall in 3D through a WallBuilder callback: the two long faces,
 * the top, the reveals around openings, end caps, and short extension faces at corner joints.
 * build first checks that the wall has height and is visible. Then, depending on the part
 * constant, it builds the top, the hole reveals, and either an end cap or an extension pair at
 * each end, and finally both faces with their extensions. Every coordinate goes through
 * ItemLayout.to3DScale: plan x and y map to 3D x and z, and height maps to y. The same four
 * VertexInfo objects are rewritten for every triangle passed to the callback.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import android.graphics.Color;
import android.graphics.PointF;

import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.common.math.LineSegment;
import com.obrera.common.walls.WallsInfo;
import com.obrera.common.walls.WallsInfoWall;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.services.utility.Triangulator;
import com.obrera.library.widget.editor.editor3d.scene3d.RenderPlane;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BuilderWall {
    public static ItemMaterial material = new ItemMaterial(null, Color.rgb(200, 200, 200));

    private final WallsInfo info;
    private final WallsInfoWall wall;
    private final boolean closeTop;
    private final WallBuilder builder;
    /**
     * One of the PART_ constants, selecting which pieces build emits.
     */
    private final int part;

    public BuilderWall(WallsInfo info, WallsInfoWall wall, boolean closeTop, int part, WallBuilder builder) {
        this.info = info;
        this.wall = wall;
        this.closeTop = closeTop;
        this.builder = builder;
        this.part = part;
    }

    /**
     * A wall of zero height, or one flagged hidden, produces nothing, and build returns null for
     * it.
     */
    public boolean canBuild() {
        return info.getHeight() > 0 && !wall.getWall().isHidden();
    }

    public WallSideDrawInfo build() {
        if (!canBuild()) return null;

        // These four vertices are overwritten before every callback, so a WallBuilder has to take
        // their values during the call rather than keep the references.
        MeshPartBuilder.VertexInfo[] vis = new MeshPartBuilder.VertexInfo[] {
                new MeshPartBuilder.VertexInfo(),
                new MeshPartBuilder.VertexInfo(),
                new MeshPartBuilder.VertexInfo(),
                new MeshPartBuilder.VertexInfo()
        };

        WallSideDrawInfo sideInfo = new WallSideDrawInfo(info, wall);

        // The top and the hole reveals belong only to PART_ALL and PART_ALL_EXCEPT_SIDES.
        boolean isClosePartEnabled = part == PART_ALL || part == PART_ALL_EXCEPT_SIDES;

        if (isClosePartEnabled && closeTop) {
            buildTop(vis);
        }

        // Reveals need matching inside and outside hole lists of equal, non-zero count.
        if (isClosePartEnabled && sideInfo.holesInside != null && sideInfo.holesOutside != null && sideInfo.holesInside.length > 0 && sideInfo.holesInside.length == sideInfo.holesOutside.length) {
            buildWallHolesClose(vis, sideInfo);
        }

        WallsInfoWall previous = info.getPrevious(wall);
        // Slots 0 and 1 hold the start joint's first and second segments, and slots 2 and 3 the
        // end joint's; the outside face later takes 0 and 2, the inside face 1 and 3.
        LineSegment[] extensions = new LineSegment[] { null, null, null, null };

        if (isClosePartEnabled || part == PART_CLOSE_START || part == PART_CLOSE_END) {
            // The start is capped when it has no usable neighbour: none, a hidden one, or one
            // running straight back along this wall. Otherwise, a joint with more than one segment
            // gets extension faces, except when only the start cap was requested.
            if (previous == null || previous.getWall().isHidden() || previous.getMiddle().getDirection().isCollinearOpposite(wall.getMiddle().getDirection())) {
                buildWallClose(vis, true, wall.getStart());
            } else if (wall.getStart().length > 1 && part != PART_CLOSE_START) {
                extensions[0] = wall.getStart()[0];
                extensions[1] = wall.getStart()[1];
            }

            WallsInfoWall next = info.getNext(wall);

            // Same rule for the end, using the next wall.
            if (next == null || next.getWall().isHidden() || next.getMiddle().getDirection().isCollinearOpposite(wall.getMiddle().getDirection())) {
                buildWallClose(vis, false, wall.getEnd());
            } else if (wall.getEnd().length > 1 && part != PART_CLOSE_END) {
                extensions[2] = wall.getEnd()[0];
                extensions[3] = wall.getEnd()[1];
            }
        }

        buildWallSide(vis, sideInfo, true, extensions[0], extensions[2]);
        buildWallSide(vis, sideInfo, false, extensions[1], extensions[3]);

        return sideInfo;
    }

    private void buildTop(MeshPartBuilder.VertexInfo[] vis) {
        // The flat top sits at wall height and is triangulated from the wall's plan outline, with
        // each point passed through to3DScale first.
        Vector2[] path = wall.getPath();

        for (Vector2 p : path) {
            ItemLayout.to3DScale(p);
        }

        float[] mesh = Triangulator.triangulate(path, false);

        vis[0].setNor(0, 1, 0);
        vis[1].setNor(0, 1, 0);
        vis[2].setNor(0, 1, 0);

        float height = info.getHeight();
        // The render plane takes the height before it is converted to 3D scale.
        RenderPlane plane = new RenderPlane(height, 0);

        height = ItemLayout.to3DScale(height);

        // The triangulator returns x,y pairs, so each triangle spans six floats, and the plan y
        // becomes 3D z.
        for (int i = 0; i < mesh.length; i += 3 * 2) {
            builder.buildClose(
                    vis[0].setPos(mesh[i    ], height, mesh[i + 1]),
                    vis[1].setPos(mesh[i + 2], height, mesh[i + 3]),
                    vis[2].setPos(mesh[i + 4], height, mesh[i + 5]),
                    plane
            );
        }
    }

    /**
     * Lines each opening with a band of quads that joins its outline on the inside face to the
     * matching outline on the outside face.
     */
    private void buildWallHolesClose(MeshPartBuilder.VertexInfo[] vis, WallSideDrawInfo sideInfo) {
        LineSegment segDown = wall.getBottom();
        LineSegment segUp = wall.getTop();

        for (int i = 0; i < sideInfo.holesInside.length; i += 1) {
            float[] holesInside = sideInfo.holesInside[i];
            float[] holesOutside = sideInfo.holesOutside[i];

            // Outlines of different lengths cannot be paired point by point, so that opening gets
            // no reveal.
            if (holesInside.length != holesOutside.length) continue;

            PointF[] points = new PointF[] { new PointF(), new PointF(), new PointF(), new PointF() };

            Vector2 nor2 = new Vector2();
            Vector3 nor3 = new Vector3();

            // Points are x,y pairs: x is distance along the wall and y is height, as
            // setVertexProjection places them.
            for (int j = 0; j < holesInside.length; j += 2) {
                points[0].set(holesInside[j], holesInside[j + 1]);
                points[1].set(holesOutside[j], holesOutside[j + 1]);

                // k wraps back to the first point after the last, which closes the loop: for an
                // outline of 8 floats (four corners), j = 6 pairs with k = 0.
                int k = j == holesInside.length - 2 ? 0 : j + 2;

                points[2].set(holesInside[k], holesInside[k + 1]);
                points[3].set(holesOutside[k], holesOutside[k + 1]);

                // The normal is the outline edge direction turned by rotate90(-1), so it is
                // perpendicular to the edge within the wall plane.
                nor2.set(
                        points[2].x,
                        points[2].y
                ).sub(
                        points[0].x,
                        points[0].y
                ).nor().rotate90(-1);

                // Its along-wall component is laid along the top segment's direction, and its
                // height component stays as 3D y.
                nor3.set(nor2.x * segUp.getDirection().x, nor2.y, nor2.x * segUp.getDirection().y);

                // Inside points go on the top segment and outside points on the bottom one, the
                // same segments the inside and outside faces use.
                setVertexProjection(vis[0], segUp, points[0], nor3);
                setVertexProjection(vis[1], segDown, points[1], nor3);
                setVertexProjection(vis[2], segUp, points[2], nor3);
                setVertexProjection(vis[3], segDown, points[3], nor3);

                // Two triangles cover the quad between edge points 0 and 2 on one face and points
                // 1 and 3 on the other; no render plane is given.
                builder.buildClose(vis[3], vis[1], vis[0], null);
                builder.buildClose(vis[2], vis[3], vis[0], null);
            }
        }
    }

    /**
     * Moves from the segment start by point.x along its direction and lifts to point.y, both
     * converted to 3D scale.
     */
    private void setVertexProjection(MeshPartBuilder.VertexInfo vi, LineSegment seg, PointF point, Vector3 nor3) {
        float p = ItemLayout.to3DScale(point.x);

        vi.reset();
        vi.setNor(nor3);
        vi.setPos(
                ItemLayout.to3DScale(seg.getStart().x) + p * seg.getDirection().x,
                ItemLayout.to3DScale(point.y),
                ItemLayout.to3DScale(seg.getStart().y) + p * seg.getDirection().y
        );
    }

    /**
     * Closes a wall end with one vertical quad per segment of that joint, running from the ground
     * to wall height.
     */
    private void buildWallClose(MeshPartBuilder.VertexInfo[] vis, boolean isStartOfWall, LineSegment... segments) {
        // Only PART_ALL, or the close part matching this end, gets past this check; any other part
        // returns before drawing.
        if (part != PART_ALL && ((isStartOfWall && part != PART_CLOSE_START) || (!isStartOfWall && part != PART_CLOSE_END))) return;

        RenderPlane plane = null;

        for (LineSegment seg : segments) {
            Vector2 segStart, segEnd;
            segStart = ItemLayout.to3DScale(new Vector2(seg.getStart()));
            segEnd = ItemLayout.to3DScale(new Vector2(seg.getEnd()));

            // Start caps rotate the segment direction with rotate90(1), and end caps with
            // rotate90(-1).
            Vector2 nor2 = new Vector2(seg.getDirection()).rotate90(isStartOfWall ? 1 : -1);
            float height = ItemLayout.to3DScale(info.getHeight());

            for (MeshPartBuilder.VertexInfo vi : vis) {
                vi.setNor(nor2.x, 0, nor2.y);
            }

            // Corners run top-end, top-start, bottom-start, bottom-end, and are split into
            // triangles 0-1-2 and 0-2-3.
            vis[0].setPos(segEnd.x, height, segEnd.y);
            vis[1].setPos(segStart.x, height, segStart.y);
            vis[2].setPos(segStart.x, 0, segStart.y);
            vis[3].setPos(segEnd.x, 0, segEnd.y);

            // A render plane is attached only when the joint has a single segment.
            if (segments.length == 1) plane = new RenderPlane(seg, info.getOrigin(), 0);

            // End caps reverse the winding, to match their opposite normal.
            buildWallCloseTriangle(vis[0], vis[1], vis[2], !isStartOfWall, plane);
            buildWallCloseTriangle(vis[0], vis[2], vis[3], !isStartOfWall, plane);
        }
    }

    /**
     * Flipping reverses the vertex order once, then emits the triangle.
     */
    private void buildWallCloseTriangle(MeshPartBuilder.VertexInfo v0, MeshPartBuilder.VertexInfo v1, MeshPartBuilder.VertexInfo v2, boolean flipFaces, RenderPlane plane) {
        if (flipFaces) {
            buildWallCloseTriangle(v2, v1, v0, false, plane);
        } else {
            builder.buildClose(v0, v1, v2, plane);
        }
    }

    private void buildWallSide(MeshPartBuilder.VertexInfo[] vis, WallSideDrawInfo info, boolean isOutside, LineSegment extensionBefore, LineSegment extensionAfter) {
        // The outside face follows the wall's bottom segment and the inside face its top segment.
        LineSegment segment = isOutside ? wall.getBottom() : wall.getTop();

        Vector2 segDir = new Vector2(segment.getDirection());
        Vector2 segStart = ItemLayout.to3DScale(new Vector2(segment.getStart()));
        Vector2 nor2 = new Vector2(segment.getDirection()).rotate90(isOutside ? -1 : 1);
        Vector3 nor3 = new Vector3(nor2.x, 0, nor2.y);
        float segLen = ItemLayout.to3DScale(segment.getLength());
        // Face triangles come as x,y pairs in wall-face coordinates: x along the segment and y as
        // height.
        float[] triangles = isOutside ? info.trianglesOutside : info.trianglesInside;

        // vi0 to vi2 are the same objects as vis[0] to vis[2], so filling vis[j] in the loop below
        // updates the vertices passed to buildSide.
        MeshPartBuilder.VertexInfo
                vi0 = vis[0].setNor(nor3),
                vi1 = vis[1].setNor(nor3),
                vi2 = vis[2].setNor(nor3);

        // Face triangles are drawn only for PART_ALL or the matching side part; the extensions
        // below are tried whatever the part.
        if (part == PART_ALL || (part == PART_SIDE_OUTSIDE && isOutside) || (part == PART_SIDE_INSIDE && !isOutside)) {
            // Plane index 1 marks the outside face and 2 the inside face.
            RenderPlane plane = new RenderPlane(segment, this.info.getOrigin(), isOutside ? 1 : 2);

            for (int i = 0; i < triangles.length; i += 3 * 2) {
                for (int j = 0; j < 3; j += 1) {
                    int vi = i + j * 2;
                    float ux = ItemLayout.to3DScale(triangles[vi]);
                    float uz = ItemLayout.to3DScale(triangles[vi + 1]);

                    // The outside u is mirrored: with segLen 4 and ux 1, u is 3. v is the negated
                    // height.
                    vis[j].setUV(isOutside ? segLen - ux : ux, -uz)
                            .setPos(segStart.x + ux * segDir.x, uz, segStart.y + ux * segDir.y);
                }

                builder.buildSide(vi0, vi1, vi2, plane, isOutside);
            }
        }

        buildWallSideExtension(vis, isOutside, true, segLen, extensionBefore);
        buildWallSideExtension(vis, isOutside, false, segLen, extensionAfter);
    }

    /**
     * Extends a face into the corner joint with a vertical quad whose u coordinates continue the
     * face's own range.
     */
    private void buildWallSideExtension(MeshPartBuilder.VertexInfo[] vis, boolean isOutside, boolean isStart, float segWallLen, LineSegment segment) {
        // A missing or zero-length extension segment draws nothing.
        if (segment == null || segment.getLength() <= 0) return;

        Vector2 segStart = ItemLayout.to3DScale(new Vector2(segment.getStart()));
        Vector2 segEnd = ItemLayout.to3DScale(new Vector2(segment.getEnd()));

        Vector2 segDir = new Vector2(segment.getDirection());
        // rotate90 turns segDir itself, so segDir and nor2 are the same vector from here on.
        Vector2 nor2 = segDir.rotate90(isStart ? 1 : -1);
        float segWallHeight = ItemLayout.to3DScale(info.getHeight());
        float segExtLen = ItemLayout.to3DScale(segment.getLength());

        for (MeshPartBuilder.VertexInfo vi : vis) {
            vi.setNor(nor2.x, 0, nor2.y);
        }

        // Because + binds tighter than ?:, the extension length is added to ux2 only on the inside
        // and to ux1 only on the outside. For a wall of 4 and an extension of .5: outside start
        // gives ux2 = 4 and ux1 = 4.5; inside end gives ux1 = 4 and ux2 = 4.5; inside start gives
        // ux1 = 0 and ux2 = -.5.
        float
            ux2 = isOutside ? (isStart ? segWallLen : 0) : (isStart ? 0 : segWallLen) + segExtLen * (! isStart ? 1 : -1),
            ux1 = isOutside ? (isStart ? segWallLen : 0) + segExtLen * (isStart ? 1 : -1) : (isStart ? 0 : segWallLen);

        // Vertices 0 and 3 sit at the segment end and use ux1; vertices 1 and 2 sit at its start
        // and use ux2.
        vis[0].setPos(segEnd.x, segWallHeight, segEnd.y).setUV(ux1, -segWallHeight);
        vis[1].setPos(segStart.x, segWallHeight, segStart.y).setUV(ux2, -segWallHeight);
        vis[2].setPos(segStart.x, 0, segStart.y).setUV(ux2, 0);
        vis[3].setPos(segEnd.x, 0, segEnd.y).setUV(ux1, 0);

        // End extensions reverse the winding.
        buildWallSideExtensionTriangle(vis[0], vis[1], vis[2], isOutside, ! isStart);
        buildWallSideExtensionTriangle(vis[0], vis[2], vis[3], isOutside, ! isStart);
    }

    private void buildWallSideExtensionTriangle(MeshPartBuilder.VertexInfo v0, MeshPartBuilder.VertexInfo v1, MeshPartBuilder.VertexInfo v2, boolean isOutside, boolean flipFaces) {
        if (flipFaces) {
            buildWallSideExtensionTriangle(v2, v1, v0, isOutside, false);
        } else {
            // Extension triangles carry no render plane; isOutside is passed as buildSide's last
            // argument.
            builder.buildSide(v0, v1, v2, null, isOutside);
        }
    }

    /**
     * Receives every triangle this class produces: buildClose for the top, reveals and caps, and
     * buildSide for the faces and extensions.
     */
    public interface WallBuilder {
        void buildClose(final MeshPartBuilder.VertexInfo v1, final MeshPartBuilder.VertexInfo v2, final MeshPartBuilder.VertexInfo v3, final RenderPlane renderPlane);

        void buildSide(final MeshPartBuilder.VertexInfo v1, final MeshPartBuilder.VertexInfo v2, final MeshPartBuilder.VertexInfo v3, final RenderPlane renderPlane, boolean flipFaces);
    }

    /**
     * Values for part; only PART_ALL draws every piece.
     */
    public static final int PART_ALL = 0;
    public static final int PART_ALL_EXCEPT_SIDES = 1;
    public static final int PART_SIDE_OUTSIDE = 2;
    public static final int PART_SIDE_INSIDE = 3;
    public static final int PART_CLOSE_START = 4;
    public static final int PART_CLOSE_END = 5;

    /**
     * Source-retained annotation, discarded at compile time.
     */
    @Retention(value = RetentionPolicy.SOURCE)
    public @interface BuilderWallPart {}
}
