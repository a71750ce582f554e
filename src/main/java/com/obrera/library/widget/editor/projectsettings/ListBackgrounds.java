/*
 * Shows a fixed palette of background materials as a grid tall enough for all of its rows, and
 * passes selection through to the adapter it builds. The adapter is created only by
 * setBitmapTargetManager, so that call must come first. Before it, measuring falls back to plain
 * RecyclerView behavior and changed() returns an empty stream. onMeasure sets the column count
 * from the available width and asks for just enough height to show every row.
 */
package com.obrera.library.widget.editor.projectsettings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obrera.library.R;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;

import rx.Observable;

public class ListBackgrounds extends RecyclerView {

    private ListBackgroundsAdapter adapter = null;
    private final GridLayoutManager layoutManager;

    public ListBackgrounds(Context context) {
        this(context, null);
    }

    public ListBackgrounds(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListBackgrounds(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Starts with one column; onMeasure replaces the count on every pass.
        layoutManager = new GridLayoutManager(context, 1);
        setLayoutManager(layoutManager);

        addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every cell gets the same right and bottom gap, which is why onMeasure adds one
                // margin to each cell size.
                outRect.bottom = outRect.right = (int) getResources().getDimension(R.dimen.listitem_background_margin);
            }
        });
    }

    public ListBackgrounds setBitmapTargetManager(BitmapTargetManager bitmapTargetManager) {
        setAdapter(adapter = new ListBackgroundsAdapter(bitmapTargetManager));
        return this;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {

        if (adapter == null) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }

        final Resources resources = getContext().getResources();
        final int marginPx = (int) resources.getDimension(R.dimen.listitem_background_margin);
        final int sizePx = (int) resources.getDimension(R.dimen.material_image_small) + marginPx;

        // Columns are the number of whole cells that fit the width, at least one. Example: a width
        // of 1000 px, a 96 px image and an 8 px margin give 104 px cells and 9 columns.
        layoutManager.setSpanCount(Math.max(Math.max(MeasureSpec.getSize(widthSpec), 1) / sizePx, 1));

        // One margin for the top edge plus one cell per row. With 9 items and 9 columns that is 8
        // + 104 = 112 px, passed as an upper bound.
        final int measuredHeight = marginPx + sizePx * (int) Math.ceil((float) adapter.getItemCount() / layoutManager.getSpanCount());

        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST));
    }

    /**
     * Both selection accessors go straight to the adapter, so they need setBitmapTargetManager to
     * have run.
     */
    public void setSelected(ItemMaterial material) {
        adapter.setSelected(material);
    }

    public ItemMaterial getSelected() {
        return adapter.getSelected();
    }

    /**
     * Subscribing before the adapter exists yields a stream that completes at once and never
     * reports a selection.
     */
    public Observable<ItemMaterial> changed() {
        return adapter == null ? Observable.empty() : adapter.changed();
    }
}
