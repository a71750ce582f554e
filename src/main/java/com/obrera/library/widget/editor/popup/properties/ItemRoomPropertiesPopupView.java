/*
 * Changes the item properties for a room. It replaces the inputs with a title field, a type
 * spinner, and the height and thickness of the walls. It puts the floor material before the wall
 * materials. It gives each material view a toggle that changes whether the floor or ceiling is
 * shown. Each change posts an undo action holding the room's current value and a redo action
 * holding the new one.
 */
package com.obrera.library.widget.editor.popup.properties;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.obrera.library.R;
import com.obrera.library.model.RoomTitle;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.widget.editor.editaction.FloorCeilingVisibilityAction;
import com.obrera.library.widget.editor.editaction.RoomHeightAction;
import com.obrera.library.widget.editor.editaction.RoomTitleAction;
import com.obrera.library.widget.editor.editaction.RoomTypeAction;
import com.obrera.library.widget.editor.editaction.WallThicknessAction;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.popup.properties.view.MaterialView;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties of a room: its title, its type, the height and thickness of its walls, and its floor,
 * ceiling and wall materials; the floor and ceiling can also be hidden.
 */
@SuppressLint("ViewConstructor")
public class ItemRoomPropertiesPopupView extends ItemPropertiesPopupView {

    /**
     * Takes an ItemRoom, so the casts in the overrides below hold.
     */
    public ItemRoomPropertiesPopupView(FragmentActivity context, HelperEditor helper, ItemProject itemProject, ItemRoom item) {
        super(context, helper, itemProject, item);
    }

    /**
     * The title (empty shows the title of the room's type), the type (one of the built-in data's
     * room titles, types from 0 on), and the height and thickness of all its walls.
     */
    @Override
    protected void addProperties(LinearLayout content) {
        final ItemRoom room = (ItemRoom) item;

        final EditText viewTitle = new EditText(getContext());
        viewTitle.setSingleLine(true);
        viewTitle.setHint(R.string.room_title);
        // The text is set before the watcher is added, so showing the current title posts nothing.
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
                // Runs on every edit, so each keystroke posts its own title change; undo holds the
                // room's title at that moment.
                postChanged(bus, new RoomTitleAction(room.getUid(), room.getTitle()), new RoomTitleAction(room.getUid(), s.toString()));
            }
        });
        content.addView(viewTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final List<String> types = new ArrayList<>();
        // Reads titles by index from 0 until getRoomTitle returns null, using the list size as the
        // next index, so spinner positions match type numbers. For example, titles at 0, 1 and 2
        // with null at 3 give three entries.
        for (RoomTitle type; (type = builtInDataManager.getRoomTitle(types.size())) != null; ) types.add(type.title);
        final Spinner viewType = new Spinner(getContext());
        viewType.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, types));
        viewType.setSelection(room.getType(), false);
        viewType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips callbacks that reselect the current type, such as the one for the
                // selection set above, so only a real change posts an action.
                if (position != room.getType()) {
                    postChanged(bus, new RoomTypeAction(room.getUid(), room.getType()), new RoomTypeAction(room.getUid(), position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        content.addView(viewType, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Undo restores the height the room has when the value changes.
        content.addView(createInputCentimeters(R.string.walls_height, room.height, height -> postChanged(bus,
                new RoomHeightAction(room.getUid(), room.height), new RoomHeightAction(room.getUid(), height))));
        // The start value comes from getWallsThickness, not the raw walls thickness a single
        // wall's input uses.
        content.addView(createInputCentimeters(R.string.walls_thickness, room.getWallsThickness(), thickness -> postChanged(bus,
                new WallThicknessAction(room, null), new WallThicknessAction(room, thickness))));
    }

    @Override
    protected ItemMaterial[] getMaterials() {
        final ItemRoom room = (ItemRoom) item;
        final ItemMaterial[] materials = room.getMaterials();
        // One extra slot puts the floor material at index 0 and shifts the room's materials after
        // it, so four room materials give five entries.
        final ItemMaterial[] list = new ItemMaterial[materials.length + 1];
        list[0] = room.getMaterialFloor();
        System.arraycopy(materials, 0, list, 1, materials.length);
        return list;
    }

    @Override
    protected void setupMaterialView(MaterialView view, ItemMaterial material) {
        final ItemRoom room = (ItemRoom) item;
        view.setOnCheckedChangedListener((button, visible) -> {
            // Only the toggled material takes the new visibility; the other keeps its current one.
            // Turning the ceiling off while the floor shows posts (true, false), with (true, true)
            // as undo. A material named neither "floor" nor "ceil" posts both unchanged.
            final boolean floor = "floor".equals(material.name) ? visible : !room.getFloorHidden();
            final boolean ceiling = "ceil".equals(material.name) ? visible : !room.getCeilingHidden();
            postChanged(bus, new FloorCeilingVisibilityAction(room.getUid(), !room.getFloorHidden(), !room.getCeilingHidden()),
                    new FloorCeilingVisibilityAction(room.getUid(), floor, ceiling));
        });
        view.setMaterial(material, material.name, room);
    }
}
