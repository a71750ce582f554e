/*
 * Adapter for TextureGroup items in which two groups are equal when the first has a non-null id
 * equal to the second's id. An extra setSelected overload highlights the group a given Texture
 * belongs to by matching the group id against the texture's groupId.
 */
package com.obrera.library.widget.editor.popup.properties.adapter;

import androidx.annotation.Nullable;

import com.obrera.library.model.Texture;
import com.obrera.library.model.TextureGroup;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.Formatter;

public class TextureGroupsAdapter extends TextureSourcesAdapter<TextureGroup> {

    public TextureGroupsAdapter(final Formatter formatter, final BitmapTargetManager bitmapTargetManager) {
        super(formatter, bitmapTargetManager);
    }

    @Override
    protected boolean getItemEquals(TextureGroup textureSourceFirst, TextureGroup textureSourceSecond) {
        // A group with a null id never matches, so it can never be selected through
        // setSelected(T).
        return textureSourceFirst.id != null && textureSourceFirst.id.equals(textureSourceSecond.id);
    }

    /**
     * Picks the first group whose id equals the texture's groupId. A null texture or no match
     * clears the selection.
     */
    public void setSelected(@Nullable final Texture selected) {
        Integer position = null;

        if (selected != null) {
            for (int i = 0; i < getItemCount(); i++) {
                final String id = getItem(i).id;

                if (id != null && id.equals(selected.groupId)) {
                    position = i;
                    break;
                }
            }
        }

        setSelected(position);
    }
}
