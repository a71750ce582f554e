/*
 * Binds each texture source or texture group to a MaterialView through the base adapter's bind
 * hook. It passes the source, the project and the title to setTextureSource, and does not pass the
 * room argument on. Subclasses pick the concrete source type T.
 */
package com.obrera.library.widget.editor.popup.properties.adapter;

import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.editor.popup.properties.view.MaterialView;

/**
 * Grid of textures or texture groups, each shown by its preview images.
 */
public abstract class TextureSourcesAdapter<T extends TextureManager.TextureSource> extends MaterialsBaseAdapter<T> {

    public TextureSourcesAdapter(final Formatter formatter, final BitmapTargetManager bitmapTargetManager) {
        super(formatter, bitmapTargetManager);
    }

    @Override
    protected void onBindMaterialView(MaterialView materialView, TextureManager.TextureSource item, String title, ItemProject itemProject, ItemRoom itemRoom) {
        // The preview images come from setTextureSource, given the project and the title.
        materialView.setTextureSource(item, itemProject, title);
    }
}
