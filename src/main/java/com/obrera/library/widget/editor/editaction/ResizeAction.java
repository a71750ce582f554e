/*
 * Sets an item's scale, and optionally its position, then refreshes the 3D view, reloading the
 * model for ItemPr items and rebuilding the walls for all others.
 */
package com.obrera.library.widget.editor.editaction;

import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.widget.editor.editor3d.model.Model3DLoaderTask;

public class ResizeAction extends EditAction {
    private final Vector3 size = new Vector3();
    private final Vector3 position;

    public ResizeAction(String uid, Vector3 size, Vector3 position) {
        super(uid);
        // Both vectors are copied, so the caller may reuse its own; a null position means the item
        // keeps its current place.
        this.size.set(size);
        this.position = position == null ? null : new Vector3(position);
    }

    @Override
    public void execute(EditActionProvider provider) {
        Item item = provider.getItem(uid);

        if (item == null) {
            // A missing item is skipped, and it is logged only when no project is loaded.
            if (provider.itemProject == null) {
                provider.helper.log("resize_empty_project", "uid: " + uid);
            }
            return;
        }

        ItemLayout layout = item.getLayout(new ItemLayout());
        layout.setScale(size.x, size.y, size.z);

        if (position != null) {
            layout.setPosition(position.x, position.y, position.z);
        }

        item.setLayout(layout);
    }

    @Override
    public void update(EditActionProvider provider) {
        Item item = provider.getItem(uid);
        onItemChanged(provider, item);

        if (item != null && provider.scene3D != null) {
            // ItemPr items reload their 3D model through a queued task tagged with this uid; every
            // other item just updates its layout and has all walls rebuilt.
            if (item instanceof ItemPr) {
                Model3DLoaderTask.queue(provider.getItem(uid), provider, "item_resize_" + uid).subscribe();
            } else {
                provider.scene3D.modifyLayout(item, true);
                provider.scene3D.rebuildWalls(true);
            }

        }
    }
}
