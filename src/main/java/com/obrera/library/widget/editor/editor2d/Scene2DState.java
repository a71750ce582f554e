/*
 * Keeps one project's scene items sorted into draw levels, and every container access is done
 * under a single lock. An item is filed once in each level reported by one of its drawables, and
 * its children are filed recursively. setSelected reorders items within each level, and
 * getDrawables emits each drawable only under its own level.
 */
package com.obrera.library.widget.editor.editor2d;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

import java.util.ArrayList;
import java.util.List;

public class Scene2DState {
    final ItemProject itemProject;
    private final Scene2DContainerLeveled<Item> container = new Scene2DContainerLeveled<>();
    private final Object lock = new Object();

    Scene2DState(final ItemProject itemProject) {
        this.itemProject = itemProject;
    }

    void remove(Item item) {
        if (item != null) {
            // The item's whole tree list is removed from every level, so children do not linger
            // after their parent is removed.
            final List<Item> list = item.getTreeList();
            synchronized (lock) {
                container.remove(list);
            }
        }
    }

    List<Item> getItems() {
        synchronized (lock) {
            return container.get();
        }
    }

    List<List<Item>> getItemsGroupedByLevels() {
        synchronized (lock) {
            return container.getGroupedByLevels();
        }
    }

    void add(Item item) {
        // A state without a project accepts nothing, which keeps the initial placeholder state
        // empty.
        if (item != null && itemProject != null) {
            final DrawablesEditor sceneItem = item.getDrawableInstances();
            if (sceneItem != null) {
                for (DrawableEditor drawable : sceneItem.list) {
                    // Called under the lock, like the other accessors.
                    synchronized (lock) {
                        final List<Item> levelList = container.get(drawable.getLevel());
                        if (!levelList.contains(item)) {
                            levelList.add(item);
                        }
                    }
                }
            }
            final Item[] children = item.getChildren();
            if (children != null) {
                for (Item child : children) {
                    add(child);
                }
            }
        }
    }

    void setSelected(final List<Item> selected) {
        synchronized (lock) {
            // So that on the bottom drawn is unselected and selected on top
            for (int level = container.levels.y; level >= container.levels.x; level--) {
                final List<Item> list = container.get(level);

                // Moving the found items to the end keeps the relative order of both groups. For
                // example, [A, B, C] with A selected becomes [B, C, A].
                final List<Item> found = new ArrayList<>();
                for (Item item : list) {
                    if (selected.contains(item)) {
                        found.add(item);
                    }
                }
                list.removeAll(found);
                list.addAll(found);
            }
        }
    }

    List<DrawableEditor> getDrawables() {
        final List<DrawableEditor> list = new ArrayList<>();

        synchronized (lock) {
            for (int level = container.levels.x; level <= container.levels.y; level++) {
                for (Item item : container.get(level)) {
                    DrawablesEditor sceneItem = item.getDrawableInstances();
                    if(sceneItem != null) {
                        for (DrawableEditor drawable : sceneItem.list) {
                            // An item filed in several levels is visited once per level, so this
                            // filter makes each drawable appear exactly once, at its own level.
                            if (drawable.getLevel() == level) {
                                list.add(drawable);
                            }
                        }
                    }
                }
            }
        }
        return list;
    }
}
