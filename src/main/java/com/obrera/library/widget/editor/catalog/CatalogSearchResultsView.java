/*
 * Shows catalog search results in a two-column grid that fills this view. Each call to search
 * hands a background job to a shared one-at-a-time queue. The job runs the query through the
 * search helper and turns the results into a flat row list with the catalog loader. The mapping
 * step then puts a new adapter over that list. Bitmap targets belong to one result set at a time:
 * each new result set destroys the previous manager before making its own, and dispose tears down
 * the last one.
 */
package com.obrera.library.widget.editor.catalog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.CatalogCategoryManager;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.HelperSearch;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.rx.RxObservableOneAtATime;
import com.obrera.library.services.rx.RxUtils;
import com.obrera.library.services.search.SearchResults;
import com.obrera.library.widget.editor.catalog.adapter.CatalogAdapter;
import com.obrera.library.widget.editor.helper.HelperEditorDragItem;

import java.util.List;

import javax.inject.Inject;

import rx.Observable;

/**
 * Catalog search results: matching categories first, then the matching items.
 */
@SuppressLint("ViewConstructor")
public class CatalogSearchResultsView extends FrameLayout {

    @Inject protected HelperSearch helperSearch;
    @Inject protected CatalogCategoryManager catalogCategoryManager;
    @Inject protected ItemManager itemManager;
    @Inject protected UserManager userManager;
    @Inject protected ApplicationConfiguration configuration;

    private final RecyclerView viewList;
    private final HelperEditorDragItem helperEditorDragItem;
    private final CatalogLoader loader;
    private final CatalogAdapter.OnItemClickListener listener;
    /**
     * Shared by every call to search, so all queries go through this one queue.
     */
    private final RxObservableOneAtATime<List<Object>> searches = new RxObservableOneAtATime<>();
    /**
     * Not final because each result set replaces it; every adapter is built with the manager that
     * is current when it is made.
     */
    private BitmapTargetManager bitmapTargetManager = new BitmapTargetManager();

    public CatalogSearchResultsView(Context context, HelperEditorDragItem helperEditorDragItem, CatalogLoader loader, CatalogAdapter.OnItemClickListener listener) {
        super(context);
        Application.inject(this);

        this.helperEditorDragItem = helperEditorDragItem;
        this.loader = loader;
        this.listener = listener;

        viewList = new RecyclerView(context);
        final GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        // Rows the catalog adapter reports as wide span both columns; with no catalog adapter set
        // yet, each position takes both columns.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                final RecyclerView.Adapter adapter = viewList.getAdapter();
                // The adapter is looked up on every call because each search replaces it.
                return adapter instanceof CatalogAdapter ? ((CatalogAdapter) adapter).getSpanSize(position) : 2;
            }
        });
        viewList.setLayoutManager(layoutManager);
        addView(viewList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Runs the search in the background and shows the results; emits how many were found. A newer
     * query waits for the running one.
     */
    public Observable<Integer> search(String query) {
        return searches.submit(RxUtils.<List<Object>>background(subscriber -> {
            try {
                final SearchResults results = helperSearch.search(query);
                // The row list is built inside the background job, so the mapping step below only
                // swaps the adapter.
                subscriber.onNext(loader.loadSearchResults(results));
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        })).map(list -> {
            // The previous manager is destroyed before the new adapter replaces the old one, so
            // the old result set's targets are released.
            bitmapTargetManager.destroy();
            bitmapTargetManager = new BitmapTargetManager();
            viewList.setAdapter(CatalogAdapter.create(getContext(), configuration, list, bitmapTargetManager, helperEditorDragItem,
                    itemManager, userManager, catalogCategoryManager, true, true, listener));
            // The emitted total counts rows in the list, which can hold categories as well as
            // items.
            return list.size();
        });
    }

    public void dispose() {
        // The adapter is detached before its manager is destroyed, so no adapter is left holding
        // the destroyed targets.
        viewList.setAdapter(null);
        bitmapTargetManager.destroy();
    }
}
