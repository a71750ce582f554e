/*
 * Image button that recolors itself by state. Inactive, it uses a fixed background color and an
 * icon tinted with the drawer text color. Active, it uses the catalog active color and a white
 * icon. The state is read again on every drawable state change, and setting a new image resets the
 * button to its inactive colors.
 */
package com.obrera.library.widget.editor.propertiesbar;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.obrera.library.R;
import com.obrera.library.widget.HelperViewState;

public class PropertiesButtonView extends ImageButton {

    /**
     * Kept so the icon can be tinted again whenever the state changes.
     */
    private Drawable drawable;

    public PropertiesButtonView(Context context) {
        super(context);
    }

    public PropertiesButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PropertiesButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageResource(int resId) {
        // Resource ids also go through the vector loader.
        setImageDrawable(com.obrera.library.widget.drawable.Drawable.vector(getContext(), resId, null));
    }

    @Override
    public void setImageDrawable(Drawable imageDrawable) {

        drawable = imageDrawable;
        setPressedUi(false);

        super.setImageDrawable(drawable);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Uses the active state as HelperViewState reports it for this view.
        setPressedUi(HelperViewState.getStateActive(this));
    }

    private void setPressedUi(boolean active) {

        final int color = active ? ContextCompat.getColor(getContext(), R.color.catalog_icon_active) : 0xFFEFF1F1;

        // A missing or plain color background is replaced with the color. Any other background,
        // such as the circle set by the bar, is tinted in place so its shape stays.
        if (getBackground() == null || getBackground() instanceof ColorDrawable) {
            setBackgroundColor(color);
        } else {
            com.obrera.library.widget.drawable.Drawable.tint(getBackground(), color);
        }

        com.obrera.library.widget.drawable.Drawable.tint(drawable, active ? 0xFFFFFFFF : ContextCompat.getColor(getContext(), R.color.drawer_text));
    }
}
