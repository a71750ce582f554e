/*
 * Styles a switch as a full-width list row when it is created: title at the start and centred
 * vertically, the properties text colour and normal font size, drawer button padding and the
 * drawer button height.
 */
package com.obrera.library.widget.editor.projectsettings;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.AbsListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.obrera.library.R;

/**
 * One on/off project setting: its title with a switch at the end of the row.
 */
public class ProjectSettingCheckboxView extends SwitchCompat {

    public ProjectSettingCheckboxView(Context context) {
        super(context);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        setTextColor(ContextCompat.getColor(context, R.color.item_properties_text));
        // The dimension is already in pixels, so it is passed with the pixel unit to keep it from
        // being scaled again.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_normal));
        setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.drawer_button_padding_left), 0,
                getResources().getDimensionPixelSize(R.dimen.drawer_button_padding_right), 0);
        // These are the layout parameters a ListView or other AbsListView parent takes for its
        // rows.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.drawer_button_size)));
    }

    public void setTitle(String title) {
        setText(title);
    }
}
