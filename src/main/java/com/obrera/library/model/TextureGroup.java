package com.obrera.library.model;

import android.content.Context;

import com.obrera.library.model.manager.TextureManager;

/**
 * Group of textures, either from the built-in data (id and title) or a special group with a
 * string resource title and no id.
 */
public class TextureGroup implements TextureManager.TextureSource {
    public final String id;
    private final String title;
    /**
     * 0 means the group has no resource and uses title instead.
     */
    private final int titleResource;

    public TextureGroup(String id, String title) {
        this.id = id;
        this.title = title;
        this.titleResource = 0;
    }

    public TextureGroup(int titleResource) {
        this.id = null;
        this.title = null;
        this.titleResource = titleResource;
    }

    public String getTitle(Context context) {
        // A built-in group has titleResource 0 and returns its title as given. A special group
        // looks its resource up in the context.
        return titleResource == 0 ? title : context.getString(titleResource);
    }
}
