/*
 * Changes a room's height, resets the floor height and walls that depend on it, then reloads the
 * 3D editor.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.widget.editor.Editor;

import rx.Subscriber;

public class RoomHeightAction extends EditAction {
    private final float height;

    public RoomHeightAction(String uid, float height) {
        super(uid);
        this.height = height;
    }

    @Override
    public void execute(EditActionProvider provider) {
        Item item = provider.getItem(uid);
        ItemRoom room;

        if (item != null) {
            // An unknown uid is ignored, but a uid that names anything other than a room throws.
            if (!(item instanceof ItemRoom)) {
                throw new RuntimeException("Expected ItemRoom but got " + item.getClass().getName() + " with uid " + uid);
            }

            room = (ItemRoom) item;
            // The new height is stored before the parent floor and the walls are reset, so both
            // resets run with it in place; the parent must be an ItemFloor or the cast fails.
            room.height = height;
            ((ItemFloor) room.getParentItem()).resetHeight();
            room.resetWalls();
        }
    }

    @Override
    public void update(EditActionProvider provider) {
        if (provider.scene3D != null) {
            // The empty subscriber only starts the full editor reload, and no callback acts on its
            // events. Nothing is reloaded when there is no 3D scene.
            provider.helper.reloadEditor().subscribe(new Subscriber<Editor.LoadingData>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(Editor.LoadingData loadingData) {
                }
            });
        }
    }
}
