/*
 * Pages through gallery records in a ViewPager. onActivityCreated reads the arguments and seeds
 * the adapter with the first record, adding the chosen record when it differs, then listens for
 * page changes. Reaching the last page calls loadMore, which fetches the records after the last
 * one shown through GallerySnapshots.loadPage and appends them. The loading and finished flags
 * keep requests one at a time and stop them after an empty page. The subscription is cancelled in
 * onDestroyView.
 */
package com.obrera.library.activity.fragment.gallery;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.model.GalleryRecord;
import com.obrera.library.model.manager.GalleryRecordManager;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.squareup.otto.Bus;

import javax.inject.Inject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Gallery records one per page. Arguments (GalleryRecord and ListFilter bundles): "record_first"
 * starts the list, "record" is the page shown first, "filter" gives the records that follow, which
 * load when the last page is reached.
 */
public class GalleryPager extends FragmentController implements HasUiState {

    @Inject protected ImageManager imageManager;
    @Inject protected GalleryRecordManager galleryRecordManager;
    @Inject protected BuiltInDataManager builtInDataManager;
    @Inject protected Bus bus;

    private GalleryPagerAdapter adapter = null;
    private GalleryRecordManager.ListFilter filter = null;
    private Subscription subscription = null;
    /**
     * True while a fetch is running, so repeated selections of the last page start no second
     * request.
     */
    private boolean loading = false;
    /**
     * Set once a fetch returns no records; no further fetches start after that.
     */
    private boolean finished = false;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery_pager, container, false);
    }

    @Override
    protected void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View view = getView();
        final Bundle arguments = getArguments();
        // Without a view or arguments the pager stays empty.
        if (view == null || arguments == null) {
            return;
        }

        filter = new GalleryRecordManager.ListFilter(arguments.getBundle("filter"));
        final GalleryRecord record = new GalleryRecord(arguments.getBundle("record"), builtInDataManager);
        final GalleryRecord recordFirst = new GalleryRecord(arguments.getBundle("record_first"), builtInDataManager);

        final ViewPager pager = view.findViewById(R.id.pager);
        adapter = new GalleryPagerAdapter(imageManager, getBitmapTargetManager(), filter, bus);
        pager.setAdapter(adapter);

        // Example: with record_first A and record B the adapter holds [A, B] and the pager jumps
        // to B at index 1 without animation; if both are A it holds only [A].
        if (record.id != null && record.id.equals(recordFirst.id)) {
            adapter.append(new GalleryRecord[]{recordFirst});
        } else {
            adapter.append(new GalleryRecord[]{recordFirst, record});
            pager.setCurrentItem(1, false);
        }

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                adapter.requireLoaded(pager, position);
                // Selecting the last index asks for more; with two pages, showing index 1 triggers
                // a load.
                if (position >= adapter.getCount() - 1) {
                    loadMore();
                }
            }
        });
    }

    /**
     * One page of records at a time, after the last record shown; an empty page ends the list.
     */
    private void loadMore() {
        if (loading || finished) {
            return;
        }

        loading = true;

        // The last record in the adapter marks where the next page starts.
        subscription = GallerySnapshots.loadPage(galleryRecordManager, filter, adapter.getItem(adapter.getCount() - 1))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(records -> {
                    loading = false;
                    // An empty result is still appended, and it ends the list.
                    finished = records.length == 0;
                    adapter.append(records);
                }, error -> {
                    // The flag is reset on error, so selecting the last page again retries the
                    // load.
                    loading = false;
                    HelperMessage.showManagerError(getActivity(), error);
                });
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();
        // Unsubscribing stops results from reaching the adapter after the view is gone.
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
