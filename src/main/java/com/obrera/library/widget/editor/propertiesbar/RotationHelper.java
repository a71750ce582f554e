/*
 * Turns a drag on a rotate button into a rotation angle around the bar's anchor point and moves
 * the button along under the finger. A press finds the anchor's screen position and the starting
 * angle. Each move event sends the angle turned since the press and repositions the button.
 * Release or cancel ends the rotation on the bar.
 */
package com.obrera.library.widget.editor.propertiesbar;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.R;

class RotationHelper {

    private final PropertiesBarView propertiesBar;
    private final float halfSize;

    /**
     * Screen positions of the anchor and of the bar view; refreshed on every press because the bar
     * may have moved.
     */
    private int[] centerOnScreen = new int[2], locationOnScreen = new int[2];
    private final Vector2 vector = new Vector2();
    private float angleStart = 0;
    private final PointF positionTemp = new PointF();

    RotationHelper(View view, PropertiesBarView propertiesBar, boolean horizontal) {

        this.propertiesBar = propertiesBar;
        this.halfSize = view.getResources().getDimension(R.dimen.properties_button) / 2;

        reset();

        view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    propertiesBar.setRotating(horizontal);
                    reset();
                    angleStart = getAngle(event);
                    v.setPressed(true);
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    // Sends the total turn since the press, not the step since the last event.
                    propertiesBar.rotate(getAngle(event) - angleStart, horizontal);
                    setRotation(v, event);
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    propertiesBar.setRotating(null);
                    return true;
            }

            return false;
        });
    }

    private float getAngle(MotionEvent event) {
        // libGDX angle() gives degrees from the x-axis for the vector from the touch to the
        // center. Subtracting 180 gives the direction of the touch as seen from the center.
        // Example: a touch straight to the right of the center gives 180 - 180 = 0.
        return vector.set(centerOnScreen[0], centerOnScreen[1]).sub(event.getRawX(), event.getRawY()).angle() - 180;
    }

    private void reset() {

        propertiesBar.getLocationOnScreen(locationOnScreen);

        centerOnScreen[0] = locationOnScreen[0] + (int) propertiesBar.getBarPosition(positionTemp).x;
        centerOnScreen[1] = locationOnScreen[1] + (int) positionTemp.y;
    }

    private void setRotation(View view, MotionEvent event) {
        // Converts the raw touch into the bar's coordinates and subtracts half a button so the
        // button is centered on the finger.
        view.setX(event.getRawX() - locationOnScreen[0] - halfSize);
        view.setY(event.getRawY() - locationOnScreen[1] - halfSize);
    }
}
