/*
 * Snaps windows onto the nearest room wall of a floor and records which wall each window is
 * attached to. A wall list is built from every room's wall outlines shifted into floor
 * coordinates. Each query point is matched against that list, and the winning wall's middle line
 * gives the window's position and rotation. Dragging uses start, then repeated move, then stop;
 * the bulk attach methods run the same move once per window at its current position. The wall
 * list, the current window and the scratch vectors are instance state reused across calls, so
 * calls must not interleave.
 */
package com.obrera.library.widget.editor.helper;

import android.util.Pair;

import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.common.math.LineSegment;
import com.obrera.common.walls.WallsInfoWall;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.item.helper.ItemLayout3DHelper;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

import java.util.ArrayList;
import java.util.List;

public class HelperAttachWindow {

    /**
     * Largest distance, in floor coordinate units, at which a wall still captures a point; a point
     * 60 away from every wall leaves the window detached.
     */
    private static final int SNAPPING_DISTANCE_WALL = 50;

    /**
     * Scratch objects below are reused on every call; vectorTemp and layout are overwritten by
     * several methods, so anything held in them is only valid until the next call.
     */
    private final HelperSnapping helperSnapping = new HelperSnapping();
    private final ItemLayout layout = new ItemLayout();
    private final Vector2 vector = new Vector2();
    private final Vector2 vectorResult = new Vector2();
    private final Vector2 vectorPoint = new Vector2();
    private final Vector2 vectorPointMove = new Vector2();
    private final Vector2 vectorItem = new Vector2();
    private final Vector2 vectorTemp = new Vector2();
    private final Vector3 vector3Temp = new Vector3();
    /**
     * Walls of all rooms on the floor last passed to initializeWallInfo; empty after stop, so
     * getNearest then finds nothing.
     */
    private WallsInfoWallSnap[] list = new WallsInfoWallSnap[0];

    /**
     * Window being placed; null after stop, which makes move return false.
     */
    private ItemWindow item = null;
    /**
     * Offset along the window's width axis between the grab point and the window position,
     * captured at start so the window keeps that offset while dragged; zero for bulk attach.
     */
    private float pointStartProjection = 0;

    public HelperAttachWindow() {
    }

    /**
     * True when any floor reported a changed attachment; every floor is still processed after the
     * first success.
     */
    public boolean attach(ItemProject project) {
        boolean success = false;
        for (Pair<Integer, ItemFloor> floorPair : project.getFloors(false)) {
            if (attach(floorPair.second)) {
                success = true;
            }
        }
        return success;
    }

    public boolean attach(ItemFloor floor) {
        return floor != null && attach(floor, floor.getWindows(), null);
    }

    public boolean attach(ItemFloor floor, ItemWindow window, ViewOptions viewOptions) {
        return attach(floor, new ItemWindow[]{window}, viewOptions);
    }

    /**
     * Re-attaches all windows of the room's parent, which is cast to ItemFloor.
     */
    public boolean attach(ItemRoom room) {
        return room != null && attach((ItemFloor) room.getParentItem());
    }

    private boolean attach(ItemFloor floor, ItemWindow[] windows, ViewOptions viewOptions) {
        return floor != null && attach(floor.getChildren(), windows, viewOptions);
    }

    /**
     * Runs a zero-offset move at each window's own position, so a window within range of a wall is
     * re-snapped onto it and one out of range is detached. The result turns true once any window
     * ends on a wall that differs from its previous one: no wall to a wall, or one wall to
     * another, counts; a wall to none does not.
     */
    private boolean attach(Item[] floor, ItemWindow[] windows, ViewOptions viewOptions) {
        // Built before the loop because move reads the list through getNearest.
        initializeWallInfo(floor);
        boolean result = false;
        for (ItemWindow item : windows) {
            // A null point gives a zero start projection, so the window lands exactly on the
            // projected point.
            initializeItem(item, null);
            String attachedTo = item.getAttachedTo();
            move(ItemLayout3DHelper.item(item, layout).getPosition(vectorTemp), viewOptions);
            // Only the first change matters; later windows are still moved but no longer compared.
            if (!result) {
                String attachedToNew = item.getAttachedTo();
                result = attachedToNew != null && (attachedTo == null || !attachedTo.equals(attachedToNew));
            }
        }
        return result;
    }

    /**
     * Order matters: initializeItem reads the window's current layout for the grab offset before
     * move changes it, and the wall list must exist before move queries it.
     */
    public void start(ItemFloor floor, ItemWindow item, Vector2 point, ViewOptions viewOptions) {
        initializeItem(item, point);
        initializeWallInfo(floor.getChildren());
        move(point, viewOptions);
    }

    public void stop() {
        item = null;
        list = new WallsInfoWallSnap[0];
    }

    /**
     * The attachment is updated on every call, cleared when no wall is in range, but the window is
     * only repositioned when a wall was found; the return value tells whether it snapped.
     */
    public boolean move(Vector2 point, ViewOptions viewOptions) {
        if (item == null) return false;
        // Copied so the nearest-wall search works on its own vector, independent of the caller's
        // point, which may be vectorTemp itself.
        WallsInfoWallSnap nearest = getNearest(vectorPointMove.set(point.x, point.y));
        item.setAttachedTo(nearest == null ? null : ((ItemWall) nearest.getWall()).getUid());
        if (nearest != null) {
            snap(nearest, vectorTemp.set(point.x, point.y), viewOptions);
            return true;
        }
        return false;
    }

    private void initializeItem(ItemWindow item, Vector2 point) {
        this.item = item;
        // Half the window's width along x, turned by 90 degrees: a width of 80 gives (0, 40), the
        // width axis in the window's unrotated frame.
        vectorItem.set(0.5f, 0).scl(item.getSize(vector3Temp).x).rotate(90);
        // Projects the offset from the window position to the grab point onto that axis turned by
        // the window's current rotation; the scalar is kept for snap.
        pointStartProjection = point == null ? 0 : LineSegment.Companion.project(vector.set(point).sub(item.getLayout(layout).getPosition(vectorTemp)), vectorTemp.set(vectorItem).rotate(layout.getRotationY()));
    }

    private void snap(WallsInfoWallSnap wallInfo, Vector2 point, ViewOptions viewOptions) {
        // The window is turned perpendicular to the wall: the wall direction's angle minus 90
        // degrees, so a wall running along +x (0 degrees) gives -90.
        float angle = vector.set(wallInfo.getMiddle().getDirection()).angle() - 90;
        vectorPoint.set(point);
        // Foot of the point on the middle line: the wall start plus the normalized direction
        // scaled by LineSegment.project of the point's offset from the start.
        vectorResult
                .set(vector).nor()
                .scl(LineSegment.Companion.project(vectorPoint.sub(wallInfo.getMiddle().getStart()), vector))
                .add(wallInfo.getMiddle().getStart());
        // Shifts the result back by the stored grab offset along the window's width axis at the
        // wall angle, so the grabbed spot rather than the window position lands on the projected
        // point.
        if (pointStartProjection != 0) {
            vectorResult.sub(vectorTemp.set(vectorItem).rotate(angle).nor().scl(pointStartProjection));
        }
        // Grid snapping only runs when view options are given; the floor-wide attach passes null,
        // so windows stay exactly on the projection.
        if (viewOptions != null) {
            helperSnapping.snapToGridAxisPointOnLineSegment(viewOptions, vectorResult, wallInfo.getMiddle());
        }
        // Rotation and position go into the scratch layout and are stored on the window in one
        // setLayout call.
        item.setLayout(item.getLayout(layout).setRotationY(angle).setPosition(vectorResult));
    }

    /**
     * Returns the wall with the smallest distance below SNAPPING_DISTANCE_WALL, or null; on equal
     * distances the earlier wall in the list wins.
     */
    private WallsInfoWallSnap getNearest(Vector2 point) {
        WallsInfoWallSnap nearest = null;
        Float nearestDistance = null;
        for (WallsInfoWallSnap item : list) {
            // A point inside the wall outline counts as distance 0 and skips the line checks.
            float distance = item.polygon.contains(point.x, point.y)
                    ? 0
                    : helperSnapping.getDistanceSegmentPoint(item.getMiddle().getStart(), item.getMiddle().getEnd(), point);

            // Distance is the minimum over the middle, bottom and top lines, each further line
            // checked only while the distance is still positive; middle 40, bottom 25, top 30
            // gives 25.
            if (distance > 0 && (distance = Math.min(distance, helperSnapping.getDistanceSegmentPoint(item.getBottom().getStart(), item.getBottom().getEnd(), point))) > 0) {
                distance = Math.min(distance, helperSnapping.getDistanceSegmentPoint(item.getTop().getStart(), item.getTop().getEnd(), point));
            }
            if (distance < SNAPPING_DISTANCE_WALL && (nearestDistance == null || distance < nearestDistance)) {
                nearestDistance = distance;
                nearest = item;
            }
        }
        return nearest;
    }

    /**
     * Room wall segments are relative to the room, so each is shifted by the room's position;
     * items other than rooms are ignored.
     */
    private void initializeWallInfo(Item[] floor) {
        List<WallsInfoWallSnap> list = new ArrayList<>();
        for (Item item : floor) {
            if (!(item instanceof ItemRoom)) {
                continue;
            }
            ItemRoom room = (ItemRoom) item;
            WallsInfoWall[] walls = room.getWallsInfo().get();
            room.getLayout(layout).getPosition(vectorTemp);

            for (WallsInfoWall wall : walls) {
                list.add(new WallsInfoWallSnap(wall, vectorTemp));
            }
        }
        this.list = list.toArray(new WallsInfoWallSnap[0]);
    }

    /**
     * Copy of a wall info whose top, middle, bottom, start and end segments are translated into
     * floor coordinates, plus an outline polygon for containment tests.
     */
    private static class WallsInfoWallSnap extends WallsInfoWall {

        private final Polygon polygon;

        private WallsInfoWallSnap(WallsInfoWall wall, Vector2 origin) {
            super(
                    wall.getWall(),
                    createWithOrigin(wall.getTop(), origin),
                    createWithOrigin(wall.getMiddle(), origin),
                    createWithOrigin(wall.getBottom(), origin),
                    createWithOrigin(wall.getStart(), origin),
                    createWithOrigin(wall.getEnd(), origin)
            );
            // Built after super so the polygon comes from the translated segments.
            this.polygon = new Polygon(getPolygonPoints(false));
        }

        private static LineSegment[] createWithOrigin(LineSegment[] segments, Vector2 origin) {
            // Null segment arrays stay null.
            if (segments == null) return null;
            LineSegment[] segmentsNew = new LineSegment[segments.length];
            for (int i = 0; i < segments.length; i++) {
                segmentsNew[i] = createWithOrigin(segments[i], origin);
            }
            return segmentsNew;
        }

        private static LineSegment createWithOrigin(LineSegment segment, Vector2 origin) {
            // New vectors are created so the room's own wall segments stay unchanged.
            return new LineSegment(new Vector2(segment.getStart()).add(origin), new Vector2(segment.getEnd()).add(origin));
        }
    }
}
