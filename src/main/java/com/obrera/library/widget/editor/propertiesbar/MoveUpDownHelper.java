/*
 * Turns vertical drags on the move button into up-down moves of the selected item while carrying
 * the bar along. A press records start positions and opens the move on the bar. Each move event
 * sends the total offset since the press, and release or cancel closes the move.
 */
package com.obrera.library.widget.editor.propertiesbar;

import android.graphics.PointF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

class MoveUpDownHelper {

    private float yStart = 0, yStartBar = 0;
    /**
     * Reused as the output buffer for getBarPosition.
     */
    private PointF position = new PointF();

    MoveUpDownHelper(View buttonMoveUpDown, PropertiesBarView propertiesBar) {

        buttonMoveUpDown.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    propertiesBar.setMovingUpDown(true);
                    yStartBar = propertiesBar.getBarPosition(position).y;
                    yStart = event.getRawY();
                    v.setPressed(true);
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    // Total offset since the press, in pixels: a quarter of the finger travel,
                    // taken as dp, positive when the finger goes up. Example: 40 px up on a
                    // density-2 screen gives 10 dp, so 20 px.
                    float value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (yStart - event.getRawY()) * 0.25f, v.getResources().getDisplayMetrics());
                    propertiesBar.moveUpDown(value);
                    // Keeps x and moves the bar up by the same offset from where it started.
                    propertiesBar.setBarXY(propertiesBar.getBarPosition(position).x, yStartBar - value);
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    propertiesBar.setMovingUpDown(false);
                    return true;
            }

            return false;
        });
    }
}
