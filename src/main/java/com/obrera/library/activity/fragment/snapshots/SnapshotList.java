/*
 * Shows folders and snapshots in a grid and keeps them current. onActivityCreated builds the view
 * model, the adapter and the first state, then calls load. load fetches snapshots through the view
 * model in the background, stores each result in a fresh SnapshotListState and hands that state's
 * list to the adapter. Reloads come from three callers: the first load, the view model's onChanged
 * callback after a move or delete, and a ProjectChangeEvent on the bus while resumed. Each load
 * cancels the one before it, and destroying the view cancels the last.
 */
package com.obrera.library.activity.fragment.snapshots;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.fragment.FragmentControllerListAdapter;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.model.Folder;
import com.obrera.library.model.SnapshotItem;
import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.GridRecyclerView;
import com.obrera.library.widget.listitem.ListItemFolderView;
import com.obrera.library.widget.listitem.ListItemSnapshotView;
import com.obrera.library.widget.preloader.PreloaderContainer;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;


import javax.inject.Inject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The user's snapshots in a grid: the snapshot folders first (at the top level only), then the
 * snapshots of the folder given by the "folder" argument, or of the top level.
 */
public class SnapshotList extends FragmentController implements HasUiState {

    @Inject protected Bus bus;
    @Inject protected Formatter formatter;
    @Inject protected ImageManager imageManager;
    @Inject protected UserManager userManager;
    @Inject protected FolderManager folderManager;
    @Inject protected Synchronization synchronization;

    private final PreloaderContainer preloader = new PreloaderContainer();

    private SnapshotListViewModel viewModel = null;
    private SnapshotListState state = null;
    private Adapter adapter = null;
    private Subscription subscription = null;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_snapshot_list, container, false);
    }

    @Override
    protected void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View view = getView();
        if (view == null) {
            return;
        }

        final Bundle arguments = getArguments() == null ? new Bundle() : getArguments();

        // The onChanged callback reloads without a list, so a reload after a move or delete does
        // not restore the stored scroll position.
        viewModel = new SnapshotListViewModel(imageManager, userManager, folderManager, () -> load(null));
        // A folder id the user does not own gives null, which shows the top level just as a
        // missing argument does.
        final Folder folder = arguments.containsKey("folder") ? viewModel.getFolder(arguments.getLong("folder")) : null;

        final GridRecyclerView list = view.findViewById(R.id.list);
        // The grid has as many columns as project-width cells fit across the screen, and at least
        // one. A 1080 px screen with 320 px cells gives 3 (3.375 truncated), and a screen narrower
        // than one cell still gets 1.
        final int columns = Math.max(1, (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDimension(R.dimen.project_view_width)));
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        list.setLayoutManager(layoutManager);
        list.setContentBundle(arguments);
        // The adapter is kept in a field because load uses it, so it has to exist before the first
        // load below.
        list.setAdapter(adapter = new Adapter(layoutManager, folder));

        // load shows and hides the preloader through preloader.get(), so the preloader is bound to
        // its view before the first load.
        preloader.get(view.findViewById(R.id.preloader));

        // load builds each new state from the current one, so a state that holds the folder must
        // exist before load first runs.
        state = new SnapshotListState(folder);
        // Only this first load passes the list, so it is the only one that restores the scroll
        // position from the arguments.
        load(list);

        // The server's renders come with a synchronization, which tells of its changes.
        if (userManager.getIsLoggedIn()) {
            synchronization.synchronize();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bus is registered only while resumed, so project changes are only heard between
        // onResume and onPause.
        bus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Subscribe
    public void subscribeProjectChange(ProjectManager.ProjectChangeEvent event) {
        // Any project change reloads the whole list, since rendered snapshots take their titles
        // from their projects.
        load(null);
    }

    /**
     * Reloads folders and snapshots; a given list is scrolled back to the position stored in the
     * arguments once loaded.
     */
    private void load(@Nullable GridRecyclerView list) {
        // Cancels a load that is still running, so an older result cannot arrive after a newer one
        // and overwrite it.
        if (subscription != null) {
            subscription.unsubscribe();
        }

        // While loading, the state is rebuilt from the current one with no snapshots and no error.
        state = new SnapshotListState(state, null, null);
        preloader.get().show(R.string.loading_info, false);

        // Folders are set only at the top level and are read at once on the main thread. A screen
        // opened on a folder never sets any, so its grid holds snapshots alone.
        if (state.folder == null) {
            adapter.setFolders(viewModel.getFolders());
        }

        subscription = viewModel.getSnapshots(state.folder)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(snapshots -> {
                    // Success and failure both feed the adapter from the new state's list, so the
                    // adapter only ever sees what the state holds.
                    state = new SnapshotListState(state, snapshots, null);
                    adapter.setItems(state.list);
                    preloader.get().hide();
                    if (list != null) {
                        // This runs only after the items are set, so the stored position exists in
                        // the grid when it is restored.
                        list.restoreScrollPosition(getArguments());
                    }
                }, error -> {
                    // On failure the items come from an error state, and the preloader stays up
                    // showing the error text instead of hiding.
                    state = new SnapshotListState(state, null, error);
                    adapter.setItems(state.list);
                    preloader.get().showMessage(ErrorMessageException.get(getActivity(), error));
                });
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();
        // Cancels a running load so its callbacks do not reach the adapter and preloader of a
        // destroyed view.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    @Override
    public UiState getUiState(Context context) {
        return new UiState(context);
    }

    /**
     * The folder is fixed when the adapter is made, so every snapshot view in this grid is bound
     * with the same folder, or with none at the top level.
     */
    private class Adapter extends FragmentControllerListAdapter<SnapshotItem, Folder> {

        private final Folder folder;

        private Adapter(GridLayoutManager layoutManager, Folder folder) {
            super(layoutManager);
            this.folder = folder;
        }

        @Override
        protected View createViewFolder(ViewGroup parent) {
            return new ListItemFolderView(parent.getContext(), getBitmapTargetManager(), formatter, false);
        }

        @Override
        protected void bindFolder(View view, Folder folder) {
            ((ListItemFolderView) view).setItem(folder, true);
        }

        @Override
        protected View createViewItem(ViewGroup parent) {
            // Snapshot views get the view model, so their actions go through it and trigger a
            // reload. They are also told whether this screen is inside a folder.
            return new ListItemSnapshotView(parent.getContext(), getBitmapTargetManager(), formatter, bus, folder != null, viewModel);
        }

        /**
         * Moving into a folder is offered while the top level shows folders, and always inside a
         * folder.
         */
        @Override
        protected void bindViewItem(View view, SnapshotItem item) {
            ((ListItemSnapshotView) view).setFolder(folder).setItem(item, folder != null || !getListFolders().isEmpty());
        }
    }
}
