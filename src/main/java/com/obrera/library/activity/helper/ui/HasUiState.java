package com.obrera.library.activity.helper.ui;

import android.content.Context;

/**
 * A screen that chooses how the toolbar looks while it is shown.
 */
public interface HasUiState {

    /**
     * May return null, and UiState.getActive then falls back to the default state.
     */
    UiState getUiState(Context context);
}
