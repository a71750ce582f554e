package com.obrera.library.widget.editor.popup.properties;

import android.annotation.SuppressLint;

import androidx.fragment.app.FragmentActivity;

import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.widget.editor.editaction.FloorCeilingVisibilityAction;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.popup.properties.view.MaterialView;

/**
 * Properties of a room: its floor, ceiling and wall materials; the floor and ceiling can also be
 * hidden.
 */
@SuppressLint("ViewConstructor")
public class ItemRoomPropertiesPopupView extends ItemPropertiesPopupView {

    public ItemRoomPropertiesPopupView(FragmentActivity context, HelperEditor helper, ItemProject itemProject, ItemRoom item) {
        super(context, helper, itemProject, item);
    }

    @Override
    protected ItemMaterial[] getMaterials() {
        final ItemRoom room = (ItemRoom) item;
        final ItemMaterial[] materials = room.getMaterials();
        final ItemMaterial[] list = new ItemMaterial[materials.length + 1];
        list[0] = room.getMaterialFloor();
        System.arraycopy(materials, 0, list, 1, materials.length);
        return list;
    }

    @Override
    protected void setupMaterialView(MaterialView view, ItemMaterial material) {
        final ItemRoom room = (ItemRoom) item;
        view.setOnCheckedChangedListener((button, visible) -> {
            final boolean floor = "floor".equals(material.name) ? visible : !room.getFloorHidden();
            final boolean ceiling = "ceil".equals(material.name) ? visible : !room.getCeilingHidden();
            postChanged(bus, new FloorCeilingVisibilityAction(room.getUid(), !room.getFloorHidden(), !room.getCeilingHidden()),
                    new FloorCeilingVisibilityAction(room.getUid(), floor, ceiling));
        });
        view.setMaterial(material, material.name, room);
    }
}
