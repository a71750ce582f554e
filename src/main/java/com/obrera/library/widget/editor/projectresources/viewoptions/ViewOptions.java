/*
 * Holds fourteen editor view settings as public final fields that are filled only from a Builder,
 * so an options object never changes once built. To make a change, copy the current options into a
 * Builder, set the wanted values through its chained setters and build a new object. No value is
 * checked: gridSize and navigation3D are stored exactly as given.
 */
package com.obrera.library.widget.editor.projectresources.viewoptions;

/**
 * Immutable editor view settings; changes go through a Builder copied from the old options.
 * Grid sizes are in centimetres; navigation3D is 0 standard, 2 first person or 3 isometric.
 */
public class ViewOptions {
    public final boolean objects;
    public final boolean measurements;
    public final boolean targetLines;
    public final boolean snapToPoints;
    public final boolean snapToRulers;
    public final boolean gridSnap;
    public final float gridSize;
    public final boolean gridRender;
    public final boolean moveWallsOnOneDimension;
    public final boolean lockWalls;
    public final boolean transparentWalls;
    public final boolean virtualJoystick;
    public final boolean positionIn3dFirstFloor;
    public final int navigation3D;

    /**
     * Private, so a Builder is the only way to make options, and each field is copied from it
     * once.
     */
    private ViewOptions(Builder builder) {
        objects = builder.objects;
        measurements = builder.measurements;
        targetLines = builder.targetLines;
        snapToPoints = builder.snapToPoints;
        snapToRulers = builder.snapToRulers;
        gridSnap = builder.gridSnap;
        gridSize = builder.gridSize;
        gridRender = builder.gridRender;
        moveWallsOnOneDimension = builder.moveWallsOnOneDimension;
        lockWalls = builder.lockWalls;
        transparentWalls = builder.transparentWalls;
        virtualJoystick = builder.virtualJoystick;
        positionIn3dFirstFloor = builder.positionIn3dFirstFloor;
        navigation3D = builder.navigation3D;
    }

    /**
     * A mutable collector whose fields mirror the options fields one for one and start at the
     * defaults below.
     */
    public static class Builder {
        /**
         * By default objects, measurements, target lines, point and ruler snapping and grid
         * rendering are on, while grid snapping, the three wall flags, the virtual joystick and
         * the first floor flag are off.
         */
        private boolean objects = true;
        private boolean measurements = true;
        private boolean targetLines = true;
        private boolean snapToPoints = true;
        private boolean snapToRulers = true;
        private boolean gridSnap = false;
        /**
         * A 10 cm grid, kept by both new Builder() and new Builder(null).
         */
        private float gridSize = 10;
        private boolean gridRender = true;
        private boolean moveWallsOnOneDimension = false;
        private boolean lockWalls = false;
        private boolean transparentWalls = false;
        private boolean virtualJoystick = false;
        private boolean positionIn3dFirstFloor = false;
        private int navigation3D = 0;

        /**
         * Starts from the defaults, so new Builder().build() gives the default options.
         */
        public Builder() {
        }

        /**
         * A null old leaves every field at its default, so this acts the same as the empty
         * constructor.
         */
        public Builder(ViewOptions old) {
            if (old == null) return;
            objects = old.objects;
            measurements = old.measurements;
            targetLines = old.targetLines;
            snapToPoints = old.snapToPoints;
            snapToRulers = old.snapToRulers;
            gridSnap = old.gridSnap;
            gridSize = old.gridSize;
            gridRender = old.gridRender;
            moveWallsOnOneDimension = old.moveWallsOnOneDimension;
            lockWalls = old.lockWalls;
            transparentWalls = old.transparentWalls;
            virtualJoystick = old.virtualJoystick;
            positionIn3dFirstFloor = old.positionIn3dFirstFloor;
            navigation3D = old.navigation3D;
        }

        /**
         * Each setter stores its value unchecked and returns this builder so calls chain; for
         * example, new Builder(old).setGridSize(25).setGridSnap(true).build() keeps every other
         * field of old.
         */
        public Builder setObjects(boolean value) {
            objects = value;
            return this;
        }

        public Builder setMeasurements(boolean value) {
            measurements = value;
            return this;
        }

        public Builder setTargetLines(boolean value) {
            targetLines = value;
            return this;
        }

        public Builder setSnapToPoints(boolean value) {
            snapToPoints = value;
            return this;
        }

        public Builder setSnapToRulers(boolean value) {
            snapToRulers = value;
            return this;
        }

        public Builder setGridSnap(boolean value) {
            gridSnap = value;
            return this;
        }

        public Builder setGridSize(float value) {
            gridSize = value;
            return this;
        }

        public Builder setGridRender(boolean value) {
            gridRender = value;
            return this;
        }

        public Builder setMoveWallsOnOneDimension(boolean value) {
            moveWallsOnOneDimension = value;
            return this;
        }

        public Builder setLockWalls(boolean value) {
            lockWalls = value;
            return this;
        }

        public Builder setTransparentWalls(boolean value) {
            transparentWalls = value;
            return this;
        }

        public Builder setVirtualJoystick(boolean value) {
            virtualJoystick = value;
            return this;
        }

        public Builder setPositionIn3DFirstFloor(boolean value) {
            positionIn3dFirstFloor = value;
            return this;
        }

        /**
         * Takes any int, without checking it against the values listed in the class comment.
         */
        public Builder setNavigation3D(int value) {
            navigation3D = value;
            return this;
        }

        /**
         * Each call makes a new object from the builder's current fields, so one builder can build
         * several, and later setter calls leave options that were already built unchanged.
         */
        public ViewOptions build() {
            return new ViewOptions(this);
        }
    }
}
