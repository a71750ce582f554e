package com.obrera.library.model.manager;

import android.content.Context;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.obrera.library.R;
import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.application.Application;
import com.obrera.library.model.Project;
import com.obrera.library.model.User;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.rx.RxUtils;

import dagger.Lazy;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;

import rx.Observable;

/**
 * The user's projects in the local database. Every local change marks the project modified, so
 * the next synchronization sends it to the server.
 */
@Singleton
public class ProjectManager {

    /**
     * Posted on the bus when projects were added, changed or removed.
     */
    public static class ProjectChangeEvent {
    }

    /**
     * Posted on the bus when the user asks for a new project.
     */
    public static class ProjectRequestCreateEvent {
    }

    /**
     * Writing the project's JSON ran out of memory.
     */
    public static class JSONExceptionOutOfMemory extends JSONException {

        public JSONExceptionOutOfMemory(String message) {
            super(message);
        }
    }

    private final Application application;
    private final Lazy<Synchronization> synchronization;

    @Inject
    public ProjectManager(Application application, Lazy<Synchronization> synchronization) {
        this.application = application;
        this.synchronization = synchronization;
    }

    /**
     * Gives the anonymous user the sample projects shipped with the app.
     */
    public void createDemoProjects() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Hands the anonymous user's projects to the user who signed in; with onlyModified, projects
     * whose data was never changed (the samples) stay with the anonymous user.
     */
    public void moveProjectsToUser(long userId, boolean onlyModified) {
        final List<Project> projects = new Select().from(Project.class)
                .where(onlyModified ? "user_id = ? AND deleted = 0 AND modified_locally_data = 1" : "user_id = ? AND deleted = 0", UserManager.ANONYMOUS_USER_ID)
                .execute();
        for (Project project : projects) {
            project.userId = userId;
            project.modifiedLocally = true;
            project.save();
        }
    }

    /**
     * Removes every stored project, of any user.
     */
    public void clear() {
        new Delete().from(Project.class).execute();
    }

    public Observable<Project> createNew(User user, boolean sync) {
        return create(user, sync, application.getString(R.string.project_title_new), null);
    }

    /**
     * A new project of the user with the given title and data (null data is an empty project).
     */
    public Observable<Project> create(User user, boolean sync, String title, byte[] data) {
        return RxUtils.background(subscriber -> {
            try {
                final Project project = new Project();
                project.title = title;
                project.data = data;
                project.modifiedLocallyData = data != null;
                save(user, project, sync);
                subscriber.onNext(project);
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * A project shared by address, loaded from the server.
     */
    public Observable<Project> get(String uri) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Emits null when the user has no such project.
     */
    public Observable<Project> get(User user, Long id) {
        return RxUtils.background(subscriber -> {
            try {
                subscriber.onNext(find(user, id));
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    public Project getInstantEvenIfDeletedOrOtherUser(long id) {
        return new Select().from(Project.class).where("id = ?", id).executeSingle();
    }

    public Observable<Project> duplicate(User user, Context context, long id) {
        return RxUtils.background(subscriber -> {
            try {
                final Project source = find(user, id);
                subscriber.onNext(source == null ? null : duplicateInternal(user, context, source));
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * The copy belongs to the user, even when the source (for example a gallery project) does not.
     */
    public Observable<Project> duplicate(User user, Context context, Project project) {
        return RxUtils.background(subscriber -> {
            try {
                subscriber.onNext(project == null ? null : duplicateInternal(user, context, project));
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * A project never synchronized is removed at once; any other is marked deleted until the
     * server knows.
     */
    public void delete(Project project) {
        if (project.uid == null) {
            project.delete();
        } else {
            project.deleted = true;
            project.modifiedLocally = true;
            project.save();
        }
    }

    /**
     * Saves at once; the returned observable only hands the project on.
     */
    public Observable<Project> save(User user, Project project) {
        save(user, project, false);
        return Observable.just(project);
    }

    /**
     * Writes the project item into the project's data and saves it.
     */
    public Observable<Project> setProjectData(User user, Project project, ItemProject itemProject, boolean sync) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setProjectTitle(User user, long id, String title) {
        final Project project = find(user, id);
        if (project != null) {
            project.title = title;
            save(user, project, false);
        }
    }

    /**
     * Reads the project item from the project's data.
     */
    public Observable<ItemProject> getProjectItem(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Writes the project to a file the user can reach and emits its path.
     */
    public Observable<String> saveProjectToFile(Project project, ItemProject itemProject) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The preview drawn on the device from the project's data.
     */
    public BitmapLoader.LoadInfo getProjectImageLocal(Context context, User user, Project project, int width, BitmapTarget target) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The preview the server made; null for a project the server does not have yet.
     */
    public BitmapLoader.LoadInfo getProjectImageRemote(Project project, int width, BitmapTarget target) {
        if (project.uid == null) {
            return null;
        }
        throw new UnsupportedOperationException("not written yet");
    }

    private Project find(User user, long id) {
        return new Select().from(Project.class)
                .where("id = ? AND user_id = ? AND deleted = 0", id, UserManager.getUserId(user))
                .executeSingle();
    }

    private Project duplicateInternal(User user, Context context, Project source) {
        final Project project = new Project();
        project.title = context.getString(R.string.project_title_copy, source.title);
        project.folderId = UserManager.getUserId(user) == source.userId ? source.folderId : 0;
        project.data = source.data == null ? null : source.data.clone();
        project.modifiedLocallyData = true;
        save(user, project, false);
        return project;
    }

    private void save(User user, Project project, boolean sync) {
        project.userId = UserManager.getUserId(user);
        project.dateUpdatedLocally = new Date();
        project.modifiedLocally = true;
        project.save();
        if (sync && user != null) {
            synchronization.get().synchronize();
        }
    }
}
