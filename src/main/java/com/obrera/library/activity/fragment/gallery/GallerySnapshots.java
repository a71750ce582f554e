/*
 * Shows a grid of gallery records that grows page by page as the user scrolls. onActivityCreated
 * builds the grid and adapter with the filter from the "filter" argument or with the default one,
 * then asks for the first page, and the scroll listener asks for more near the end. loadMore keeps
 * the cursor (the last record) and the loading and finished flags. These are all read and written
 * on the main thread, because results are observed there and scroll callbacks run there.
 * onDestroyView drops any pending request.
 */
package com.obrera.library.activity.fragment.gallery;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.model.GalleryRecord;
import com.obrera.library.model.manager.GalleryRecordManager;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.widget.GridRecyclerView;
import com.obrera.library.widget.preloader.PreloaderContainer;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The public gallery of snapshots as a grid that loads further pages while it is scrolled. The
 * argument "filter" (a GalleryRecordManager.ListFilter bundle) chooses the records.
 */
public class GallerySnapshots extends FragmentController implements HasUiState {

    @Inject protected ImageManager imageManager;
    @Inject protected GalleryRecordManager galleryRecordManager;

    private final PreloaderContainer preloader = new PreloaderContainer();

    /**
     * Created in onActivityCreated; it also holds the filter that every later page request reads
     * back through getListFilter.
     */
    private GalleryAdapter adapter = null;
    private Subscription subscription = null;
    /**
     * Last record of the latest non-empty page. Its id is the cursor for the next page, and null
     * means the first page has not arrived yet.
     */
    private GalleryRecord last = null;
    /**
     * True while a page request is in flight, so the many scroll callbacks start at most one
     * request at a time.
     */
    private boolean loading = false;
    /**
     * Set once a page comes back empty or a request fails; after that no further pages are
     * requested.
     */
    private boolean finished = false;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery, container, false);
    }

    @Override
    protected void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View view = getView();
        // Without a view there is no grid to fill, so nothing is set up or loaded.
        if (view == null) {
            return;
        }

        // Missing arguments become an empty bundle, so getBundle yields null and the default
        // filter is chosen below.
        final Bundle arguments = getArguments() == null ? new Bundle() : getArguments();
        final Bundle filter = arguments.getBundle("filter");

        final GridRecyclerView list = view.findViewById(R.id.list);
        // One column for each project view width that fits, and at least one. A 1080 px screen
        // with a 300 px dimension gives 3.6, cut to 3; a screen narrower than the dimension gives
        // 0, raised to 1.
        final int columns = Math.max(1, (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDimension(R.dimen.project_view_width)));
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        list.setLayoutManager(layoutManager);
        list.setContentBundle(arguments);
        list.setAdapter(adapter = new GalleryAdapter(layoutManager, imageManager, getBitmapTargetManager(),
                filter == null ? getDefaultListFilter() : new GalleryRecordManager.ListFilter(filter)));

        // The next page is asked for when the last row comes into view.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Fires once the last visible position reaches the final row: with 12 items and 3
                // columns, position 9 or higher asks for a page. Repeated calls are ignored by
                // loadMore while a request runs.
                if (layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - columns) {
                    loadMore();
                }
            }
        });

        preloader.get(view.findViewById(R.id.preloader));

        loadMore();
    }

    /**
     * Used when the arguments carry no "filter"; subclasses override it to change what the gallery
     * lists by default.
     */
    protected GalleryRecordManager.ListFilter getDefaultListFilter() {
        return new GalleryRecordManager.ListFilter("ideas", null, null, null);
    }

    /**
     * One page at a time; an empty page ends the list.
     */
    private void loadMore() {
        if (loading || finished) {
            return;
        }

        loading = true;

        // The full-screen loading message covers only the first page; later pages load without it.
        if (last == null) {
            preloader.get().show(R.string.loading_info, false);
        }

        subscription = loadPage(galleryRecordManager, adapter.getListFilter(), last)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(records -> {
                    loading = false;
                    // An empty page marks the end of the list, and only a non-empty page moves the
                    // cursor and adds items.
                    finished = records.length == 0;
                    if (records.length > 0) {
                        last = records[records.length - 1];
                        adapter.appendItems(records);
                    }
                    preloader.get().hide();
                }, error -> {
                    // A failed page also stops paging, and the error text replaces the grid in the
                    // preloader.
                    loading = false;
                    finished = true;
                    preloader.get().showMessage(ErrorMessageException.get(getActivity(), error));
                });
    }

    /**
     * The page of records of the filter that follows last, or the first page for a null last.
     */
    static Observable<GalleryRecord[]> loadPage(GalleryRecordManager galleryRecordManager, GalleryRecordManager.ListFilter filter, GalleryRecord last) {
        // The id of the previous page's last record is the cursor; null asks the manager for the
        // start of the list.
        return galleryRecordManager.get(filter, last == null ? null : last.id);
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();
        // Keeps result callbacks from touching the adapter and the preloader after the view is
        // gone.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    @Override
    public UiState getUiState(Context context) {
        return new UiState(context);
    }
}
