/*
 * Gives edit actions the project, one of the two scenes, helpers and a uid lookup over the item
 * tree. The 2D constructor leaves scene3D and manager null, and the 3D one leaves scene2D null, so
 * actions test which scene exists to pick their refresh path. getItem remembers the last item
 * found, so back-to-back lookups of the same uid, as in execute followed by update, skip the tree
 * walk.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.widget.editor.editor2d.Scene2D;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3D;
import com.obrera.library.widget.editor.helper.HelperEditor;

public class EditActionProvider {

    public final ItemProject itemProject;
    public final Scene2D scene2D;
    public final Scene3D scene3D;
    public final AssetManager3D manager;
    public final HelperEditor helper;
    public final BuiltInDataManager builtInDataManager;

    /**
     * Cache of the last successful lookup; a miss stores null, so the next call searches again.
     */
    private Item item = null;

    public EditActionProvider(ItemProject itemProject, BuiltInDataManager builtInDataManager, Scene2D scene2D, HelperEditor helper) {
        this.itemProject = itemProject;
        this.scene2D = scene2D;
        this.builtInDataManager = builtInDataManager;
        this.scene3D = null;
        this.manager = null;
        this.helper = helper;
    }

    public EditActionProvider(ItemProject itemProject, BuiltInDataManager builtInDataManager, Scene3D scene3D, AssetManager3D manager, HelperEditor helper) {
        this.itemProject = itemProject;
        this.scene2D = null;
        this.scene3D = scene3D;
        this.manager = manager;
        this.helper = helper;
        this.builtInDataManager = builtInDataManager;
    }

    protected <T extends Item> T getItem(String uid) {
        // Reuses the cached item only when its uid matches; otherwise the whole project tree is
        // searched again.
        if (this.item == null || !uid.equals(this.item.getUid())) {
            this.item = getItem(uid, itemProject);
        }
        // The cast is unchecked, so asking for the wrong type fails with ClassCastException where
        // the caller assigns the result.
        return (T) this.item;
    }

    /**
     * Depth-first, parent before children, so the first match in tree order wins. Null children
     * arrays end that branch.
     */
    private Item getItem(String uid, Item item) {
        if (item == null || uid == null) {
            return null;
        }

        if (uid.equals(item.getUid())) {
            return item;
        }

        final Item[] children = item.getChildren();

        if (children == null) {
            return null;
        }

        for (final Item itemChild : children) {
            final Item itemFound = getItem(uid, itemChild);

            if (itemFound != null) {
                return itemFound;
            }
        }

        return null;
    }
}
