/*
 * Sets an item's rotation on all three axes, replacing the old rotation, and updates its layout in
 * the 3D scene.
 */
package com.obrera.library.widget.editor.editaction;

import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;

public class RotateAction extends EditAction {
    private final Vector3 rotation = new Vector3();

    public RotateAction(String uid, Vector3 rotation) {
        super(uid);
        // The rotation is copied into a private vector, so later changes to the caller's vector do
        // not reach this action.
        this.rotation.set(rotation);
    }

    @Override
    public void execute(EditActionProvider provider) {
        Item item = provider.getItem(uid);

        if (item != null) {
            item.setLayout(item.getLayout(new ItemLayout()).setRotation(rotation.x, rotation.y, rotation.z));
        }
    }

    @Override
    public void update(EditActionProvider provider) {
        Item item = provider.getItem(uid);
        onItemChanged(provider, item);

        if (provider.scene3D != null) {
            provider.scene3D.modifyLayout(item, true);
        }
    }
}
