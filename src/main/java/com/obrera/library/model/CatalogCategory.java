/*
 * Immutable catalog category node that links to its parent through parentId; a null path is stored
 * as an empty string, so callers need no null check.
 */
package com.obrera.library.model;

public class CatalogCategory {
    public final long id;
    public final long parentId;
    public final int  icon;
    public final String title;
    public final String path;

    public CatalogCategory(String title, String path, int icon, long id, long parentId){
        this.id = id;
        this.parentId = parentId;
        this.icon = icon;
        this.title = title;
        this.path = path == null ? "" : path;
    }
}
