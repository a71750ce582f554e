/*
 * Base type for an editor change. execute mutates the project model through an EditActionProvider,
 * and update then refreshes the views; by default update does nothing.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPr;

import javax.annotation.Nullable;

public abstract class EditAction {

    /**
     * Uid of the item the action targets; it may be null for actions that do not target one item.
     */
    @Nullable
    protected final String uid;

    public EditAction(@Nullable String uid) {
        this.uid = uid;
    }

    /**
     * Turns on the object view option for ItemNs and ItemPr items; this needs a non-null helper
     * for those types.
     */
    protected void onItemChanged(EditActionProvider provider, Item item) {
        if (item instanceof ItemNs || item instanceof ItemPr) {
            provider.helper.setViewOptionShowObjects();
        }
    }

    public void update(EditActionProvider provider) {

    }

    public abstract void execute(EditActionProvider provider);

}
