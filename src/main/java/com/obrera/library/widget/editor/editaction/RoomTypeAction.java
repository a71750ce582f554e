/*
 * Sets a room's type code, handing the built-in data manager to the room; missing or non-room
 * items are ignored.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemRoom;

public class RoomTypeAction extends EditAction {
    private final int type;

    public RoomTypeAction(String uid, int type) {
        super(uid);
        this.type = type;
    }

    @Override
    public void execute(EditActionProvider provider) {
        Item item = provider.getItem(uid);

        if (item instanceof ItemRoom) {
            ((ItemRoom) item).setType(type, provider.builtInDataManager);
        }
    }
}
