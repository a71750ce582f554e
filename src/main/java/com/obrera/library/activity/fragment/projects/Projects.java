/*
 * Shows the logged-in user's folders and projects in a grid, or the projects of one folder when
 * the "folder" argument gives its id. onActivityCreated resolves the folder, builds the grid and
 * adapter, wires the activity's action button to a popup menu and calls load. Load runs again on
 * each project change event while the fragment is resumed. The menu either creates a project or
 * opens the folder dialog. A new project is moved into the current folder when there is one, then
 * opened with a back request to this list at its scroll position. The folder field drives the
 * title, back handling and what the adapter shows.
 */
package com.obrera.library.activity.fragment.projects;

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
import com.obrera.library.activity.fragment.dialog.FolderEdit;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.TitleChangeEvent;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.model.Folder;
import com.obrera.library.model.Project;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.statistics.events.StatisticsEventProjects;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.GridRecyclerView;
import com.obrera.library.widget.fab.helper.HelperFabPopupViewMenu;
import com.obrera.library.widget.listitem.ListItemFolderView;
import com.obrera.library.widget.listitem.ListItemNewView;
import com.obrera.library.widget.listitem.ListItemProjectView;
import com.obrera.library.widget.preloader.PreloaderContainer;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Collections;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;

/**
 * The projects list: folders and projects of the user in a grid, a tile for a new project, and the
 * action button menu (new project, new folder). With the "folder" argument (a folder id) it lists
 * the projects of that folder, without folders.
 */
public class Projects extends FragmentController implements HasUiState {

    @Inject protected Bus bus;
    @Inject protected ProjectManager projectManager;
    @Inject protected FolderManager folderManager;
    @Inject protected UserManager userManager;
    @Inject protected Formatter formatter;

    private final PreloaderContainer preloader = new PreloaderContainer();

    private HelperFabPopupViewMenu fab = null;
    private GridRecyclerView list = null;
    private Adapter adapter = null;
    /**
     * Null at the top level; otherwise the folder being shown, looked up once from the argument.
     */
    private Folder folder = null;
    /**
     * The projects request of the latest load.
     */
    private Subscription subscription = null;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_projects, container, false);
    }

    @Override
    protected void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle arguments = getArguments() == null ? new Bundle() : getArguments();
        // A folder is looked up, for the logged-in user, only when the key is present.
        folder = arguments.containsKey("folder") ? folderManager.get(userManager.getLoggedIn(), arguments.getLong("folder")) : null;

        list = getView().findViewById(R.id.list);
        // One column for each project view width that fits, and at least one: 1080 px over 300 px
        // gives 3.6, cut to 3 columns.
        final int columns = Math.max(1, (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDimension(R.dimen.project_view_width)));
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        list.setLayoutManager(layoutManager);
        list.setContentBundle(arguments);
        list.setAdapter(adapter = new Adapter(layoutManager));

        preloader.get(getView().findViewById(R.id.preloader));

        // Statistics are recorded on the click itself, while the action runs only after the popup
        // has closed.
        fab = new HelperFabPopupViewMenu(getActivity(), R.menu.projects_fab, new HelperFabPopupViewMenu.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int item) {
                if (item == R.id.action_new_project) {
                    StatisticsEventProjects.INSTANCE.projectCreate(StatisticsEventProjects.ProjectCreateSource.projects_new_project_fab);
                }
            }

            @Override
            public void onMenuItemClickAfterClosed(int item) {
                onMenuAction(item);
            }
        });
        // The action button belongs to the activity's layout, not this fragment's view, and is
        // pointed at this screen's menu each time the screen is created.
        getActivity().findViewById(R.id.action_button).setOnClickListener(v -> fab.open());

        // Passing the arguments lets load restore a scroll position stored in them, such as the
        // one set for the previous request when a project is opened from here.
        load(arguments);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Project events are received only while the fragment is resumed.
        bus.register(this);
        // The title bar shows the folder's title inside a folder, otherwise the projects title,
        // again on every resume.
        bus.post(new TitleChangeEvent(folder == null ? getString(R.string.projects) : folder.title));
    }

    @Override
    protected void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();
        // Keeps a pending projects result from reaching the grid after the view is gone.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    /**
     * Back on a folder's contents goes up to the root list.
     */
    @Override
    public boolean onBackPressed() {
        if (folder == null) {
            return false;
        }
        // Requesting Projects with no arguments opens the top-level list; returning true consumes
        // the back press.
        new ContentRequestBuilder(Projects.class, null).request();
        return true;
    }

    @Override
    public Observable<Void> onStopping() {
        // When the popup menu exists, the caller waits for its disposal.
        return fab == null ? super.onStopping() : fab.dispose();
    }

    @Subscribe
    public void subscribeProjectRequestCreate(ProjectManager.ProjectRequestCreateEvent event) {
        // A create request posted on the bus runs the same action as the menu item.
        onMenuAction(R.id.action_new_project);
    }

    @Subscribe
    public void subscribeProjectChange(ProjectManager.ProjectChangeEvent event) {
        // Any project change reloads the whole list, with no state to restore a scroll position
        // from.
        load(null);
    }

    /**
     * Fills the grid with the folders and projects of the logged-in user; a given state (the
     * screen's arguments) scrolls the grid back to the position stored in it once loaded.
     */
    private void load(@Nullable Bundle state) {
        // An earlier request is dropped so its result cannot arrive after a newer one and
        // overwrite it.
        if (subscription != null) {
            subscription.unsubscribe();
        }

        final User user = userManager.getLoggedIn();
        preloader.get().show(R.string.loading_info, false);

        // Folders come straight from the manager and are set before the projects arrive; inside a
        // folder the adapter gets none.
        adapter.setFolders(folder == null ? folderManager.getFolders(user, Folder.TYPE_PROJECTS) : Collections.emptyList());

        // Folder id 0 is passed at the top level.
        subscription = projectManager.getProjects(user, folder == null ? 0 : folder.getId())
                .subscribe(projects -> {
                    adapter.setItems(projects);
                    preloader.get().hide();
                    // The scroll position is restored only after the items are in place.
                    list.restoreScrollPosition(state);
                }, error -> preloader.get().showMessage(ErrorMessageException.get(getActivity(), error)));
    }

    /**
     * Runs an action of the button menu: a new project, opened in the editor, or a new folder.
     */
    private void onMenuAction(int item) {
        if (item == R.id.action_new_project) {
            final User user = userManager.getLoggedIn();
            // The application context is taken now, so the error callback does not depend on the
            // fragment still being attached.
            final Context context = getActivity().getApplicationContext();
            projectManager.createNew(user, true)
                    .flatMap(project -> {
                        // At the top level the new project passes through unchanged; in a folder
                        // it gets the folder's id and is saved before it is opened.
                        if (folder == null) {
                            return Observable.just(project);
                        }
                        project.folderId = folder.getId();
                        return projectManager.save(user, project);
                    })
                    .subscribe(project -> {
                        StatisticsEventProjects.INSTANCE.projectCreated(StatisticsEventProjects.ProjectCreatedMethod.from_scratch);
                        // The previous request leads back to this screen with the grid's content
                        // bundle and scroll position, which load then restores.
                        new ContentRequestBuilder(project, false, null, true)
                                .setProjectOpenData(StatisticsEventProjects.ProjectOpenedSource.projects, true)
                                .setPrevious(new ContentRequestBuilder(Projects.class, list.getContentBundleWithScrollPosition()))
                                .request();
                    }, error -> HelperMessage.showManagerError(context, error));
        } else if (item == R.id.action_new_folder) {
            final Bundle arguments = new Bundle();
            // The folder dialog is told to make a projects folder.
            arguments.putInt("folder_type", Folder.TYPE_PROJECTS);
            bus.post(new DialogEvent<>(FolderEdit.class, arguments));
        }
    }

    @Override
    public UiState getUiState(Context context) {
        return new UiState(context);
    }

    /**
     * Grid adapter over projects and folders, plus the new-project tile, with views built from
     * this fragment's managers.
     */
    private class Adapter extends FragmentControllerListAdapter<Project, Folder> {

        private Adapter(GridLayoutManager layoutManager) {
            super(layoutManager);
            // Turns on the new-project tile.
            setEnabledViewNew(true);
        }

        @Override
        protected View createViewUi(ViewGroup parent, int viewType) {
            // Only the new-item tile is built here; every other UI type goes to the base adapter.
            if (viewType == VIEW_TYPE_UI_ITEM_NEW) {
                return new ListItemNewView(parent.getContext(), getBitmapTargetManager(), bus, getUiState(parent.getContext()));
            }
            return super.createViewUi(parent, viewType);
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
            // folder != null tells each project view whether it is being shown inside a folder.
            return new ListItemProjectView(parent.getContext(), getBitmapTargetManager(), projectManager, formatter, bus, folder != null, userManager);
        }

        /**
         * Moving into a folder is offered while the top level shows folders, and always inside a
         * folder.
         */
        @Override
        protected void bindViewItem(View view, Project project) {
            ((ListItemProjectView) view).setItem(project, folder != null || !getListFolders().isEmpty());
        }
    }
}
