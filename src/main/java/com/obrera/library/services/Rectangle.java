/*
 * Models a possibly rotated rectangle as four mutable corner vectors, where top means the smaller
 * y. set places an axis-aligned box around a center; rotate, translate and contains walk the
 * corners through the vertexes array; and the side helpers map each Side to a start corner and an
 * end corner. A single scratch vector, temp, is shared by most methods, so a value returned in
 * temp is overwritten by the next call and an instance is not meant for concurrent use.
 */
package com.obrera.library.services;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector2;

public class Rectangle {
    private final Vector2 topLeft, topRight, bottomLeft, bottomRight;
    private final Vector2 temp = new Vector2();
    private final Vector2[] vertexes;

    public enum Side {
        Left,
        Top,
        Right,
        Bottom
    }

    public Rectangle() {
        topLeft = new Vector2(-1, -1);
        topRight = new Vector2(1, -1);
        bottomLeft = new Vector2(-1, 1);
        bottomRight = new Vector2(1, -1);

        // vertexes holds the same corner objects as the named fields, in the order bottomLeft,
        // topLeft, topRight, bottomRight, which forms a closed loop around the shape; changes made
        // through either path are seen by the other.
        vertexes = new Vector2[]{bottomLeft, topLeft, topRight, bottomRight};
    }

    public Rectangle set(float width, float height) {
        // temp serves as the origin center; set reads center.x and center.y before it writes any
        // corner, so reusing temp here is harmless.
        return set(temp.set(0, 0), width, height);
    }

    public Rectangle set(Vector2 center, Vector2 size) {
        return set(center, size.x, size.y);
    }

    public Rectangle set(Vector2 center, float width, float height) {
        // For center (10,10), width 4 and height 2, this gives topLeft (8,9), topRight (12,9),
        // bottomLeft (8,11) and bottomRight (12,11).
        topLeft.set(center.x - width / 2, center.y - height / 2);

        topRight.set(topLeft.x + width, topLeft.y);
        bottomLeft.set(topLeft.x, topLeft.y + height);
        bottomRight.set(topRight.x, bottomLeft.y);

        return this;
    }

    public Rectangle set(Rectangle rect) {
        // Coordinates are copied rather than the vectors shared, so the two rectangles stay
        // independent afterwards.
        topLeft.set(rect.topLeft);
        topRight.set(rect.topRight);
        bottomLeft.set(rect.bottomLeft);
        bottomRight.set(rect.bottomRight);

        return this;
    }

    public Rectangle rotate(float degrees) {
        // The center is taken once, before any corner moves, so every corner turns about the same
        // point.
        var center = getCenter(temp);

        for (var vector : vertexes) {
            vector
                    .sub(center)
                    .rotate(degrees)
                    .add(center);
        }

        return this;
    }

    public Rectangle translate(Vector2 vector) {
        for (var v : vertexes) {
            v.add(vector);
        }

        return this;
    }

    public Vector2 getCenter(Vector2 out) {
        // This is the midpoint of the topLeft-bottomRight diagonal; for (8,9) and (12,11) it gives
        // (10,10).
        return out.set(bottomRight)
                .sub(topLeft)
                .scl(.5f)
                .add(topLeft);
    }

    public float getPointDistanceFromSide(Side side, Vector2 point) {
        // Arguments are evaluated left to right, so each temp.y is read right after its corner is
        // written into temp, giving start x,y and then end x,y; the distance is measured to the
        // infinite line through that side.
        return Intersector.distanceLinePoint(getSideStart(side, temp).x, temp.y, getSideEnd(side, temp).x, temp.y, point.x, point.y);
    }

    public static Side getSideOpposite(Side side) {
        if (side == Side.Left) return Side.Right;
        if (side == Side.Right) return Side.Left;

        // Any value other than Left, Right or Top, which here means Bottom, maps to Top.
        return side == Side.Top ? Side.Bottom : Side.Top;
    }

    public Vector2 getSideCenter(Side side, Vector2 out) {
        // temp still holds the start corner after sub, so the result is start + (end - start) / 2.
        return getSideEnd(side, out).sub(getSideStart(side, temp)).scl(.5f).add(temp);
    }

    public Vector2 getSideStart(Side side, Vector2 out) {
        // Left runs from bottomLeft to topLeft, Right from bottomRight to topRight, Top from
        // topLeft to topRight, and Bottom (the default) from bottomLeft to bottomRight.
        return switch (side) {
            case Left -> out.set(bottomLeft);
            case Right -> out.set(bottomRight);
            case Top -> out.set(topLeft);
            default -> out.set(bottomLeft);
        };
    }

    public Vector2 getSideEnd(Side side, Vector2 out) {
        return switch (side) {
            case Left -> out.set(topLeft);
            case Right -> out.set(topRight);
            case Top -> out.set(topRight);
            default -> out.set(bottomRight);
        };
    }

    public void setSizeFromSide(Side side, float value) {
        if (side == Side.Right || side == Side.Left) {
            // temp is the unit vector pointing from the right edge toward the left edge, scaled to
            // the new width; the named side stays fixed and the opposite side moves, so with x
            // spanning 8..12, Right with value 6 moves the left corners to x 6.
            temp.set(bottomLeft)
                    .sub(bottomRight)
                    .nor()
                    .scl(value);

            if (side == Side.Right) {
                bottomLeft.set(bottomRight).add(temp);
                topLeft.set(topRight).add(temp);
            } else {
                // scl(-1) changes temp in place, so the following topRight line already adds the
                // flipped vector; the two lines must stay in this order.
                bottomRight.set(bottomLeft).add(temp.scl(-1));
                topRight.set(topLeft).add(temp);
            }

            return;
        }

        temp.set(topRight)
                .sub(bottomRight)
                .nor()
                .scl(value);

        if (side == Side.Bottom) {
            topLeft.set(bottomLeft).add(temp);
            topRight.set(bottomRight).add(temp);
        } else {
            bottomLeft.set(topLeft).add(temp.scl(-1));
            bottomRight.set(topRight).add(temp);
        }
    }

    public void setSizeByDiagonalFromTopLeft(float length) {
        var d = new Vector2(topRight).sub(topLeft).nor();
        // The new height is length times the sine of the angle between the top edge and the
        // diagonal, and the new width keeps the current width-to-height ratio; topLeft stays
        // fixed.
        var angle = Math.sin(d.angleRad(getDiagonal(temp).nor()));

        var height = (double) length * angle;
        // current size is read before the corners are moved
        var width = (double) getWidth();
        var currentHeight = (double) getHeight();

        topRight.set(topLeft).add(d.scl((float) (height * width / currentHeight)));
        // d was scaled in place by the previous line; here it is turned a quarter turn and
        // rescaled to the height, and bottomRight then adds this side vector to topRight.
        bottomLeft.set(topLeft).add(d.rotate90(1).nor().scl((float) height));
        bottomRight.set(topRight).add(d);
    }

    public float getWidth() {
        // Width is the length of the top edge and height the length of the left edge, so both stay
        // correct after rotation.
        return temp.set(topLeft).sub(topRight).len();
    }

    public float getHeight() {
        return temp.set(bottomLeft).sub(topLeft).len();
    }

    private Vector2 getDiagonal(Vector2 out) {
        return out.set(topLeft).sub(bottomRight);
    }

    public float getDiagonalLength() {
        return getDiagonal(temp).len();
    }

    public boolean contains(float x, float y) {
        int j;
        var oddNodes = 0;

        // Even-odd ray casting counts the edges crossed by a ray from the point toward +x, and j %
        // length closes the last edge back to the first corner. The half-open y test keeps a
        // shared corner from being counted twice and skips horizontal edges, so the division is
        // never reached with y2 == y1. A point at the center crosses one edge, giving an odd count
        // and true.
        for (var i = 0; i < vertexes.length; i++) {
            j = i + 1;
            var x1 = vertexes[i].x;
            var y1 = vertexes[i].y;
            var x2 = vertexes[j % vertexes.length].x;
            var y2 = vertexes[j % vertexes.length].y;

            if (((y1 <= y && y < y2) || (y2 <= y && y < y1)) && (x < ((x2 - x1) / (y2 - y1) * (y - y1) + x1))) {
                oddNodes += 1;
            }
        }
        return (oddNodes & 1) == 1;
    }
}
