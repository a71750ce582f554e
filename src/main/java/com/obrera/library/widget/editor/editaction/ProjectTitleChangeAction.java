/*
 * Renames a project by handing the new title to the persistence helper, with the project id as the
 * action uid.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.User;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.widget.editor.helper.HelperProjectPersistence;

public class ProjectTitleChangeAction extends EditAction {

    private final User user;
    private final String title;
    private final ProjectManager projectManager;
    private final HelperProjectPersistence persistence;

    public ProjectTitleChangeAction(Long projectUid, String title, ProjectManager projectManager, HelperProjectPersistence persistence, User user) {
        // A null project id leaves uid null; otherwise uid is the id as decimal text, which
        // execute passes on as the project key.
        super(projectUid == null ? null : String.valueOf(projectUid));
        this.user = user;
        this.title = title;
        this.projectManager = projectManager;
        this.persistence = persistence;
    }

    @Override
    public void execute(EditActionProvider provider) {
        persistence.setProjectTitle(projectManager, user, uid, title);
    }
}
