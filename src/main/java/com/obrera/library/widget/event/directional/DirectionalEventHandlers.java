/*
 * Combines several directional handlers into one, tries them in order for each event and stops at
 * the first one that consumes it. Each child reports to a private callback instead of the user
 * listener. On the first non-zero direction, that callback starts a RepeatThread, which re-sends
 * the latest directions to the listener about every 24 ms. When a zero pair arrives, the thread
 * sends one final zero event and stops; a zero pair with no thread running is forwarded once as
 * fresh copies. The outer lock guards the thread reference, and the thread's own lock guards its
 * direction copies and the listener call.
 */
package com.obrera.library.widget.event.directional;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.widget.VirtualJoystickView;

public class DirectionalEventHandlers extends DirectionalEventHandler {
    /**
     * Tried in array order, so a handler earlier in the array wins over later ones for the same
     * event.
     */
    private final DirectionalEventHandler[] handlers;

    private final OnDirectionalEventListener listener;

    /**
     * Non-null only while a non-zero direction is being repeated; read and replaced under lock.
     */
    private RepeatThread thread = null;
    private final Object lock = new Object();

    private class RepeatThread extends Thread {
        private final Vector2 direction0 = new Vector2();
        private final Vector2 direction1 = new Vector2();
        private final Vector2 direction0Temp = new Vector2();
        private final Vector2 direction1Temp = new Vector2();

        private final OnDirectionalEventListener listener;
        private final Object lock = new Object();

        private RepeatThread(final OnDirectionalEventListener listener) {
            this.listener = listener;
        }

        private void setDirections(final Vector2 direction0, final Vector2 direction1) {
            synchronized (lock) {
                this.direction0.set(direction0);
                this.direction1.set(direction1);
            }
        }

        /**
         * Copies the shared directions into temp vectors under lock so the listener gets stable
         * values; if the thread is interrupted it sends zeros instead, so stopping never re-sends
         * an old direction.
         */
        private void repeat() {
            synchronized (lock) {
                direction0Temp.set(direction0);
                direction1Temp.set(direction1);
                if(isInterrupted()) {
                    direction0Temp.setZero();
                    direction1Temp.setZero();
                }
                listener.onDirectionalEvent(direction0Temp, direction1Temp);
            }
        }

        /**
         * Sends, sleeps 24 ms and leaves the loop on interrupt, whether it shows as an exception
         * or as the flag; the final repeat after the loop sends the zero pair the caller set
         * before interrupting.
         */
        @Override
        public void run() {
            while(true) {
                repeat();
                try {
                    Thread.sleep(24);
                    if(isInterrupted()) break;
                } catch (final InterruptedException ex) {
                    break;
                }
            }
            repeat(); // Zero input
        }
    }

    public DirectionalEventHandlers(final OnDirectionalEventListener listener) {
        // Passes null to the base so the base's onHandled never calls a listener; all three entry
        // points are overridden anyway.
        super(null);

        this.listener = listener;

        //noinspection LambdaCanBeReplacedWithAnonymous
        final OnDirectionalEventListener listenerLocal = (direction0, direction1) -> onDirectionalEvent(direction0, direction1);

        handlers = new DirectionalEventHandler[]{
                new DirectionalEventHandlerJoystick(listenerLocal),
                new DirectionalEventHandlerDPad(listenerLocal),
                new DirectionalEventHandlerKey(listenerLocal),
                new DirectionalEventHandlerJoystickVirtual(listenerLocal),
        };
    }

    @Override
    public boolean onGenericMotion(final View v, final MotionEvent event) {
        for (DirectionalEventHandler handler : handlers) {
            if (handler.onGenericMotion(v, event)) return true;
        }
        return false;
    }

    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        for (DirectionalEventHandler handler : handlers) {
            if (handler.onKey(v, keyCode, event)) return true;
        }
        return false;
    }

    @Override
    public boolean onVirtualJoysticks(int left0X, int left0Y, int left1X, int left1Y) {
        for (DirectionalEventHandler handler : handlers) {
            if (handler.onVirtualJoysticks(left0X, left0Y, left1X, left1Y)) return true;
        }
        return false;
    }

    @Override
    protected boolean handle(MotionEvent event, Vector2 direction0, Vector2 direction1) {
        return false;
    }

    @Override
    protected boolean handle(int keyCode, KeyEvent event, Vector2 direction0, Vector2 direction1) {
        return false;
    }

    @Override
    protected boolean handle(int left0X, int left0Y, int left1X, int left1Y, Vector2 direction0, Vector2 direction1) {
        return false;
    }

    /**
     * Only the virtual joystick child is affected; side picks slot 0 or 1 in its
     * VirtualJoysticksListener.
     */
    public void setVirtualJoystick(final int side, final VirtualJoystickView joystickView) {
        for (final DirectionalEventHandler handler : handlers) {
            if(handler instanceof DirectionalEventHandlerJoystickVirtual) {
                ((DirectionalEventHandlerJoystickVirtual)handler).getVirtualJoysticksListener().setEnabled(side, joystickView);
            }
        }
    }

    private void onDirectionalEvent(final Vector2 direction0, final Vector2 direction1) {
        if(listener == null) return;
        synchronized (lock) {
            if(direction0.isZero() && direction1.isZero()) {
                if(thread != null) {
                    thread.setDirections(direction0, direction1); // set Zero
                    thread.interrupt();
                    thread = null;
                } else {
                    // With no repeater running, the zero event is sent once on the calling thread,
                    // as copies, because the child reuses its vectors.
                    listener.onDirectionalEvent(new Vector2(direction0), new Vector2(direction1));
                }
            } else {
                if(thread == null) {
                    // After starting the thread and storing the directions, the direct repeat
                    // delivers the new direction at once on the calling thread instead of waiting
                    // up to 24 ms for the first tick.
                    thread = new RepeatThread(listener);
                    thread.start();
                    thread.setDirections(direction0, direction1);
                    thread.repeat();
                } else {
                    // A running thread only takes the new values, which it sends on its next tick.
                    thread.setDirections(direction0, direction1);
                }
            }
        }
    }
}
