/*
 * Bundles the context, project and project manager that a share needs into one bus payload; the
 * fields are final and set only by the constructor.
 */
package com.obrera.library.activity.helper.event;

import android.content.Context;

import com.obrera.library.model.Project;
import com.obrera.library.model.manager.ProjectManager;

/**
 * Asks the main screen to share a project.
 */
public class ShareEvent {

    public final Context context;
    public final Project project;
    public final ProjectManager projectManager;

    public ShareEvent(Context context, Project project, ProjectManager projectManager) {
        this.context = context;
        this.project = project;
        this.projectManager = projectManager;
    }
}
