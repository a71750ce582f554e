package com.obrera.library.widget.event.directional;

import com.badlogic.gdx.math.Vector2;

/**
 * Receives two directions, each component from -1 to 1 with y growing downward: direction0 moves
 * (left stick, D-pad, keys), direction1 turns (right stick). The vectors are reused between calls.
 */
public interface OnDirectionalEventListener {
    /**
     * Copy the values to keep them past the call, because the same vectors are overwritten later.
     */
    void onDirectionalEvent(Vector2 direction0, Vector2 direction1);
}
