/*
 * Project statistics events: the project list, actions on a project, creation and opening. Enum
 * values are recorded by name, and nullable enums are stored as null rather than left out.
 */
package com.obrera.library.model.manager.statistics.events

object StatisticsEventProjects : StatisticsEvent.Factory() {
    fun projects(folder: String?, source: ProjectsSource?) = track("projects") {
        this["folder"] = folder
        this["source"] = source?.name
        // archive is always false for this event.
        this["archive"] = false
    }

    fun projectsProjectAction(action: ProjectAction, state: StatisticsEvent.Factory.FormState?) = track("projects_project_action") {
        this["action"] = action.name
        // A null state leaves out the state key, and no error key is ever added.
        putForm(this, state, null, false)
    }

    fun projectCreate(source: ProjectCreateSource) = track("project_create") {
        this["source"] = source.name
    }

    fun projectCreated(method: ProjectCreatedMethod) = track("project_created") {
        this["method"] = method.name
    }

    /**
     * created is stored as a Boolean, and a null source is stored as a null value.
     */
    fun projectOpened(source: ProjectOpenedSource?, created: Boolean) = track("project_opened") {
        this["source"] = source?.name
        this["created"] = created
    }


    enum class ProjectsSource { menu }
    enum class ProjectAction { open, open_p5d, rename, duplicate, share, to_folder, remove_from_folder, download, archive, restore }
    enum class ProjectCreateSource { projects_new_project, projects_new_project_fab}
    enum class ProjectCreatedMethod { from_scratch, duplicate_owned, duplicate_unowned }
    enum class ProjectOpenedSource { projects, gallery, deeplink }
}
