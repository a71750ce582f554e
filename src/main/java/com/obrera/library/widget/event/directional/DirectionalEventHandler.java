/*
 * Turns Android key, generic-motion and virtual-joystick input into two direction vectors and
 * passes them to a listener. Each entry point zeroes the two reusable vectors and lets a
 * subclass's handle method fill them. Only when handle returns true does it call the listener and
 * report the event as consumed. The same two vector objects go to the listener on every call, so a
 * listener must copy them to keep the values.
 */
package com.obrera.library.widget.event.directional;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.math.Vector2;

abstract class DirectionalEventHandler implements View.OnGenericMotionListener, View.OnKeyListener {
    /**
     * Reused for every event and reset to zero before each handle call, so no value carries over
     * from one event to the next.
     */
    private final Vector2 direction0 = new Vector2();
    private final Vector2 direction1 = new Vector2();

    private final OnDirectionalEventListener listener;

    DirectionalEventHandler(final OnDirectionalEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onGenericMotion(final View v, final MotionEvent event) {
        // setZero returns the same vector, so handle receives the cleared fields; because of the
        // short-circuit, the listener fires only when handle returns true.
        return handle(event, direction0.setZero(), direction1.setZero()) && onHandled();
    }

    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        return handle(keyCode, event, direction0.setZero(), direction1.setZero()) && onHandled();
    }

    /**
     * Always returns true so the entry point reports the event as consumed; a null listener is
     * skipped.
     */
    private boolean onHandled() {
        if (listener != null) listener.onDirectionalEvent(direction0, direction1);
        return true;
    }

    public boolean onVirtualJoysticks(int left0X, int left0Y, int left1X, int left1Y) {
        return handle(left0X, left0Y, left1X, left1Y, direction0.setZero(), direction1.setZero()) && onHandled();
    }

    /**
     * True only when every bit of combination is set in the event source; extra source bits beyond
     * the combination still match.
     */
    boolean isSourceDevice(MotionEvent event, int combination) {
        return ((event.getSource() & combination) == combination);
    }

    protected abstract boolean handle(MotionEvent event, Vector2 direction0, Vector2 direction1);

    protected abstract boolean handle(int keyCode, KeyEvent event, Vector2 direction0, Vector2 direction1);

    protected abstract boolean handle(int left0X, int left0Y, int left1X, int left1Y, Vector2 direction0, Vector2 direction1);
}
