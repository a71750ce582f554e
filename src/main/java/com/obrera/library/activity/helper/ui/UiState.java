package com.obrera.library.activity.helper.ui;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obrera.library.R;

/**
 * How the toolbar looks for a screen: its state type, its background colour and the colour of its
 * text and icons (dark on light backgrounds, white otherwise).
 */
public class UiState {

    public final int type;
    public final int colorToolbar;
    public final int colorToolbarBackground;

    public UiState(Context context) {
        // Type 0 on the default toolbar background, with the light-background text colour off.
        this(context, 0);
    }

    public UiState(Context context, int type) {
        this(context, type, R.color.ui_toolbar_background, false);
    }

    public UiState(Context context, int type, @ColorRes int colorBackground, boolean dark) {
        this.type = type;
        // dark picks the drawer text colour, for light backgrounds; otherwise the toolbar colour.
        // Both colours are resolved to values now, not kept as resource ids.
        this.colorToolbar = ContextCompat.getColor(context, dark ? R.color.drawer_text : R.color.toolbar);
        this.colorToolbarBackground = ContextCompat.getColor(context, colorBackground);
    }

    /**
     * The state of the screen shown in the main content container, or the default one when that
     * screen has none.
     */
    public static UiState getActive(Activity activity) {
        if (activity instanceof FragmentActivity) {
            // Only the fragment in R.id.content counts. Other fragments, and activities without
            // support fragments, get the default.
            final Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content);
            if (fragment instanceof HasUiState) {
                final UiState state = ((HasUiState) fragment).getUiState(activity);
                if (state != null) {
                    return state;
                }
            }
        }
        return new UiState(activity);
    }
}
