/*
 * A text row with a leading icon that switches between a highlighted look and a plain look as its
 * drawable state changes; FloorsAdapter uses it as the add-floor button. All three constructors
 * share the same setup, which starts in the plain look.
 */
package com.obrera.library.widget.editor.popup.floors.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.core.content.ContextCompat;

import com.obrera.library.R;
import com.obrera.library.widget.HelperViewState;
import com.obrera.library.widget.TextView;
import com.obrera.library.widget.drawable.Drawable;

public class FloorButtonView extends TextView {

    public FloorButtonView(Context context) {
        super(context);
        initialize();
    }

    public FloorButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public FloorButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        final Resources resources = getResources();
        // View-start alignment exists from API 17 on; on API 17 itself the layout direction is set
        // explicitly from isRTL, 1 meaning right-to-left and 0 left-to-right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1)
                setLayoutDirection(com.obrera.library.services.utility.System.isRTL(getContext()) ? 1 : 0);
        }

        setPadding(
                (int) resources.getDimension(R.dimen.drawer_button_padding_left), 0,
                (int) resources.getDimension(R.dimen.drawer_button_padding_right), 0);
        setCompoundDrawablePadding((int) resources.getDimension(R.dimen.drawer_button_padding_drawable));

        // Applies the plain look, tinting whichever compound drawables are set at this moment.
        setPressedUi(false);
    }

    private void setPressedUi(boolean pressed) {
        // Pressed shows the active catalog color behind white text and icon; otherwise the
        // background is 0, fully transparent, with label-colored text and icon.
        setBackgroundColor(pressed ? ContextCompat.getColor(getContext(), R.color.catalog_icon_active) : 0);
        setTextColor(pressed ? 0xffffffff : ContextCompat.getColor(getContext(), R.color.item_properties_label));
        Drawable.tint(getCompoundDrawables(), pressed ? 0xffffffff : ContextCompat.getColor(getContext(), R.color.item_properties_label));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Recolors on every drawable state change, using the active state reported by
        // HelperViewState.
        setPressedUi(HelperViewState.getStateActive(this));
    }
}
