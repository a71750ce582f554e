/*
 * Sets a room's title; a uid that is missing or names a non-room item leaves the model unchanged.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemRoom;

public class RoomTitleAction extends EditAction {
    private final String title;

    public RoomTitleAction(String uid, String title) {
        super(uid);
        this.title = title;
    }

    @Override
    public void execute(EditActionProvider provider) {
        Item item = provider.getItem(uid);

        if (item instanceof ItemRoom) {
            ((ItemRoom) item).setTitle(title);
        }
    }
}
