/*
 * Stacks three children in a frame: the image filling the cell, a title of up to two centered
 * lines at the bottom, and a lock icon in the top end corner that setLocked shows or hides.
 * isEventOnTitle lets a click handler tell a touch on the title from a touch on the image.
 */
package com.obrera.library.widget.editor.catalog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obrera.library.R;

/**
 * One catalog item: its icon, an optional title below it and a lock mark for items that need a
 * purchase.
 */
public class CatalogItemView extends FrameLayout {

    private final ImageView viewImage;
    private final ImageView viewLock;
    private final TextView viewTitle;
    /**
     * Mirrors the lock icon's visibility and is read back through getLocked.
     */
    private boolean locked = false;

    public CatalogItemView(Context context) {
        super(context);

        viewImage = new ImageView(context);
        // FIT_START keeps the image's aspect ratio and pins it to the top, leaving room at the
        // bottom where the title lies over it.
        viewImage.setScaleType(ImageView.ScaleType.FIT_START);
        addView(viewImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        viewTitle = new TextView(context);
        viewTitle.setGravity(Gravity.CENTER);
        viewTitle.setMaxLines(2);
        viewTitle.setTextColor(ContextCompat.getColor(context, R.color.item_properties_label));
        viewTitle.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_very_small));
        addView(viewTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        viewLock = new ImageView(context);
        // Added last, so it draws above both the image and the title.
        viewLock.setImageDrawable(com.obrera.library.widget.drawable.Drawable.vector(context, R.drawable.icon_lock, ContextCompat.getColor(context, R.color.catalog_icon)));
        viewLock.setVisibility(GONE);
        addView(viewLock, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        viewLock.setVisibility(locked ? VISIBLE : GONE);
    }

    public boolean getLocked() {
        return locked;
    }

    public void setImageDrawable(Drawable drawable) {
        viewImage.setImageDrawable(drawable);
    }

    public void setTitle(String title) {
        viewTitle.setText(title);
        // A null or empty title hides the view, and isEventOnTitle then returns false.
        viewTitle.setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * Whether a touch hit the title; a null event (a click without touch) never does.
     */
    public boolean isEventOnTitle(MotionEvent event) {
        // Treats the event's y as being in this view's coordinates and compares it with the
        // title's top. With the title top at 80 px, a touch at y 90 is on the title and one at y
        // 70 is not. The x position is not checked.
        return event != null && viewTitle.getVisibility() == VISIBLE && event.getY() >= viewTitle.getTop();
    }
}
