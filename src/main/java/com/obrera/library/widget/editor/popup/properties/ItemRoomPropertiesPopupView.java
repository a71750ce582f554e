package com.obrera.library.widget.editor.popup.properties;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.obrera.library.R;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.widget.editor.editaction.FloorCeilingVisibilityAction;
import com.obrera.library.widget.editor.editaction.RoomTitleAction;
import com.obrera.library.widget.editor.editaction.WallThicknessAction;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.popup.properties.view.MaterialView;

/**
 * Properties of a room: its title, the thickness of its walls, and its floor, ceiling and wall
 * materials; the floor and ceiling can also be hidden.
 */
@SuppressLint("ViewConstructor")
public class ItemRoomPropertiesPopupView extends ItemPropertiesPopupView {

    public ItemRoomPropertiesPopupView(FragmentActivity context, HelperEditor helper, ItemProject itemProject, ItemRoom item) {
        super(context, helper, itemProject, item);
    }

    /**
     * The title (empty shows the title of the room's type) and the thickness of all its walls.
     */
    @Override
    protected void addProperties(LinearLayout content) {
        final ItemRoom room = (ItemRoom) item;

        final EditText viewTitle = new EditText(getContext());
        viewTitle.setSingleLine(true);
        viewTitle.setHint(R.string.room_title);
        viewTitle.setText(room.getTitle());
        viewTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                postChanged(bus, new RoomTitleAction(room.getUid(), room.getTitle()), new RoomTitleAction(room.getUid(), s.toString()));
            }
        });
        content.addView(viewTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        content.addView(createInputThickness(R.string.walls_thickness, room.getWallsThickness(), thickness -> postChanged(bus,
                new WallThicknessAction(room, null), new WallThicknessAction(room, thickness))));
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
