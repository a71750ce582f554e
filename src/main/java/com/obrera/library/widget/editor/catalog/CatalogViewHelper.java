/*
 * Connects the editor's floating catalog button to the catalog popup. An open catalog is found by
 * checking whether the helper's popup builder currently shows a CatalogView, and at most one is
 * opened at a time. Hiding the button also closes an open catalog. A state given while the catalog
 * is closed is kept in a field and applied once on the next open, and an open flag in that state
 * reopens the catalog right away.
 */
package com.obrera.library.widget.editor.catalog;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.helper.HelperEditorDragItem;

/**
 * The catalog button of the editor: it opens the catalog popup, and is hidden while the editor
 * loads and disabled in read-only projects.
 */
public class CatalogViewHelper {

    private final HelperEditor helper;
    private final FloatingActionButton button;
    /**
     * Made once and shared by every catalog opened from this helper.
     */
    private final HelperEditorDragItem helperEditorDragItem;
    /**
     * Pending state for the next open; cleared once it has been applied.
     */
    private Bundle state = null;

    public CatalogViewHelper(HelperEditor helper, FloatingActionButton button) {
        this.helper = helper;
        this.button = button;
        this.helperEditorDragItem = new HelperEditorDragItem(helper);
        button.setOnClickListener(v -> open());
    }

    private CatalogView getView() {
        return helper.getPopupBuilder().getView() instanceof CatalogView ? (CatalogView) helper.getPopupBuilder().getView() : null;
    }

    public void open() {
        final FragmentActivity activity = helper.getActivity();
        // Without an activity, or with a catalog already showing, a click does nothing.
        if (activity == null || getView() != null) return;
        final CatalogView view = new CatalogView(activity, helper, helperEditorDragItem);
        helper.getPopupBuilder().show(view, null);
        if (state != null) {
            // Applied after show and then dropped, so a later open starts from the default page.
            view.setState(state);
            state = null;
        }
    }

    public void setPreloader(boolean loading, boolean disabled) {
        button.setVisibility(loading || disabled ? View.GONE : View.VISIBLE);
        if (loading || disabled) {
            final CatalogView view = getView();
            if (view != null) {
                helper.getPopupBuilder().close();
            }
        }
    }

    /**
     * A state given while the catalog is closed is used when it opens next.
     */
    public void setState(Bundle state) {
        if (state == null) return;
        final CatalogView view = getView();
        if (view == null) {
            this.state = state;
            // The state is stored first so that the open call below applies it.
            if (state.getBoolean("open")) {
                open();
            }
        } else {
            view.setState(state);
        }
    }

    public Bundle getState() {
        final CatalogView view = getView();
        final Bundle state = view == null ? new Bundle() : view.getState();
        // With no catalog open, the bundle holds only open=false, so setState later stores it
        // without reopening.
        state.putBoolean("open", view != null);
        return state;
    }
}
