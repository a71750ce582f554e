/*
 * Backs a ViewPager with a list of gallery records that only grows or has entries replaced,
 * creating one GalleryRecordView page per position. instantiateItem returns the record itself as
 * the page key and tags the view with it. isViewFromObject and getItemView then find a page by
 * comparing that tag by reference. Because getItemPosition reports POSITION_NONE, every
 * notifyDataSetChanged from append or update makes the pager drop and rebuild its pages. The
 * chosen scale type is kept here and applied both to pages created later and to those already in
 * the container.
 */
package com.obrera.library.activity.fragment.gallery;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.obrera.library.model.GalleryRecord;
import com.obrera.library.model.manager.GalleryRecordManager;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.GalleryRecordView;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class GalleryPagerAdapter extends PagerAdapter {

    private final ImageManager imageManager;
    private final BitmapTargetManager bitmapTargetManager;
    private final GalleryRecordManager.ListFilter listFilter;
    private final Bus bus;
    /**
     * Starts as FIT_CENTER and is changed only through setImageScaleType.
     */
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;

    private final List<GalleryRecord> list = new ArrayList<>();

    GalleryPagerAdapter(ImageManager imageManager, BitmapTargetManager bitmapTargetManager, GalleryRecordManager.ListFilter listFilter, Bus bus) {
        this.imageManager = imageManager;
        this.bitmapTargetManager = bitmapTargetManager;
        this.listFilter = listFilter;
        this.bus = bus;
    }

    public void append(GalleryRecord[] list) {
        Collections.addAll(this.list, list);
        notifyDataSetChanged();
    }

    /**
     * Re-applies the model and scale type to the page already present for this position. It does
     * nothing if no child of the container is tagged with that record.
     */
    public void requireLoaded(ViewGroup view, int position) {
        final GalleryRecord item = getItem(position);
        final GalleryRecordView itemView = getItemView(view, item);
        if (itemView != null) {
            itemView.setModel(item, this.listFilter, bus);
            itemView.setScaleType(scaleType);
        }
    }

    public void update(GalleryRecord record) {
        for (int i = 0; i < list.size(); i++) {
            final GalleryRecord recordAt = list.get(i);
            // Records are matched by id, so a record with a null id never replaces anything. Only
            // the first match is swapped in before the loop stops.
            if (recordAt != null && recordAt.id != null && recordAt.id.equals(record.id)) {
                list.set(i, record);
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final GalleryRecordView itemView = getItemView(container, object);
        if (itemView != null) {
            // The page view is recycled and then removed from the container. If no child is tagged
            // with the object, nothing is done.
            itemView.recycle();
            container.removeView(itemView);
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    public GalleryRecord getItem(int position) {
        // Positions past the end give null rather than throwing.
        return position < list.size() ? list.get(position) : null;
    }

    /**
     * Walks the list while keeping the previous record. With [A, B, C], B gives A and A gives
     * null; when nothing matches, the loop finishes and C, the last record, is returned.
     */
    public GalleryRecord getItemBefore(GalleryRecord item) {
        GalleryRecord lastItem = null;

        for (GalleryRecord itemAt : list) {
            if (itemAt.id != null && itemAt.id.equals(item.id)) {
                return lastItem;
            }
            lastItem = itemAt;
        }

        return lastItem;
    }

    @Override
    public int getItemPosition(Object object) {
        // Tells the pager that no existing page keeps its place.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final GalleryRecordView view = new GalleryRecordView(container.getContext(), bitmapTargetManager, imageManager);

        container.addView(view);

        final GalleryRecord item = getItem(position);
        view.setModel(item, this.listFilter, bus);
        view.setTag(item);
        view.setScaleType(scaleType);

        // The record, not the view, is the page key. isViewFromObject matches it against the tag
        // set above.
        return item;
    }

    void setImageScaleType(ImageView.ScaleType scaleType, ViewGroup container) {
        this.scaleType = scaleType;
        final List<GalleryRecordView> views = getViews(container);
        for (GalleryRecordView view : views) view.setScaleType(scaleType);
    }

    ImageView.ScaleType getImageScaleType() {
        return scaleType;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Uses a reference comparison, so only the exact record object handed out by
        // instantiateItem matches its view.
        return view.getTag() == o;
    }

    private GalleryRecordView getItemView(ViewGroup container, Object object) {
        for (int i = 0; i < container.getChildCount(); i++) {
            final View view = container.getChildAt(i);
            if (view instanceof GalleryRecordView && isViewFromObject(view, object)) {
                return (GalleryRecordView) view;
            }
        }

        return null;
    }

    private List<GalleryRecordView> getViews(ViewGroup container) {
        final List<GalleryRecordView> result = new LinkedList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            final View view = container.getChildAt(i);
            if (view instanceof GalleryRecordView) {
                result.add((GalleryRecordView) view);
            }
        }

        return result;
    }
}
