/*
 * Supplies grid cells for a list of gallery records, each a ListItemGalleryView built with the
 * shared image and bitmap-target managers. The bound record is stored as the cell's tag. Tapping a
 * cell starts a content request for that record using the adapter's current list filter.
 */
package com.obrera.library.activity.fragment.gallery;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;

import com.obrera.library.activity.fragment.FragmentControllerListAdapter;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.model.GalleryRecord;
import com.obrera.library.model.Tag;
import com.obrera.library.model.manager.GalleryRecordManager;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.listitem.ListItemGalleryView;

class GalleryAdapter extends FragmentControllerListAdapter<GalleryRecord, Tag> {

    /**
     * This field is not final because setListFilter can replace it. Clicks read it through
     * getListFilter at the moment they happen, so later taps use the newest filter.
     */
    private GalleryRecordManager.ListFilter listFilter;
    private final ImageManager imageManager;
    private final BitmapTargetManager bitmapTargetManager;

    GalleryAdapter(GridLayoutManager layoutManager, ImageManager imageManager, BitmapTargetManager bitmapTargetManager, GalleryRecordManager.ListFilter listFilter) {
        super(layoutManager);

        this.listFilter = listFilter;
        this.imageManager = imageManager;
        this.bitmapTargetManager = bitmapTargetManager;
    }

    void setListFilter(GalleryRecordManager.ListFilter listFilter) {
        this.listFilter = listFilter;
    }

    GalleryRecordManager.ListFilter getListFilter() {
        return listFilter;
    }

    @Override
    protected void bindViewItem(View view, GalleryRecord item) {
        ((ListItemGalleryView) view).setModel(item);
        // The click listener reads this tag instead of capturing a record when the cell is
        // created. That way a recycled cell always opens the record it shows now.
        view.setTag(item);
    }

    @Override
    protected void bindFolder(View view, Tag item) {
    }

    @Override
    protected View createViewFolder(ViewGroup container) {
        return null;
    }

    @Override
    protected View createViewItem(ViewGroup container) {
        final ListItemGalleryView view = new ListItemGalleryView(container.getContext(), bitmapTargetManager, imageManager);
        view.setOnClickListener(v -> {
            final Object tag = view.getTag();
            // Taps on a cell that has not yet been bound to a record are ignored.
            if (!(tag instanceof GalleryRecord)) return;
            final GalleryRecord record = (GalleryRecord) tag;

            // The filter is fetched at click time rather than when the view was created, so a
            // setListFilter call made in between takes effect.
            new ContentRequestBuilder(record, getListFilter(), record).request();
        });

        return view;
    }
}
