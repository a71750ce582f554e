/*
 * Moves the floor with the given uid to a new index in the project's floor list and then reloads
 * the editor. Uids that are not floors are skipped in execute, but the reload still runs.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.widget.editor.Editor;

import rx.Subscriber;

public class FloorChangePositionAction extends EditAction {

    private final int newPosition;

    public FloorChangePositionAction(String uid, int newPosition) {
        super(uid);
        this.newPosition = newPosition;
    }

    @Override
    public void execute(EditActionProvider provider) {
        final Item item = provider.getItem(uid);

        if (item instanceof ItemFloor) {
            provider.itemProject.moveFloorToNewPosition((ItemFloor) item, newPosition);
        }
    }

    @Override
    public void update(EditActionProvider provider) {
        // Subscribing starts the reload; the empty callbacks ignore its data and errors.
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
