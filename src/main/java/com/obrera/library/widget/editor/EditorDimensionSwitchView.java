/*
 * Builds the toolbar switch labelled with the 3D string. Its enabled state is fixed at
 * construction and also picks the text color: toolbar when enabled, toolbar_disabled otherwise.
 */
package com.obrera.library.widget.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.obrera.library.R;

/**
 * The 2D/3D toggle shown in the toolbar: unchecked is 2D, checked is 3D.
 */
@SuppressLint("ViewConstructor")
public class EditorDimensionSwitchView extends SwitchCompat {

    public EditorDimensionSwitchView(Context context, boolean enabled) {
        super(context);
        setEnabled(enabled);
        setGravity(Gravity.CENTER_VERTICAL);
        setText(R.string.view_3d);
        // The color is set only here, so a later setEnabled call leaves it unchanged.
        setTextColor(ContextCompat.getColor(context, enabled ? R.color.toolbar : R.color.toolbar_disabled));
    }
}
