/*
 * Keeps a first-person camera clear of walls after a move. The check works on the XZ plane: it
 * compares the position before and after the move against the obstacles. A new position close to
 * an open door's span is accepted as is. Otherwise the nearest wall is found, and if the camera is
 * within 70 units of the wall's thickness it is pushed out and slid along that wall. If that lands
 * it too close to another wall, it stays at its old position. All scratch vectors are fields
 * reused on every call, so a returned vector is only valid until the next call.
 */
package com.obrera.library.widget.editor.editor3d.controller.navigation;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.common.math.LineSegment;
import com.obrera.library.model.item.ItemDoor;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3DRenderData;

@SuppressWarnings("FieldCanBeLocal")
class HelperNavigationFirstPersonMovement {
    /**
     * Clearance kept beyond a wall's thickness; the slightly smaller variant is the tolerance used
     * when checking other walls after sliding.
     */
    private static final float
            MINIMUM_DISTANCE = 70f,
            MINIMUM_DISTANCE_WITH_ERROR = MINIMUM_DISTANCE - .01f;
    private final Vector3[]
            tempPositions = new Vector3[]{new Vector3(), new Vector3()};
    private final Vector2[]
            tempSegment = new Vector2[]{new Vector2(), new Vector2()};
    private final Vector3
            temp3 = new Vector3();
    private final Vector2
            tempPositionOld = new Vector2(),
            tempPositionNew = new Vector2(),
            tempPosition = new Vector2(),
            tempDirection = new Vector2();
    private final Vector2
            tempNearest = new Vector2();
    private final Vector2
            tempAlongWall = new Vector2(),
            tempAlongWallPointOnWall = new Vector2(),
            tempAlongWallDirection = new Vector2();
    private final Vector2
            tempRepelFromWall = new Vector2();
    private final ItemLayout
            tempDoorPointsLayout = new ItemLayout();
    private final Vector2
            tempDoorPointsHalf = new Vector2();
    private final Vector3
            tempDoorPoints = new Vector3();
    private final Vector2
            tempPositionMovingThroughDoor = new Vector2();
    private final Vector2
            tempDistanceToDoor = new Vector2(),
            tempDistanceToDoorVector = new Vector2();

    void move(NavigationState state, Scene3DRenderData.NavigationObstacle[] obstacles, boolean target, double x, double y) {
        // Slot 0 holds the position before the move and slot 1 the position after it.
        state.getPosition(tempPositions[0]);

        if (target) {
            state.moveTarget(x, y);
        } else {
            state.movePosition(x, y);
        }

        final Vector3 adjustedPosition = moveAroundObstacles(obstacles, tempPositions[0], state.getPosition(tempPositions[1]));

        if (adjustedPosition != null) {
            state.setPosition(adjustedPosition);
        }
    }

    private Vector3 moveAroundObstacles(Scene3DRenderData.NavigationObstacle[] obstacles, Vector3 oldPosition, Vector3 newPosition) {
        if (obstacles == null || obstacles.length == 0) {
            return null;
        }

        // Java evaluates arguments left to right, so `temp3.z` is read after the subtraction; this
        // gives the XZ movement used later by `moveAlongWall`.
        tempDirection.set(temp3.set(newPosition).sub(oldPosition).x, temp3.z);

        final boolean isOpenDoor = isMovingThroughOpenDoor(obstacles, newPosition);

        if (isOpenDoor) {
            return null;
        }

        return moveAroundWalls(obstacles, oldPosition, newPosition);
    }

    /**
     * Only open doors count, and a door counts only when the position projects inside its span.
     * The wall whose uid ends `attachedTo`, if it is visible, has its thickness subtracted. For
     * example, 90 from the door with a 30-thick wall gives 60, below 70, so the move is allowed.
     */
    private boolean isMovingThroughOpenDoor(Scene3DRenderData.NavigationObstacle[] obstacles, Vector3 newPosition) {
        tempPositionMovingThroughDoor.set(newPosition.x, newPosition.z);

        Scene3DRenderData.NavigationObstacle
                doorMin = null,
                wallMin;
        Float
                distanceMin = null;

        for (final Scene3DRenderData.NavigationObstacle door : obstacles) {
            if (door.item instanceof ItemDoor && !((ItemDoor)door.item).getClosed()) {

                final String attachedTo = ((ItemDoor)door.item).getAttachedTo();
                wallMin = null;

                if (attachedTo != null) {
                    for (final Scene3DRenderData.NavigationObstacle wall : obstacles) {
                        if (wall.item instanceof ItemWall && !((ItemWall)wall.item).hidden && attachedTo.endsWith(wall.item.getUid())) {
                            wallMin = wall;
                            break;
                        }
                    }
                }

                final Float doorDistance = getDistanceToDoor(getDoorPoints((ItemDoor)door.item, tempSegment), tempPositionMovingThroughDoor);

                if (doorDistance != null) {
                    final float distance = wallMin != null ? doorDistance - wallMin.getWallThicknessForPosition(newPosition) : doorDistance;

                    if (distanceMin == null || distance < distanceMin) {
                        distanceMin = distance;
                        doorMin = door;
                    }
                }
            }
        }

        // `distanceMin` is set whenever `doorMin` is, so unboxing it here cannot meet null.
        return doorMin != null && distanceMin < MINIMUM_DISTANCE;
    }

    private Vector3 moveAroundWalls(Scene3DRenderData.NavigationObstacle[] obstacles, Vector3 oldPosition, Vector3 newPosition) {
        tempPositionOld.set(oldPosition.x, oldPosition.z);
        tempPosition.set(newPosition.x, newPosition.z);

        Scene3DRenderData.NavigationObstacle
                wallMin = null;
        Float
                distanceMin = null;

        for (final Scene3DRenderData.NavigationObstacle wall : obstacles) {
            if (wall.item instanceof ItemWall) {
                final Vector2 nearest = getNearestPointOnSegment(getWallPoints((ItemWall)wall.item, tempSegment), tempPosition, tempNearest);
                // Thickness is taken at the old position for every wall, and the wall with the
                // smallest clearance wins.
                final float distance = nearest.dst(tempPosition) - wall.getWallThicknessForPosition(oldPosition);

                if (distanceMin == null || distance < distanceMin) {
                    distanceMin = distance;
                    wallMin = wall;
                }
            }
        }

        if (wallMin == null) {
            return null;
        }

        // Recomputed because later loop iterations overwrote `tempSegment` and `tempNearest`.
        getNearestPointOnSegment(getWallPoints((ItemWall)wallMin.item, tempSegment), tempPosition, tempNearest);

        final float wallThickness = wallMin.getWallThicknessForPosition(oldPosition);
        final Vector2 nearest = tempNearest;
        final float distance = nearest.dst(tempPosition) - wallThickness;

        if (distance < MINIMUM_DISTANCE) {
            // Repel first and then slide, so the slide starts from a point exactly thickness plus
            // 70 from the wall.
            moveRepelFromWall(tempSegment, tempPositionOld, tempPositionNew, wallThickness);
            moveAlongWall(tempSegment, tempDirection, tempPositionOld, tempPositionNew, wallThickness);

            for (final Scene3DRenderData.NavigationObstacle wall : obstacles) {
                if (wall != wallMin && wall.item instanceof ItemWall) {
                    final Vector2 nearestNew = getNearestPointOnSegment(getWallPoints((ItemWall)wall.item, tempSegment), tempPositionNew, tempNearest);
                    // Thickness is not subtracted here; any other wall whose centerline is nearer
                    // than the tolerance cancels the whole move.
                    final float distanceNew = nearestNew.dst(tempPositionNew);

                    if (distanceNew < MINIMUM_DISTANCE_WITH_ERROR) {
                        tempPositionNew.set(tempPositionOld);
                        break;
                    }
                }
            }

            // Height is kept from the old position; only x and z are adjusted.
            return temp3.set(tempPositionNew.x, oldPosition.y, tempPositionNew.y);
        }

        return null;
    }

    private Vector2 moveRepelFromWall(Vector2[] segment, Vector2 oldPosition, Vector2 newPosition, float wallThickness) {
        getNearestPointOnSegment(segment, oldPosition, tempRepelFromWall);

        // Places the result on the line from the wall's nearest point through the old position, at
        // thickness plus 70 away. If the old position lies on the wall, the zero vector stays zero
        // and the result is the nearest point itself.
        return newPosition
                .set(oldPosition)
                .sub(tempRepelFromWall)
                .nor()
                .scl(wallThickness + MINIMUM_DISTANCE)
                .add(tempRepelFromWall);
    }

    private Vector2 moveAlongWall(Vector2[] segment, Vector2 movement, Vector2 oldPosition, Vector2 newPosition, float wallThickness) {
        tempAlongWallDirection.set(segment[1]).sub(segment[0]).nor();
        final float length = movement.len();

        getNearestPointOnSegment(segment, newPosition, tempAlongWallPointOnWall);

        if (tempAlongWallPointOnWall.equals(segment[0]) || tempAlongWallPointOnWall.equals(segment[1])) {
            // at a wall end: circle around the end point
            final boolean side = tempAlongWall.set(tempAlongWallPointOnWall).sub(oldPosition).angleRad(movement) > 0;

            // The arc length matches the movement length: thickness 30 gives radius 100, so a move
            // of 10 turns 0.1 radians around the end point.
            final float radius = wallThickness + MINIMUM_DISTANCE;
            final float angle = length / radius;
            return newPosition
                    .set(tempAlongWall
                            .set(newPosition)
                            .sub(tempAlongWallPointOnWall)
                            .nor()
                            .scl(radius)
                            .rotateRad(angle * (side ? 1 : -1))
                            .add(tempAlongWallPointOnWall)
                    );
        } else {
            // Slides in whichever wall direction the movement leans toward, stopping at that end
            // point. A move of 20 with the end 5 away slides only 5.
            final boolean side = movement.dot(tempAlongWallDirection) >= 0;
            final Vector2 sideVertex = side ? segment[1] : segment[0];
            final float sideLength = tempAlongWall.set(sideVertex).sub(tempAlongWallPointOnWall).len();
            return newPosition.add(tempAlongWallDirection.scl(Math.min(sideLength, length) * (side ? 1 : -1)));
        }
    }

    private Vector2 getNearestPointOnSegment(Vector2[] segment, Vector2 to, Vector2 out) {
        return Intersector.nearestSegmentPoint(segment[0], segment[1], to, out);
    }

    private Vector2[] getWallPoints(ItemWall wall, Vector2[] result) {
        wall.getPoint(result[0], true, true);
        wall.getPoint(result[1], true, false);
        return result;
    }

    private Vector2[] getDoorPoints(ItemDoor door, Vector2[] result) {
        // Half the door width, rotated by its Y rotation plus 90 degrees. `getLayout` also fills
        // `tempDoorPointsLayout`, which the next line reads for the door's center.
        tempDoorPointsHalf
                .set(0.5f, 0)
                .scl(door.getSize(tempDoorPoints).x)
                .rotate(door.getLayout(tempDoorPointsLayout).getRotationY() + 90);
        result[1].set(tempDoorPointsLayout.getPosition(result[0]));
        result[0].sub(tempDoorPointsHalf);
        result[1].add(tempDoorPointsHalf);
        return result;
    }

    private Float getDistanceToDoor(Vector2[] segment, Vector2 nearest) {
        // The projection is compared against the segment length, so positions beyond either end of
        // the door get no distance.
        final float project = LineSegment.Companion.project(tempDistanceToDoor.set(nearest).sub(segment[0]), tempDistanceToDoorVector.set(segment[1]).sub(segment[0]));

        if (project < 0 || project > tempDistanceToDoorVector.len()) {
            return null;
        } else {
            return getNearestPointOnSegment(segment, nearest, tempDistanceToDoor).dst(nearest);
        }
    }
}
