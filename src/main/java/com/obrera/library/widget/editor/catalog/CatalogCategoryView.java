/*
 * Styles a text row for a catalog category and fills it with the category title and an optional
 * tinted icon, set as the start compound drawable.
 */
package com.obrera.library.widget.editor.catalog;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.core.content.ContextCompat;

import com.obrera.library.R;
import com.obrera.library.model.CatalogCategory;
import com.obrera.library.model.manager.CatalogCategoryManager;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.widget.TextView;
import com.obrera.library.widget.drawable.Drawable;

/**
 * One catalog category row: its icon and title.
 */
public class CatalogCategoryView extends TextView {

    public CatalogCategoryView(Context context) {
        super(context);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_normal));
        setTextColor(ContextCompat.getColor(context, R.color.drawer_text));
        // Uses relative padding, so start and end swap in right-to-left layouts.
        setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.drawer_button_padding_left), 0,
                getResources().getDimensionPixelSize(R.dimen.drawer_button_padding_right), 0);
        setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.drawer_button_padding_drawable));
    }

    /**
     * The icon is a drawable resource of the category; template draws it greyed. Returns the
     * target of an image still loading, or null when nothing loads.
     */
    public BitmapTarget setCategory(CatalogCategory category, CatalogCategoryManager catalogCategoryManager, boolean loadImage, boolean template) {
        setText(category.title);
        android.graphics.drawable.Drawable icon = null;
        // An icon id of 0 means the category has no icon. In that case, or when loadImage is
        // false, icon stays null, which clears any icon set by an earlier call.
        if (loadImage && category.icon != 0) {
            // A template category uses the catalog_category_border color, otherwise catalog_icon.
            // The icon is loaded synchronously through Drawable.vector.
            icon = Drawable.vector(getContext(), category.icon, ContextCompat.getColor(getContext(), template ? R.color.catalog_category_border : R.color.catalog_icon));
        }
        TextView.setCompoundDrawablesRelativeWithIntrinsicBounds(this, icon, null, null, null);
        // The icon comes from resources and loads at once, so no target is ever pending and the
        // result is always null.
        return null;
    }
}
