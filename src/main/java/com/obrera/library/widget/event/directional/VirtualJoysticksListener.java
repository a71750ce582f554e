/*
 * Connects up to two VirtualJoystickView instances to a DirectionalEventHandler. Each joystick
 * move updates that joystick's pair in a four-int array, and the whole array is passed to
 * onVirtualJoysticks on every move.
 */
package com.obrera.library.widget.event.directional;

import com.obrera.library.widget.VirtualJoystickView;

class VirtualJoysticksListener {
    private final DirectionalEventHandler handler;

    /**
     * Layout is [x0, y0, x1, y1]: joystick 0 uses indices 0 and 1, joystick 1 uses 2 and 3.
     */
    private final int[] values = {0, 0, 0, 0};

    private VirtualJoystickView left = null;
    private VirtualJoystickView right = null;

    private VirtualJoystickView.OnMoveListener[] listeners = {
            (x, y) -> set(0, x, y),
            (x, y) -> set(1, x, y),
    };

    VirtualJoysticksListener(final DirectionalEventHandler handler) {
        this.handler = handler;
    }

    private void set(final int joystick, final int x, final int y) {
        values[joystick * 2] = x;
        values[joystick * 2 + 1] = y;
        handler.onVirtualJoysticks(values[0], values[1], values[2], values[3]);
    }

    /**
     * Any index other than 0 or 1 is ignored; passing a null view detaches the current one.
     */
    public void setEnabled(final int index, final VirtualJoystickView view) {
        if (index == 0) left = setJoystick(view, left, 0);
        else if (index == 1) right = setJoystick(view, right, 1);
    }

    private VirtualJoystickView setJoystick(VirtualJoystickView view, VirtualJoystickView viewPrevious, int index) {
        // When a view is replaced or removed, a zero position is first sent for that slot so no
        // old direction persists, and then the old view is unhooked; setting the same view again
        // skips this.
        if (viewPrevious != null && view != viewPrevious) {
            set(index, 0, 0);
            viewPrevious.setOnMoveListener(null);
        }
        if (view != null) view.setOnMoveListener(listeners[index]);
        return view;
    }
}
