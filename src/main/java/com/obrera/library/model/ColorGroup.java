/*
 * Color group whose title is a string resource id, resolved to text only when getTitle is called
 * with a Context.
 */
package com.obrera.library.model;

import android.content.Context;

public class ColorGroup {
    private final int title;

    public ColorGroup(int title){
        this.title = title;
    }

    public String getTitle(Context context) {
        return context.getString(title);
    }
}
