// Stand-in for CircularReveal's io.codetail.widget.RevealFrameLayout (not served): only the members
// this app calls. The platform reveal animator needs no clipping container, so it is a FrameLayout.
package io.codetail.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class RevealFrameLayout extends FrameLayout {

    /**
     * Unlike the library, this stub has no AttributeSet constructor, so inflating it from layout
     * XML throws.
     */
    public RevealFrameLayout(Context context) {
        super(context);
    }
}
