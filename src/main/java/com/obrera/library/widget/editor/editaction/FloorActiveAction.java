/*
 * Makes the floor with the given uid the project's active floor and then reloads the editor. Uids
 * that do not resolve to an ItemFloor are ignored in execute, but update still reloads.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.widget.editor.Editor;

import rx.Subscriber;

public class FloorActiveAction extends EditAction {

    public FloorActiveAction(String uid) {
        super(uid);
    }

    @Override
    public void execute(EditActionProvider provider) {
        final Item item = provider.getItem(uid);

        if (item instanceof ItemFloor) {
            provider.itemProject.setActiveFloor((ItemFloor) item);
        }
    }

    @Override
    public void update(EditActionProvider provider) {
        // Subscribing is what starts the reload; the empty callbacks discard both the loading data
        // and any error.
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
