/*
 * Input handler for the view-hosted application that routes generic motion events first to a
 * built-in mouse handler and then to registered listeners. The first listener that reports the
 * event handled ends the search.
 */
package com.obrera.library.widget.editor.editor3d.compatibility;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidInputThreePlus;
import com.badlogic.gdx.backends.android.AndroidMouseHandler;

import java.util.ArrayList;

public class AndroidInputCompatible extends AndroidInputThreePlus {
    private final ArrayList<View.OnGenericMotionListener> genericMotionListeners = new ArrayList<>();

    /**
     * Turned off as soon as any generic motion listener is added; only setMouseHandlerEnabled
     * turns it back on.
     */
    private boolean mouseHandlerEnabled = true;
    private final AndroidMouseHandler mouseHandler = new AndroidMouseHandler();

    public AndroidInputCompatible(Application activity, Context context, Object view, AndroidApplicationConfiguration config) {
        super(activity, context, view, config);
    }

    public void setMouseHandlerEnabled(boolean enabled) {
        mouseHandlerEnabled = enabled;
    }

    @Override
    public boolean onGenericMotion(View view, MotionEvent event) {
        // The mouse handler gets first chance; when it handles the event, listeners are not
        // called.
        if (mouseHandlerEnabled && mouseHandler.onGenericMotion(event, this)) {
            return true;
        }

        // Listeners are asked in the order they were added; false is returned only if none handles
        // the event.
        for (int i = 0, n = genericMotionListeners.size(); i < n; i++) {
            if (genericMotionListeners.get(i).onGenericMotion(view, event)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void addGenericMotionListener(View.OnGenericMotionListener listener) {
        genericMotionListeners.add(listener);
        // Adding a listener hands generic motion to the listeners by turning the mouse handler
        // off.
        setMouseHandlerEnabled(false);
    }
}
