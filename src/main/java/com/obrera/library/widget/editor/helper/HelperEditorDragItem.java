/*
 * Starts drags from catalog item views and handles drops on the helper's editor view. The
 * constructor registers this object as that view's drag listener. startDrag puts the item's uri
 * into the clip and remembers the dragged view. onDrag then accepts the drag only while that view
 * is remembered, and on drop passes the uri and drop point to the helper, which adds the item. The
 * forSearch flag set by startDrag picks the statistics source reported on drop. The remembered
 * view is cleared when the drag ends.
 */
package com.obrera.library.widget.editor.helper;

import android.content.ClipData;
import android.graphics.PointF;
import android.net.Uri;
import android.view.DragEvent;
import android.view.View;

import com.obrera.library.model.item.builder.ItemBuilder;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.manager.statistics.events.StatisticsEventEditor;

import java.lang.ref.WeakReference;

/**
 * Drags catalog items onto the editor: the editor view accepts the drop and the item is added
 * where it was dropped.
 */
public class HelperEditorDragItem implements View.OnDragListener {

    /**
     * Held weakly, so a collected helper makes drops return false instead of reaching it.
     */
    private final WeakReference<HelperEditor> helper;
    /**
     * Empty when no drag started by startDrag is running; ACTION_DRAG_STARTED reads it to decide
     * whether to accept the drag.
     */
    private WeakReference<View> dragging = new WeakReference<>(null);
    private boolean forSearch = false;

    public HelperEditorDragItem(HelperEditor helper) {
        this.helper = new WeakReference<>(helper);
        final View view = helper.getView();
        if (view != null) {
            view.setOnDragListener(this);
        }
    }

    public void startDrag(View view, CatalogItem item, View.DragShadowBuilder shadowBuilder, boolean forSearch) {
        this.dragging = new WeakReference<>(view);
        this.forSearch = forSearch;
        // The clip's label is the item id and its single entry is the item uri; the drop handler
        // reads only entry 0.
        final ClipData data = ClipData.newRawUri(item.id, ItemBuilder.createItemUri(item));
        view.startDragAndDrop(data, shadowBuilder, null, 0);
    }

    public boolean isDragging(View view) {
        // Compares by identity, so only the exact view passed to startDrag counts; a null view is
        // never dragging.
        return view != null && dragging.get() == view;
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Only drags started here carry an item.
                return dragging.get() != null;
            case DragEvent.ACTION_DROP: {
                final HelperEditor helper = this.helper.get();
                final ClipData data = event.getClipData();
                // A missing clip or a clip with no entries gives a null uri, and the drop is then
                // refused.
                final Uri uri = data == null || data.getItemCount() == 0 ? null : data.getItemAt(0).getUri();
                if (helper == null || uri == null) return false;
                // The drop point comes from the event, in the coordinates of the view that
                // received it; the helper's result is returned as whether the drop was consumed.
                return helper.addItemFromUri(uri, new PointF(event.getX(), event.getY()),
                        forSearch ? StatisticsEventEditor.ItemAddSource.catalog_search_drag : StatisticsEventEditor.ItemAddSource.catalog_drag);
            }
            case DragEvent.ACTION_DRAG_ENDED:
                // Cleared on every end, dropped or not, so a later drag that did not go through
                // startDrag is refused at ACTION_DRAG_STARTED.
                dragging = new WeakReference<>(null);
                return true;
        }
        // Other actions, such as entering, moving over or leaving the view, are accepted.
        return true;
    }
}
