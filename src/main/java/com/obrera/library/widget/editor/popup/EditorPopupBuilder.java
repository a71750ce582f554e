/*
 * Keeps at most one PopupView inside the container. show closes the current popup, then adds the
 * new one at the catalog width with a margin on every side. It is placed either at the top end
 * corner or at a given point converted into container coordinates, and its close button is wired
 * to close. close removes and disposes the current popup; getView returns it, or null when none is
 * shown.
 */
package com.obrera.library.widget.editor.popup;

import android.content.res.Resources;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.obrera.library.R;
import com.obrera.library.widget.popupview.PopupView;

/**
 * Shows one editor popup at a time over the editor container; showing another closes the first.
 */
public class EditorPopupBuilder {

    private final FragmentActivity activity;
    private final ViewGroup container;
    /**
     * The popup now shown, or null; only show sets it and only close clears it.
     */
    private PopupView view = null;

    public EditorPopupBuilder(FragmentActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    /**
     * point is in window coordinates; without one the popup opens at the end side of the
     * container.
     */
    public void show(PopupView view, PointF point) {
        // Runs before the new popup is stored, so the previous one is removed and disposed rather
        // than left behind.
        close();
        this.view = view;

        final Resources resources = activity.getResources();
        final int margin = resources.getDimensionPixelSize(R.dimen.editor_popup_margin);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.catalog_view_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);

        if (point == null) {
            params.gravity = Gravity.END | Gravity.TOP;
        } else {
            final int[] location = new int[2];
            container.getLocationInWindow(location);
            params.gravity = Gravity.START | Gravity.TOP;
            // The point is made relative to the container first. For example, x 500 with the
            // container's left edge at 120 in the window passes 380 to getViewX, whose result
            // replaces the uniform left margin set above.
            params.leftMargin = PopupView.getViewX(activity, (int) point.x - location[0]);
            params.topMargin = PopupView.getViewY(activity, (int) point.y - location[1]);
        }

        // The close button goes through close, so the field is cleared as well as the view
        // removed.
        view.setOnCloseClickListener(v -> close());
        container.addView(view, params);
    }

    public PopupView getView() {
        return view;
    }

    public void close() {
        final PopupView view = this.view;
        if (view == null) return;
        // The field is cleared before removal and disposal, so a second call made meanwhile stops
        // at the null check.
        this.view = null;
        container.removeView(view);
        view.dispose();
    }
}
