package com.obrera.library.widget.editor.editor3d.model;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.widget.editor.Editor;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3D;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * Puts a project into a scene: the scene is emptied and given the project, then the earth and the
 * floors from the first up to the active one are built in one load task. Progress goes 0, 10
 * (models started) and 100.
 */
public class ItemProjectLoader {

    /**
     * startedLoadingModels is false only for the first value (progress 0) and true from progress
     * 10 on.
     */
    public static class LoadingData extends Editor.LoadingData {
        public final boolean startedLoadingModels;

        public LoadingData(int progress, boolean startedLoadingModels) {
            super(progress);
            this.startedLoadingModels = startedLoadingModels;
        }
    }

    public static Observable<Editor.LoadingData> load(ItemProject itemProject, Scene3D scene, AssetManager3D manager) {
        return Observable.create(subscriber -> {
            subscriber.onNext(new LoadingData(0, false));

            // The scene is emptied before the task starts, so instances of a previously shown
            // project never stay next to the new ones.
            scene.set(new Model3DInstance[0], itemProject);

            subscriber.onNext(new LoadingData(10, true));

            // Batches of instances are not passed on; only completion (as progress 100) and errors
            // reach the subscriber.
            Model3DLoaderTask.create(getItems(itemProject), manager, scene, false).subscribe(new Subscriber<Model3DInstance[]>() {
                @Override
                public void onCompleted() {
                    subscriber.onNext(new LoadingData(100, true));
                    subscriber.onCompleted();
                }

                @Override
                public void onError(Throwable e) {
                    subscriber.onError(e);
                }

                @Override
                public void onNext(Model3DInstance[] instances) {
                }
            });
        });
    }

    /**
     * The earth first, then each floor up to the active one; the load task walks their children.
     */
    static Item[] getItems(ItemProject itemProject) {
        List<Item> items = new ArrayList<>();
        if (itemProject.getEarth() != null) {
            items.add(itemProject.getEarth());
        }
        ItemFloor[] floors = itemProject.getFloorArray();
        // Clamping to the last index keeps i inside the array when the active floor number is past
        // the end. For example, active floor 5 with 3 floors loads floors 0 to 2. With no floors,
        // or a negative active floor, no floor is loaded.
        for (int i = 0, iEn = Math.min(itemProject.getActiveFloorNumber(), floors.length - 1); i <= iEn; i++) {
            if (floors[i] != null) {
                items.add(floors[i]);
            }
        }
        return items.toArray(new Item[0]);
    }
}
