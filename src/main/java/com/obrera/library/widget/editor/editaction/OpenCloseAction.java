package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.widget.editor.editor3d.model.Model3DLoaderTask;

/**
 * Opens or closes a door or another item that has a closed model.
 */
public class OpenCloseAction extends EditAction {
    private final boolean closed;

    public OpenCloseAction(String uid, boolean closed) {
        super(uid);
        this.closed = closed;
    }

    @Override
    public void execute(EditActionProvider provider) {
        Item item = provider.getItem(uid);

        // Items that are not ItemNs have no closed state and are left alone, here and in update.
        if (item instanceof ItemNs) {
            ((ItemNs) item).setClosed(closed);
        }
    }

    @Override
    public void update(EditActionProvider provider) {
        Item item = provider.getItem(uid);
        if (!(item instanceof ItemNs)) return;

        onItemChanged(provider, item);

        // When a 2D scene exists, the 3D scene is not touched.
        if (provider.scene2D != null) {
            // The outline depends on the closed bounds, so the drawables are rebuilt.
            item.resetDrawable();
            provider.scene2D.remove(item);
            provider.scene2D.add(item);
        } else if (provider.scene3D != null) {
            // The closed state can change the model, so the item is queued for a model load.
            Model3DLoaderTask.queue(item, provider, null).subscribe();
        }
    }
}
