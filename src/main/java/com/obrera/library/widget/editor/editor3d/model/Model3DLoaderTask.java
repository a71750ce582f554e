/*
 * Loads 3D models for editor items and hands them to a Scene3D through an rx Observable. Each
 * request removes duplicate items and may claim a group name; while that name is held, another
 * request for it returns an empty result at once. The first phase creates builders for each item
 * and all its descendants and runs their background build. The second phase builds, creates
 * instances and calls scene.removeAndAdd inside a runnable passed to Gdx.post. Between steps,
 * stop() ends the work if the subscriber unsubscribed or the scene was disposed.
 */
package com.obrera.library.widget.editor.editor3d.model;

import com.badlogic.gdx.Gdx;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.services.rx.RxUtils;
import com.obrera.library.widget.editor.editaction.EditActionProvider;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.model.builder.Model3DBuilderFactory;
import com.obrera.library.widget.editor.editor3d.model.builder.Model3DBuilderInstance;
import com.obrera.library.widget.editor.editor3d.model.builder.Model3DBuilderModel;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;

public class Model3DLoaderTask {

    /**
     * Maps a group name to its pending request; every access synchronizes on the map itself.
     */
    private static final Map<String, LoadTaskInfo> groups = new HashMap<>();

    /**
     * Single-item request with reselect on and a scene repeat-loader restart when finished. The
     * returned Observable is not yet subscribed.
     */
    public static Observable<Model3DInstance[]> queue(Item item, EditActionProvider actionProvider, String group){
        return create(new LoadTaskInfo(new Item[]{item}, actionProvider.manager, actionProvider.scene3D, true, true, group));
    }

    /**
     * Subscribes immediately and discards the result.
     */
    public static void queue(Item[] listLoad, AssetManager3D manager, Scene3D scene, boolean reselect, String group){
        create(new LoadTaskInfo(listLoad, manager, scene, reselect, false, group)).subscribe();
    }

    /**
     * No group is given, so this request is never deduplicated against others.
     */
    public static Observable<Model3DInstance[]> create(Item[] listLoad, AssetManager3D manager, Scene3D scene, boolean reselect){
        return create(new LoadTaskInfo(listLoad, manager, scene, reselect, false, null));
    }

    private static Observable<Model3DInstance[]> create(final LoadTaskInfo info){

        if (info.group != null) {
            synchronized (groups) {
                // A duplicate group returns an empty array and does no work.
                if (groups.containsKey(info.group)) {
                    return Observable.just(new Model3DInstance[0]);
                }
                // The group is released at the first stop() inside call(), so it only blocks
                // requests made before this one starts running.
                groups.put(info.group, info);
            }
        }

        // Captured when the Observable is created, not when it is subscribed, and passed to
        // removeAndAdd.
        final long sceneSetIteration = info.scene.getSceneSetIteration();

        return RxUtils.background(new Observable.OnSubscribe<Model3DInstance[]>() {

            // An unsubscribed subscriber gets nothing and is released. A disposed scene gets an
            // empty array plus completion through kill. Otherwise the group is released and work
            // goes on.
            private boolean stop(Subscriber<? super Model3DInstance[]> subscriber){
                if (subscriber.isUnsubscribed()) {
                    clearGroup();
                    return true;
                }
                if (info.scene.isDisposed()){
                    kill(subscriber);
                    return true;
                }
                clearGroup();
                return false;
            }

            private void kill(Subscriber<? super Model3DInstance[]> subscriber){
                clearGroup();
                subscriber.onNext(new Model3DInstance[0]);
                subscriber.onCompleted();
                onFinished();
            }

            // Only requests made through queue(Item, EditActionProvider, String) set
            // repeatLoadWhenPossible.
            private void onFinished(){
                if (info.repeatLoadWhenPossible) {
                    info.scene.repeatLoaderRestart();
                }
            }

            private void clearGroup(){
                if (info.group != null) {
                    synchronized (groups) {
                        // Removes the entry only if it is still this request, so a newer request
                        // that reused the name stays registered.
                        if (groups.containsKey(info.group) && groups.get(info.group) == info) {
                            groups.remove(info.group);
                        }
                    }
                }
            }

            @Override
            public void call(Subscriber<? super Model3DInstance[]> subscriber) {

                //Check subscriber state and scene state
                if (stop(subscriber)) return;

                //Create builders, in background thread
                List<Model3DBuilderInstance> listInstances = createBuilders(info.listLoad, info.scene.getItemProject());

                //Build entities, in background thread
                AssetManager3D manager = info.manager;
                Scene3D scene = info.scene;
                // The placeholder builder is built first because each instance.get below receives
                // it.
                Model3DBuilderInstance placeholderBuilderInstance = scene.getBuilderPlaceholder();
                placeholderBuilderInstance.buildBackground(manager);

                for (Model3DBuilderInstance instance : listInstances) {

                    //Check subscriber state and scene state
                    if (stop(subscriber)) return;

                    instance.buildBackground(manager);

                    if (instance.getBuilder() instanceof Model3DBuilderModel) {
                        Model3DBuilderModel modelBuilder = (Model3DBuilderModel) instance.getBuilder();
                        // Load errors are shown through the manager while the loop goes on with
                        // the remaining builders.
                        ErrorMessageException exception = ErrorMessageException.extract(modelBuilder.getLoadException());
                        if (exception != null) {
                            manager.showError(exception);
                        }
                    }
                }

                //Check subscriber state and scene state
                if (stop(subscriber)) return;

                // If Gdx.post returns false the work is abandoned through kill, so the subscriber
                // still gets an empty result and completion.
                if (!Gdx.post(() -> {

                    placeholderBuilderInstance.build(manager);

                    List<Model3DInstance> listModels = new ArrayList<>();

                    for (Model3DBuilderInstance instance : listInstances) {

                        //Check subscriber state and scene state
                        if (stop(subscriber)) return;

                        instance.build(manager);

                        // Builders that yield no instance are dropped from the result.
                        Model3DInstance model3D = instance.get(placeholderBuilderInstance, manager);
                        if (model3D != null) {
                            listModels.add(model3D);
                        }
                    }

                    // Read before removeAndAdd so the previous selection can be passed back in.
                    Item itemSelected = scene.getSelectedItem();
                    Model3DInstance[] instances = listModels.toArray(new Model3DInstance[0]);

                    //Check subscriber state and scene state
                    if (stop(subscriber)) return;

                    // The selection is null when nothing was built. With reselect it is the first
                    // new instance's item; otherwise it is the previously selected item.
                    scene.removeAndAdd(info.listLoad, instances, instances.length > 0 ?
                            (info.reselect ? instances[0].item : itemSelected) : null, sceneSetIteration);

                    subscriber.onNext(instances);
                    subscriber.onCompleted();
                    onFinished();
                })) {

                    kill(subscriber);
                }
            }
        });
    }

    /**
     * Sums the heights of the floors listed before itemFloor, skipping null entries; a null floor
     * gives 0. For floors of height 3, 2.5 and 4 with the item on the third, the result is 5.5. A
     * floor not in the array gets the sum of all heights.
     */
    private static float getZOffset(ItemFloor itemFloor, ItemProject itemProject){
        float heightTotal = 0;
        if (itemFloor != null) {
            for (ItemFloor itemFloorCurrent : itemProject.getFloorArray()) {
                if (itemFloorCurrent != null) {
                    if (itemFloorCurrent == itemFloor) {
                        break;
                    }
                    heightTotal += itemFloorCurrent.getHeight();
                }
            }
        }
        return heightTotal;
    }

    /**
     * One builder factory is shared across every item in the request.
     */
    private static List<Model3DBuilderInstance> createBuilders(Item[] listLoad, ItemProject itemProject){
        ArrayList<Model3DBuilderInstance> builderInstances = new ArrayList<>();
        Model3DBuilderFactory factoryBuilders = new Model3DBuilderFactory();
        for (Item item : listLoad) {
            addBuilders(item, itemProject, factoryBuilders, builderInstances);
        }
        return builderInstances;
    }

    /**
     * Depth-first, with the parent added before its children. The active-floor flag is also true
     * when both floors are null.
     */
    private static void addBuilders(Item item, ItemProject itemProject, Model3DBuilderFactory factoryBuilders, List<Model3DBuilderInstance> outListInstances){
        if (item == null){
            return;
        }

        ItemFloor itemFloor = itemProject.getItemFloor(item);
        ItemFloor itemFloorActive = itemProject.getActiveFloor();
        Model3DBuilderInstance.create(outListInstances, item, factoryBuilders, itemFloor == itemFloorActive, getZOffset(itemFloor, itemProject));

        Item[] children = item.getChildren();
        if (children != null && children.length > 0) {
            for (Item itemChildren : children) {
                addBuilders(itemChildren, itemProject, factoryBuilders, outListInstances);
            }
        }
    }

    private static class LoadTaskInfo{
        private final Item[] listLoad;
        private final AssetManager3D manager;
        private final Scene3D scene;
        private final boolean reselect;
        private final boolean repeatLoadWhenPossible;
        private final String group;

        private LoadTaskInfo(Item[] listLoad, AssetManager3D manager, Scene3D scene, boolean reselect, boolean repeatLoadWhenPossible, String group){

            // Duplicates are removed with List.contains, keeping first-occurrence order. At most
            // one null survives and is later skipped by addBuilders.
            List<Item> listLoadActual = new ArrayList<>();
            for (Item item : listLoad){
                if (!listLoadActual.contains(item)) {
                    listLoadActual.add(item);
                }
            }

            this.listLoad = listLoadActual.toArray(new Item[0]);
            this.manager = manager;
            this.scene = scene;
            this.reselect = reselect;
            this.repeatLoadWhenPossible = repeatLoadWhenPossible;
            this.group = group;
        }

    }
}
