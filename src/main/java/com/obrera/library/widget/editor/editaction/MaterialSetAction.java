/*
 * Assigns a material set, or null, to an ItemNs and requeues its 3D model. The constructor copies
 * a non-null set, so later edits to the caller's set are not seen.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.ItemMaterialSet;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.widget.editor.editor3d.model.Model3DLoaderTask;

public class MaterialSetAction extends EditAction {

    private final ItemMaterialSet materialSet;

    public MaterialSetAction(ItemNs itemNs, ItemMaterialSet materialSet) {
        super(itemNs.getUid());

        this.materialSet = materialSet == null ? null : new ItemMaterialSet(materialSet);
    }

    @Override
    public void execute(EditActionProvider provider) {
        final ItemNs item = provider.getItem(uid);

        onItemChanged(provider, item);

        // The lookup result is used directly, so the uid must still resolve to an ItemNs.
        item.setMaterialSet(materialSet);
    }

    @Override
    public void update(EditActionProvider provider) {
        if (provider.scene3D != null) {
            Model3DLoaderTask.queue(provider.getItem(uid), provider, null).subscribe();
        }
    }
}
