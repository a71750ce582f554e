package com.obrera.library.activity.fragment.projects;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.helper.ui.HasUiState;
import com.obrera.library.activity.helper.ui.UiState;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.fab.helper.HelperFabPopupViewMenu;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

import rx.Observable;

/**
 * The projects list: folders and projects of the user in a grid, a tile for a new project, and the
 * action button menu (new project, import, new folder).
 */
public class Projects extends FragmentController implements HasUiState {

    @Inject protected Bus bus;
    @Inject protected ProjectManager projectManager;
    @Inject protected UserManager userManager;
    @Inject protected Formatter formatter;

    private HelperFabPopupViewMenu fab = null;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_projects, container, false);
    }

    @Override
    protected void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        fab = new HelperFabPopupViewMenu(getActivity(), R.menu.projects_fab, new HelperFabPopupViewMenu.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int item) {
            }

            @Override
            public void onMenuItemClickAfterClosed(int item) {
                onMenuAction(item);
            }
        });
        getActivity().findViewById(R.id.action_button).setOnClickListener(v -> fab.open());

        load(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    public Observable<Void> onStopping() {
        return fab == null ? super.onStopping() : fab.dispose();
    }

    @Subscribe
    public void subscribeProjectRequestCreate(ProjectManager.ProjectRequestCreateEvent event) {
        onMenuAction(R.id.action_new_project);
    }

    @Subscribe
    public void subscribeProjectChange(ProjectManager.ProjectChangeEvent event) {
        load(null);
    }

    /**
     * Fills the grid with the folders and projects of the logged-in user.
     */
    private void load(Bundle state) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Runs an action of the button menu: new project, import or new folder.
     */
    private void onMenuAction(int item) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public UiState getUiState(Context context) {
        return new UiState(context);
    }
}
