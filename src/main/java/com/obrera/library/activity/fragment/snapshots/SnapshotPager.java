/*
 * Pages through the same snapshots as the list, one image per page, and opens on the chosen one.
 * onActivityCreated wires a PagerAdapter over the shared list field, builds the view model with a
 * reload callback, then loads. load replaces the list on the main thread, refreshes the adapter
 * and moves to the snapshot whose class name and id match the arguments. The adapter reads the
 * list on every call, so the list may only change together with notifyDataSetChanged.
 */
package com.obrera.library.activity.fragment.snapshots;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.model.Folder;
import com.obrera.library.model.SnapshotItem;
import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.widget.PreviewImageView;
import com.obrera.library.widget.preloader.PreloaderContainer;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The snapshots of a folder (argument "folder", or the top level) one per page, starting at the
 * snapshot given by the arguments "id" and "className".
 */
public class SnapshotPager extends FragmentController implements HasUiState {

    @Inject protected ImageManager imageManager;
    @Inject protected UserManager userManager;
    @Inject protected FolderManager folderManager;

    private final PreloaderContainer preloader = new PreloaderContainer();
    /**
     * This list backs the adapter and is only changed on the main thread, inside load's success
     * callback.
     */
    private final List<SnapshotItem> list = new ArrayList<>();

    private SnapshotListViewModel viewModel = null;
    private Subscription subscription = null;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_snapshot_pager, container, false);
    }

    @Override
    protected void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View view = getView();
        if (view == null) {
            return;
        }

        final Bundle arguments = getArguments() == null ? new Bundle() : getArguments();
        final ViewPager pager = view.findViewById(R.id.pager);
        final Adapter adapter = new Adapter();
        pager.setAdapter(adapter);

        // The view model is created before the first load, and pages are only built once load has
        // filled the list, so instantiateItem always finds the view model set.
        viewModel = new SnapshotListViewModel(imageManager, userManager, folderManager, () -> load(pager, adapter, arguments));

        preloader.get(view.findViewById(R.id.preloader));

        load(pager, adapter, arguments);
    }

    /**
     * After a change (a deleted snapshot) the pager keeps showing the snapshot of the arguments if
     * it still exists.
     */
    private void load(ViewPager pager, Adapter adapter, Bundle arguments) {
        if (subscription != null) {
            subscription.unsubscribe();
        }

        // The folder is looked up again on every load, so a folder that no longer belongs to the
        // user turns into the top level.
        final Folder folder = arguments.containsKey("folder") ? viewModel.getFolder(arguments.getLong("folder")) : null;

        preloader.get().show(R.string.loading_info, false);

        subscription = viewModel.getSnapshots(folder)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(snapshots -> {
                    // ViewPager requires notifyDataSetChanged whenever getCount changes, so the
                    // adapter is notified as soon as the list is replaced.
                    list.clear();
                    list.addAll(snapshots);
                    adapter.notifyDataSetChanged();
                    preloader.get().hide();

                    // Both class name and id must match, since a rendered and a local snapshot are
                    // different classes whose ids can be equal. With no match the pager stays on
                    // its current page.
                    for (int i = 0; i < list.size(); i++) {
                        final SnapshotItem item = list.get(i);
                        if (item.getClass().getName().equals(arguments.getString("className")) && item.getId() != null && item.getId() == arguments.getLong("id")) {
                            // false jumps straight to the page without the scroll animation.
                            pager.setCurrentItem(i, false);
                            break;
                        }
                    }
                }, error -> preloader.get().showMessage(ErrorMessageException.get(getActivity(), error)));
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    @Override
    public UiState getUiState(Context context) {
        return new UiState(context);
    }

    private class Adapter extends PagerAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final PreviewImageView view = new PreviewImageView(container.getContext());
            container.addView(view);
            // The image loads at the container's width. For a local snapshot without a file,
            // getSnapshotImage gives null, and that null is what the view receives.
            view.setLoadInfo(viewModel.getSnapshotImage(container.getContext(), list.get(position), container.getWidth(), view.createLoadTarget(getBitmapTargetManager(), null)));
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            ((PreviewImageView) object).recycle();
            // The page's image is recycled before the page is removed, and the page view is the
            // same object instantiateItem returned.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so no page
            // keeps an item from the list before it was replaced and re-sorted.
            return POSITION_NONE;
        }
    }
}
