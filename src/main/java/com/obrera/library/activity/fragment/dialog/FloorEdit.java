/*
 * Title-edit dialog for a floor. When its custom data is an ItemFloor it renames that floor; when
 * the data is an ItemProject it creates a new floor numbered by the project. The result is a pair
 * of the floor and the entered title.
 */
package com.obrera.library.activity.fragment.dialog;

import android.util.Pair;

import androidx.annotation.Nullable;

import com.obrera.library.R;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemProject;

public class FloorEdit extends TitleEdit<ItemFloor, Pair<ItemFloor, String>> {

    @Nullable
    @Override
    protected ItemFloor getModel() {
        Object data = getCustomData();

        if (data instanceof ItemFloor) {
            return ((ItemFloor) data);
        }

        return null;
    }

    @Override
    protected String getModelTitle(ItemFloor model) {
        return model.title;
    }

    @Nullable
    @Override
    protected String getModelTitle() {
        return getString(R.string.new_floor);
    }

    @Override
    protected String getTitle(@Nullable ItemFloor model) {
        return getString(model == null ? R.string.add_floor : R.string.rename_floor);
    }

    @Override
    protected void save(@Nullable ItemFloor model, String title) {
        // The add path. If the data is not a project nothing is sent, although submit still
        // dismisses the dialog, so the listener never hears back.
        if (model == null) {
            Object data = getCustomData();

            if (!(data instanceof ItemProject)) {
                return;
            }

            // Only a new floor gets the title written into it. An existing floor is left
            // unchanged, and its new title travels only in the pair.
            model = new ItemFloor(((ItemProject) data).getNextFreeUid());
            model.title = title;
        }

        Pair<ItemFloor, String> result = new Pair<>(model, title);

        sendResultOnce(result);
    }

    @Nullable
    @Override
    protected ItemFloor getModel(long id) {
        return null;
    }
}
