/*
 * Immutable description of a furniture piece: its id, integer width and height, the wall side it
 * attaches to, and optional clearance margins.
 */
package com.obrera.library.assistant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Furniture {

    /**
     * Side codes for attachToWallSide. The public constructor always uses ATTACH_NONE.
     */
    public static final int ATTACH_NONE = 0;
    public static final int ATTACH_LEFT = 1;
    public static final int ATTACH_TOP = 2;
    public static final int ATTACH_RIGHT = 3;
    public static final int ATTACH_BOTTOM = 4;

    /**
     * Source-retention marker for int parameters holding an ATTACH_ constant. It has no runtime
     * effect and does not restrict values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AttachToWallSide {
    }

    public final String id;
    public final int width;
    public final int height;
    public final int attachToWallSide;
    public final float[] clearance;

    public Furniture(String id, int width, int height) {
        this(id, width, height, ATTACH_NONE, 0, 0, 0, 0);
    }

    protected Furniture(String id, int width, int height, @AttachToWallSide int attachToWallSide, float clearanceLeft, float clearanceTop, float clearanceRight, float clearanceBottom) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.attachToWallSide = attachToWallSide;

        // clearance stays null unless some margin is positive. When set, it holds left, top, right
        // and bottom in that order.
        if (clearanceLeft > 0 || clearanceTop > 0 || clearanceRight > 0 || clearanceBottom > 0) {
            this.clearance = new float[]{clearanceLeft, clearanceTop, clearanceRight, clearanceBottom};
        } else {
            this.clearance = null;
        }
    }
}
