package com.obrera.library.activity.fragment.dialog.about;

import android.view.View;

/**
 * Builds the support tab of the About dialog.
 */
public interface SupportViewFactory {
    /**
     * Called once per About dialog. The returned view becomes the second tab.
     */
    View factory(About about);
}
