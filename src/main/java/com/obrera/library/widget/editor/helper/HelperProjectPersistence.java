/*
 * Loads and saves the project open in the editor through ProjectManager. The loaded project and
 * its item tree are kept in a static cache shared by every instance. load turns a Project, uri, id
 * or Bundle into a ProjectLoadId, and returns the cached record when that id is already active.
 * Otherwise it waits briefly for pending saves, then fetches or creates the project followed by
 * its item tree. save always updates the cache but writes only when editing is allowed. A static
 * counter of saves in progress is what lets a load wait. saveFromCache writes whatever record is
 * currently active.
 */
package com.obrera.library.widget.editor.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.obrera.library.R;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.Project;
import com.obrera.library.model.User;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.statistics.events.StatisticsEventProjects;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.services.rx.RxUtils;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class HelperProjectPersistence {

    /**
     * lockSave guards saveInProgress, which background load threads read while save callbacks
     * change it.
     */
    private static final Object lockSave = new Object();
    /**
     * Incremented before each write starts and decremented once when that write completes or
     * fails.
     */
    private static int saveInProgress = 0;
    static final ProjectLoadInfoCache cache = new ProjectLoadInfoCache();

    /**
     * Instances start read-only, so save only fills the cache until setReadOnly(false) is called.
     */
    private boolean readOnly = true;

    public void setReadOnly(boolean state) {
        readOnly = state;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public Observable<ProjectLoadInfo> load(ProjectManager projectManager, UserManager userManager, Project project) {
        return load(projectManager, userManager, new ProjectLoadId(project));
    }

    public Observable<ProjectLoadInfo> load(ProjectManager projectManager, UserManager userManager, Bundle bundle) {
        final ProjectLoadId loadId;
        final String uri = bundle.getString("project_uri");

        // A non-empty uri takes priority. Otherwise the bundle's id string is used.
        if (uri != null && !uri.isEmpty())
            loadId = new ProjectLoadId(uri);
        else loadId = new ProjectLoadId(bundle.getString("id"), null);

        // Loading an id that is already active reports no open event. The source string must name
        // an enum constant, because valueOf throws for any other value.
        if (!cache.isActive(loadId)) {
            String value = bundle.getString("source", null);
            StatisticsEventProjects.ProjectOpenedSource source = value == null ? null
                    : StatisticsEventProjects.ProjectOpenedSource.valueOf(value);
            StatisticsEventProjects.INSTANCE.projectOpened(source, bundle.getBoolean("created", false));
        }

        final String title = bundle.getString("project_title");
        // Data with no id makes load create a new project from the title and data.
        final byte[] data = bundle.getByteArray("project_data");

        return load(projectManager, userManager, loadId, title, data);
    }

    public Observable<ProjectLoadInfo> load(ProjectManager projectManager, UserManager userManager, String uri) {
        return load(projectManager, userManager, new ProjectLoadId(uri));
    }

    public Observable<ProjectLoadInfo> load(ProjectManager projectManager, UserManager userManager, ProjectLoadId loadId) {
        return load(projectManager, userManager, loadId, null, null);
    }

    private Observable<ProjectLoadInfo> load(ProjectManager projectManager, UserManager userManager, ProjectLoadId loadId, String title, byte[] data) {

        // A non-null result means this id is cached. It is returned without waiting or fetching.
        ProjectLoadInfo cacheInfo = cache.setActive(loadId);

        if (cacheInfo != null) {
            // A stored record changed since (renamed or moved on the projects list) takes the
            // cached one's place, so the editor neither shows nor writes back the old one.
            final Project cached = cacheInfo.getModel();
            final Project stored = cached == null || cached.getId() == null ? null : projectManager.getInstantEvenIfDeletedOrOtherUser(cached.getId());
            // A cached record with no local update date loses to any stored record that has one.
            if (stored != null && stored.dateUpdatedLocally != null
                    && (cached.dateUpdatedLocally == null || stored.dateUpdatedLocally.after(cached.dateUpdatedLocally)))
                cacheInfo = cache.set(new ProjectLoadInfo(stored, cacheInfo.getItem()));
            return Observable.just(cacheInfo).observeOn(AndroidSchedulers.mainThread());
        }

        final User user = userManager.getLoggedIn();
        final Observable<Project> get;

        // A known id fetches by user and id. Without an id, data creates a project, a uri fetches
        // by uri, and with neither a blank project is created. The observable is only built here
        // and is subscribed later on the background thread.
        if (loadId.getId() == null) {
            if (data == null) {
                if (loadId.getUri() != null) {
                    get = projectManager.get(loadId.getUri());
                } else get = projectManager.createNew(user, false);
            } else {
                get = projectManager.create(user, false, title, data);
            }
        } else {
            get = projectManager.get(user, loadId.getId());
        }

        return RxUtils.background(subscriber -> {
            // wait up to 10 seconds for pending saves to finish
            for (int i = 0; i < 10; i++) {

                synchronized (lockSave) {
                    if (saveInProgress <= 0) break;
                }

                try {Thread.sleep(1000);} catch (InterruptedException ignore) { }
            }

            get.subscribe(new Subscriber<Project>() {
                @Override
                public void onNext(Project project) {

                    if (project == null) {
                        // A null project emits an error rather than a value.
                        reportProjectLoadError(subscriber, projectManager, user, loadId, data);
                    } else {
                        projectManager.getProjectItem(project).subscribe(new Subscriber<ItemProject>() {

                            @Override
                            public void onNext(ItemProject itemProject) {
                                // The emitted value is whatever cache.set returns for this id, so
                                // the cache holds the fresh record before subscribers see it.
                                subscriber.onNext(cache.set(loadId, new ProjectLoadInfo(project, itemProject)));
                            }

                            @Override
                            public void onCompleted() {
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                subscriber.onError(throwable);
                            }
                        });
                    }
                }

                // Completion of the returned observable comes from the item-tree stream, not from
                // this one.
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    subscriber.onError(e);
                }
            });

        });
    }

    final void reportProjectLoadError(Subscriber<? super ProjectLoadInfo> subscriber, ProjectManager projectManager,
                                      User user, ProjectLoadId projectId, byte[] data) {

        // The lookup and the message are built on a new thread. The load subscriber always
        // receives onError, carrying either the descriptive exception or whatever the lookup
        // threw.
        RxUtils.backgroundNewThread(subscriberAfter -> {
            try {
                Long id = projectId.getId();
                Project project = id == null ? null : projectManager.getInstantEvenIfDeletedOrOtherUser(id);

                String error = "Project not loaded - " + id + " (requested: " + id + "), " + (data == null ? "null data" : "got data") + ", "
                        + id + ", user: " + UserManager.getUserId(user) + ", in db: " +
                        (project == null ? "null" : project.deleted + ", " + project.userId);

                subscriber.onError(new Exception(error));

            } catch (Throwable error) {
                subscriber.onError(error);
            }

            subscriberAfter.onCompleted();
        }).subscribe();
    }

    private boolean canSave(ApplicationConfiguration configuration, UserManager userManager) {
        // Saving needs the instance to be editable and either a configuration in which a purchase
        // unlocks items or a logged-in user who has paid.
        return !readOnly && (configuration.purchaseUnlocksItems() || userManager.getIsPaidFromAnySource(userManager.getLoggedIn()));
    }

    void save(Activity activity, ApplicationConfiguration configuration, ProjectManager projectManager,
              UserManager userManager, Project project, ItemProject projectItem, boolean sync) {

        // The cache is updated before the permission check, so edits made in read-only mode stay
        // in memory and are returned by a later load of the active id.
        cache.set(new ProjectLoadInfo(project, projectItem));

        if (!canSave(configuration, userManager)) return;

        // The counter goes up only when a write actually starts. onError calls onCompleted, so a
        // failed write also decrements it, once.
        deltaSaveInProgress(1);

        projectManager.setProjectData(userManager.getLoggedIn(), project, projectItem, sync).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Project>() {
            @Override
            public void onNext(Project project) {
            }

            @Override
            public void onCompleted() {
                deltaSaveInProgress(-1);
            }

            @Override
            public void onError(Throwable throwable) {
                onSaveFailed(activity, throwable);
                onCompleted();
            }
        });
    }

    private void onSaveFailed(Activity activity, Throwable throwable) {
        if (activity == null) return;

        // Out-of-memory failures get a specific detail text, and any other failure gets an empty
        // one. Errors thrown while showing the toast are swallowed.
        String error = (throwable instanceof ProjectManager.JSONExceptionOutOfMemory
                || throwable instanceof OutOfMemoryError) ? activity.getString(R.string.error_out_of_memory) : "";

        try {
            ErrorMessageException exception = new ErrorMessageException(R.string.error_saving_project, error);
            Toast.makeText(activity, ErrorMessageException.get(activity, exception), Toast.LENGTH_LONG).show();
        } catch (Throwable ignore) {
        }
    }

    final void deltaSaveInProgress(int delta) {
        synchronized (lockSave) {
            saveInProgress += delta;
        }
    }

    public Observable<Long> saveFromCache(ProjectManager projectManager, UserManager userManager) {
        return RxUtils.background(subscriber -> {

            ProjectLoadInfo cacheItem = cache.getActive();
            Project project = cacheItem == null ? null : cacheItem.getModel();
            ItemProject projectItem = cacheItem == null ? null : cacheItem.getItem();

            // With nothing loaded, or a record missing its item tree, the returned stream
            // completes without emitting.
            if (project == null || projectItem == null) {
                subscriber.onCompleted();
                return;
            }

            deltaSaveInProgress(1);

            // The project record is saved first, then its data. The id is emitted only when the
            // saved project has one, and the counter is decremented on both completion and error.
            projectManager.save(userManager.getLoggedIn(), project);

            projectManager.setProjectData(userManager.getLoggedIn(), project, projectItem, false).subscribe(new Subscriber<Project>() {
                @Override
                public void onNext(Project project) {
                    if (project != null && project.getId() != null)
                        subscriber.onNext(project.getId());
                }

                @Override
                public void onCompleted() {
                    deltaSaveInProgress(-1);
                    subscriber.onCompleted();
                }

                @Override
                public void onError(Throwable throwable) {
                    deltaSaveInProgress(-1);
                    subscriber.onError(throwable);
                }
            });
        });
    }

    public void setProjectTitle(ProjectManager projectManager, User user, String projectId, String title) {
        // A null id renames only the active cached project in memory. Otherwise the id string is
        // parsed with Long.valueOf, which throws for non-numeric text.
        if (projectId == null) {
            ProjectLoadInfo cacheItem = cache.getActive();
            Project project = cacheItem == null ? null : cacheItem.getModel();
            if (project != null) project.title = title;
        } else {
            projectManager.setProjectTitle(user, Long.valueOf(projectId), title);
        }
    }

    public Observable<String> saveToFile(ProjectManager projectManager, Context context, Project project, ItemProject projectItem) {
        return RxUtils.background(subscriber -> projectManager.saveProjectToFile(project, projectItem).subscribe(new Subscriber<String>() {

            @Override
            public void onNext(String path) {
                // A message with the file path is shown for each path emitted. On error, the
                // manager error is shown and then passed on.
                HelperMessage.show(context, R.string.project_saved_to_file, path);
            }

            @Override
            public void onCompleted() {
                subscriber.onCompleted();
            }

            @Override
            public void onError(Throwable throwable) {
                HelperMessage.showManagerError(context, throwable);
                subscriber.onError(throwable);
            }
        }));
    }

    public boolean isNotLoaded() {
        // Nothing counts as loaded until some load or save has set an active cache entry.
        return cache.getActive() == null;
    }

    public static void clear() {
        // The cache is static, so this clears it for every instance.
        cache.clear();
    }
}
