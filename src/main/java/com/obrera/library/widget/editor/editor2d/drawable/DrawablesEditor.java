/*
 * Wraps a non-empty array of editor drawables, with optional metadata, as one unit that is
 * hit-tested as a whole. All factory methods go through createInternal, which returns null for a
 * null or empty array instead of an empty group. Callers must therefore allow for a null result.
 * The array is kept as given, so later writes to it through a caller's reference show up in the
 * group.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.PointF;

import java.util.List;

public class DrawablesEditor {

    public final DrawableEditor[] list;
    public final Object metadata;

    private DrawablesEditor(Object metadata, DrawableEditor... list){
        this.list = list;
        this.metadata = metadata;
    }

    /**
     * Reports a hit as soon as any member reports one, checking members in array order.
     */
    public boolean contains(PointF point) {
        for (DrawableEditor item : list) {
            if (item.contains(point)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new array with the preferred group's members first, then children. With 2 preferred
     * members and 3 children, the result holds 5. The metadata of prefferChildren is not carried
     * over.
     */
    public static DrawablesEditor create(DrawablesEditor prefferChildren, DrawableEditor[] children) {
        DrawableEditor[] result = new DrawableEditor[(prefferChildren != null && prefferChildren.list.length > 0 ? prefferChildren.list.length : 0) + children.length];
        if (prefferChildren != null && prefferChildren.list.length > 0) {
            System.arraycopy(prefferChildren.list, 0, result, 0, prefferChildren.list.length);
        }
        System.arraycopy(children, 0, result, prefferChildren != null && prefferChildren.list.length > 0 ? prefferChildren.list.length : 0, children.length);
        return createInternal(null, result);
    }


    public static DrawablesEditor create(List<DrawableEditor> list){
        return create((Object)null, list);
    }

    public static DrawablesEditor create(Object metadata, List<DrawableEditor> list){
        return createInternal(metadata, list.toArray(new DrawableEditor[0]));
    }

    public static DrawablesEditor create(Object metadata, DrawableEditor... list){
        return createInternal(metadata, list);
    }

    /**
     * Reuses the other group's array as is under new metadata, without copying it.
     */
    public static DrawablesEditor create(Object metadata, DrawablesEditor list){
        return createInternal(metadata, list.list);
    }

    public static DrawablesEditor create(DrawableEditor... list){
        return createInternal(null, list);
    }

    /**
     * Returns null for a null or zero-length array, so a group is never created empty.
     */
    private static DrawablesEditor createInternal(Object metadata, DrawableEditor[] list) {
        return (list != null) && (list.length > 0) ? new DrawablesEditor(metadata, list) : null;
    }
}
