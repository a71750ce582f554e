package com.obrera.library.widget.editor.editor3d.scene3d;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;

/**
 * The lines shown while an item moves, from the item to the edges of the earth. Owns its model
 * and disposes it.
 */
class HelperTargetLines {
    private Model3DInstance instance = null;

    void start(Item item, ItemEarth earth) {
        throw new UnsupportedOperationException("not written yet");
    }

    Model3DInstance getModelInstance() {
        return instance;
    }

    void dispose() {
        if (instance != null) {
            instance.instance.model.dispose();
            instance = null;
        }
    }
}
