package com.obrera.common.walls;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.math.Vector2;
import com.obrera.common.math.LineSegment;

import org.junit.Test;

public class WallsBuilderTest {

    /** A wall given as a segment: width 10, of which 5 lie on the right of its direction. */
    private static class Segment implements Wall {
        final Vector2 start;
        final Vector2 end;

        Segment(float x1, float y1, float x2, float y2) {
            start = new Vector2(x1, y1);
            end = new Vector2(x2, y2);
        }

        @Override public float getHeight() { return 250; }
        @Override public float getWidth() { return 10; }
        @Override public int getMinimumWidth() { return 5; }
        /**
         * A wall whose ends coincide counts as zero.
         */
        @Override public boolean isZero() { return start.equals(end); }
        @Override public boolean isHidden() { return false; }
        @Override public Vector2 getPoint(Vector2 vector, boolean global, boolean startPoint) {
            return vector.set(startPoint ? start : end);
        }
        /**
         * With a zero origin, local and global points are the same, so getPoint ignores the global
         * flag.
         */
        @Override public Vector2 getOrigin(Vector2 origin) { return origin.setZero(); }
    }

    private static void assertSegment(String what, float x1, float y1, float x2, float y2, LineSegment segment) {
        assertEquals(what + " start", new Vector2(x1, y1).toString(), round(segment.getStart()));
        assertEquals(what + " end", new Vector2(x2, y2).toString(), round(segment.getEnd()));
    }

    private static String round(Vector2 v) {
        // Rounding to two decimals absorbs float noise, e.g. 403.987 becomes 403.99, before the
        // strings are compared.
        return new Vector2(Math.round(v.x * 100) / 100f, Math.round(v.y * 100) / 100f).toString();
    }

    @Test
    public void closedRoomJoinsItsCorners() {
        Segment[] room = {
                new Segment(0, 0, 400, 0),
                new Segment(400, 0, 400, 300),
                new Segment(400, 300, 0, 300),
                new Segment(0, 300, 0, 0)};
        WallsInfo info = WallsBuilder.INSTANCE.build(room);

        // Inner sides lie 5 inside the middle lines, outer sides 5 outside, each cut or extended
        // to meet its neighbours at the corners.
        assertSegment("inner 0", 5, 5, 395, 5, info.get(room[0]).getTop());
        // The outer side reaches 5 past each end, where it meets the neighbouring outer sides.
        assertSegment("outer 0", -5, -5, 405, -5, info.get(room[0]).getBottom());
        assertSegment("inner 1", 395, 5, 395, 295, info.get(room[1]).getTop());
        assertSegment("outer 1", 405, -5, 405, 305, info.get(room[1]).getBottom());
        assertSegment("inner 2", 395, 295, 5, 295, info.get(room[2]).getTop());
        assertSegment("outer 2", 405, 305, -5, 305, info.get(room[2]).getBottom());
        assertSegment("inner 3", 5, 295, 5, 5, info.get(room[3]).getTop());
        assertSegment("outer 3", -5, 305, -5, -5, info.get(room[3]).getBottom());

        // The floor is the room with its walls: 410 by 310.
        assertEquals(410 * 310, info.getFloor().getArea(), 1);
    }

    @Test
    public void aSharpCornerIsCutAlongTheWallNearerAnAxis() {
        Segment[] room = {
                new Segment(0, 0, 400, -70),
                new Segment(400, -70, 54, 130),
                new Segment(54, 130, 0, 0)};
        WallsInfo info = WallsBuilder.INSTANCE.build(room);

        // At the 20 degree corner, wall 0 (10 degrees below the x axis, at 350) is nearer an axis
        // than wall 1 (at 150), so the cut runs from wall 0's outer side.
        assertSegment("outer 0", -7.01f, -3.85f, 403.99f, -75.77f, info.get(room[0]).getBottom());
        assertSegment("outer 1", 405.46f, -67.38f, 51.57f, 137.18f, info.get(room[1]).getBottom());
    }

    @Test
    public void twoWallsMeetingInATeeKeepTheirOwnOutlines() {
        Segment[] walls = {
                new Segment(0, 0, 400, 0),
                new Segment(200, 0, 200, 300)};
        WallsInfo info = WallsBuilder.INSTANCE.build(walls);

        // Joining needs three walls or more, so neither wall is cut at the other.
        assertSegment("top 0", 0, 5, 400, 5, info.get(walls[0]).getTop());
        assertSegment("bottom 0", 0, -5, 400, -5, info.get(walls[0]).getBottom());
        // Wall 1 runs up the y axis, so its top (left) side lies at x 195 and its bottom at 205.
        // Both keep the full 0 to 300 length.
        assertSegment("top 1", 195, 0, 195, 300, info.get(walls[1]).getTop());
        assertSegment("bottom 1", 205, 0, 205, 300, info.get(walls[1]).getBottom());
        // Only the two given walls appear in the result.
        assertEquals(2, info.get().length);
    }
}
