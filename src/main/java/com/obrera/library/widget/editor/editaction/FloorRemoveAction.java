/*
 * Removes the floor with the given uid from the project and then reloads the editor. Other item
 * types are left alone, but the reload still happens.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.widget.editor.Editor;

import rx.Subscriber;

public class FloorRemoveAction extends EditAction {

    public FloorRemoveAction(String uid) {
        super(uid);
    }

    @Override
    public void execute(EditActionProvider provider) {
        final Item item = provider.getItem(uid);

        if (item instanceof ItemFloor) {
            provider.itemProject.removeFloor((ItemFloor) item);
        }
    }

    @Override
    public void update(EditActionProvider provider) {
        // Subscribing triggers the reload; its results and errors are discarded.
        provider.helper.reloadEditor().subscribe(new Subscriber<Editor.LoadingData>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Editor.LoadingData data) {
            }
        });
    }
}
