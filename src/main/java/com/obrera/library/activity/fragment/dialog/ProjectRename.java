package com.obrera.library.activity.fragment.dialog;

import androidx.annotation.Nullable;

import com.obrera.library.R;
import com.obrera.library.model.Project;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * Renames the project given by the "id" argument and posts a ProjectChangeEvent. The result is the
 * renamed project.
 */
public class ProjectRename extends TitleEdit<Project, Project> {

    @Inject protected ProjectManager projectManager;
    @Inject protected UserManager userManager;
    @Inject protected Bus bus;

    @Override
    protected Project getModel(long id) {
        return projectManager.getInstantEvenIfDeletedOrOtherUser(id);
    }

    @Override
    protected String getModelTitle(Project model) {
        return model.title;
    }

    @Override
    protected String getTitle(@Nullable Project model) {
        // Always the rename title, because this dialog never creates a project.
        return getString(R.string.rename_project);
    }

    /**
     * A project that was not found leaves nothing to rename, so no result is sent.
     */
    @Override
    protected void save(@Nullable Project model, String text) {
        if (model == null) {
            return;
        }

        // The stored title is changed by id. The model itself is then updated, so the result
        // carries the new title.
        projectManager.setProjectTitle(userManager.getLoggedIn(), model.getId(), text);
        model.title = text;
        bus.post(new ProjectManager.ProjectChangeEvent());

        sendResultOnce(model);
    }
}
