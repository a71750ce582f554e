package com.obrera.library.model.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Base64;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.badlogic.gdx.math.Vector2;
import com.obrera.library.R;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.ServerAddress;
import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.application.Application;
import com.obrera.library.model.Project;
import com.obrera.library.model.User;
import com.obrera.library.model.converter.json.from.ToItemProject;
import com.obrera.library.model.converter.json.to.FromItemProject;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.rx.RxSchedulers;
import com.obrera.library.services.rx.RxUtils;

import dagger.Lazy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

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
    // The catalog gives the models of the catalog items in a project's data.
    @Inject Lazy<BuiltInDataManager> builtInDataManager;
    @Inject Lazy<ImageManager> imageManager;
    @Inject Lazy<ObreRa> api;

    @Inject
    public ProjectManager(Application application, Lazy<Synchronization> synchronization) {
        this.application = application;
        this.synchronization = synchronization;
    }

    /**
     * Gives the anonymous user the sample projects shipped with the app. This app ships none, so
     * there is nothing to give.
     */
    public void createDemoProjects() {
    }

    /**
     * Hands the anonymous user's projects to the user who signed in; with onlyModified, projects
     * whose data was never changed (the samples) stay with the anonymous user.
     */
    public void moveProjectsToUser(long userId, boolean onlyModified) {
        // With onlyModified, anonymous projects whose data was never set stay behind; empty new
        // projects have modified_locally_data 0.
        final List<Project> projects = new Select().from(Project.class)
                .where(onlyModified ? "user_id = ? AND deleted = 0 AND modified_locally_data = 1" : "user_id = ? AND deleted = 0", UserManager.ANONYMOUS_USER_ID)
                .execute();
        for (Project project : projects) {
            project.userId = userId;
            // Marking them modified makes the next synchronization send them under the new owner.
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

    /**
     * The user's projects in a folder (0: those in no folder), the latest changed first.
     */
    public Observable<List<Project>> getProjects(User user, long folderId) {
        return RxUtils.background(subscriber -> {
            try {
                // Folder 0 holds the projects in no folder. Rows never changed locally fall back
                // to the server date for ordering.
                subscriber.onNext(new Select().from(Project.class)
                        .where("user_id = ? AND folder = ? AND deleted = 0", UserManager.getUserId(user), folderId)
                        .orderBy("COALESCE(date_updated_locally, date_updated) DESC")
                        .execute());
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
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
                // Only a project made without data counts as unchanged, so moveProjectsToUser with
                // onlyModified leaves it with the anonymous user.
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
        return RxUtils.background(subscriber -> {
            try {
                // the address ends in the project's hash (".../project/{hash}"), or is the hash
                final JSONObject object = api.get().project(uri.substring(uri.lastIndexOf('/') + 1)).object;
                final Project project = new Project();
                project.uid = object.getString("hash");
                project.title = object.optString("title");
                // The project is not saved. Its uid is the server hash, and null data stays null.
                project.data = object.isNull("data") ? null : Base64.decode(object.getString("data"), Base64.NO_WRAP);
                subscriber.onNext(project);
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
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

    /**
     * Matches on id alone, so rows marked deleted and other users' projects are found too.
     */
    public Project getInstantEvenIfDeletedOrOtherUser(long id) {
        return new Select().from(Project.class).where("id = ?", id).executeSingle();
    }

    public Observable<Project> duplicate(User user, Context context, long id) {
        return RxUtils.background(subscriber -> {
            try {
                final Project source = find(user, id);
                // Emits null when the user has no such project.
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
        // This must run before the uid check, so a stale instance whose row has since been
        // synchronized is marked deleted rather than removed.
        keepSynchronized(project);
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
        // Runs on the caller's thread and never starts a synchronization.
        save(user, project, false);
        return Observable.just(project);
    }

    /**
     * Writes the project item into the project's data and saves it.
     */
    public Observable<Project> setProjectData(User user, Project project, ItemProject itemProject, boolean sync) {
        return RxUtils.background(subscriber -> {
            try {
                // Running out of memory while writing arrives as JSONExceptionOutOfMemory through
                // onError.
                project.data = toJSON(itemProject).getBytes(StandardCharsets.UTF_8);
                project.modifiedLocallyData = true;
                save(user, project, sync);
                subscriber.onNext(project);
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    public void setProjectTitle(User user, long id, String title) {
        final Project project = find(user, id);
        if (project != null) {
            project.title = title;
            save(user, project, false);
        }
    }

    /**
     * Reads the project item from the project's data; a project with no data has one empty floor.
     * Missing or repeated uids in the data are replaced with free ones.
     */
    public Observable<ItemProject> getProjectItem(Project project) {
        return RxUtils.background(subscriber -> {
            try {
                final ItemProject itemProject;
                if (project.data == null) {
                    itemProject = new ItemProject(null);
                    // The floor takes a uid from the project so it cannot clash with later items;
                    // it goes in at index 0.
                    itemProject.setFloor(new ItemFloor(itemProject.getNextFreeUid()), 0);
                    itemProject.setEarth(new ItemEarth(8000, 8000));
                } else {
                    itemProject = new ToItemProject(builtInDataManager.get(), TextureManager.getInstance())
                            .convert(new JSONObject(new String(project.data, StandardCharsets.UTF_8)));
                    // Data from older saves or other sources may repeat uids; this must run before
                    // any lookup by uid.
                    itemProject.fixDuplicateUids();
                }
                subscriber.onNext(itemProject);
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Writes the project to a file the user can reach and emits its path.
     */
    public Observable<String> saveProjectToFile(Project project, ItemProject itemProject) {
        return RxUtils.background(subscriber -> {
            try {
                final File directory = application.getExternalFilesDir(null);
                // getExternalFilesDir returns null when shared storage is unavailable.
                if (directory == null) throw new IOException("No external storage");
                // Only the characters no file name may hold are replaced.
                final String name = project.title == null || project.title.trim().isEmpty() ? "project" : project.title.replaceAll("[\\\\/:*?\"<>|]", "_");
                final File file = new File(directory, name + ".json");
                FileUtils.writeStringToFile(file, toJSON(itemProject), StandardCharsets.UTF_8);
                subscriber.onNext(file.getAbsolutePath());
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * The preview drawn on the device from the project's data.
     */
    public BitmapLoader.LoadInfo getProjectImageLocal(Context context, User user, Project project, int width, BitmapTarget target) {
        // A project with no data yet (a new one) has nothing to draw.
        if (project.data == null) {
            // The result is set synchronously. There is no load info to cancel, so null is
            // returned here as for the drawn preview.
            target.setResult(null, null);
            return null;
        }
        // The plan is drawn on the thread pool; any error in reading or drawing goes to the
        // target.
        getProjectItem(project)
                .observeOn(RxSchedulers.threadPool())
                .map(itemProject -> drawPlan(itemProject, width))
                .subscribe(bitmap -> target.setResult(bitmap, null), error -> target.setResult(null, error));
        return null;
    }

    /**
     * The walls of the active floor seen from above, fitted into a square of the given width; null
     * for a floor without walls.
     */
    private static Bitmap drawPlan(ItemProject itemProject, int width) {
        final ItemFloor floor = itemProject.getActiveFloor();
        final List<float[]> walls = new ArrayList<>();
        final RectF bounds = new RectF();
        final Vector2 point = new Vector2();
        // A project without an active floor draws no walls and yields null.
        for (Item item : floor == null ? Collections.<Item>emptyList() : floor.getTreeList()) {
            if (item instanceof ItemWall && !((ItemWall) item).isHidden()) {
                final float[] line = new float[4];
                ((ItemWall) item).getPoint(point, true, true);
                line[0] = point.x;
                line[1] = point.y;
                ((ItemWall) item).getPoint(point, true, false);
                line[2] = point.x;
                line[3] = point.y;
                // The first wall seeds the bounds; uniting with the empty starting rectangle would
                // pull the point (0, 0) into the plan.
                if (walls.isEmpty()) {
                    bounds.set(line[0], line[1], line[0], line[1]);
                }
                bounds.union(line[0], line[1]);
                bounds.union(line[2], line[3]);
                walls.add(line);
            }
        }
        if (walls.isEmpty()) {
            return null;
        }

        // A tenth of the width stays free around the plan.
        final float scale = width * 0.8f / Math.max(1f, Math.max(bounds.width(), bounds.height()));
        final Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // Later transforms apply first to what is drawn: the plan center moves to the origin, is
        // scaled, then moves to the bitmap center. Reordering these calls shifts the plan.
        canvas.translate(width / 2f, width / 2f);
        canvas.scale(scale, scale);
        canvas.translate(-bounds.centerX(), -bounds.centerY());
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF606060);
        // Dividing by the scale keeps the stroke width/60 pixels wide on the bitmap, at least 1.
        // For example, a width of 400 gives about 6.7 pixels.
        paint.setStrokeWidth(Math.max(1f, width / 60f) / scale);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (float[] line : walls) {
            canvas.drawLine(line[0], line[1], line[2], line[3], paint);
        }
        return bitmap;
    }

    /**
     * The preview the server made; null for a project the server does not have yet.
     */
    public BitmapLoader.LoadInfo getProjectImageRemote(Project project, int width, BitmapTarget target) {
        if (project.uid == null) {
            return null;
        }
        // The server keeps a project's preview 200, 400 and 900 pixels wide.
        final int size = width <= 200 ? 200 : width <= 400 ? 400 : 900;
        return imageManager.get().load(0, ServerAddress.file("files/g/" + project.uid + "." + size + ".jpg"), width, 0, target, -3L, null);
    }

    private static String toJSON(ItemProject itemProject) throws JSONException {
        try {
            return new FromItemProject().convert(itemProject).toString();
        } catch (OutOfMemoryError e) {
            // An error may have no message; valueOf turns null into "null".
            throw new JSONExceptionOutOfMemory(String.valueOf(e.getMessage()));
        }
    }

    private Project find(User user, long id) {
        // Excludes deleted rows and other users' projects.
        return new Select().from(Project.class)
                .where("id = ? AND user_id = ? AND deleted = 0", id, UserManager.getUserId(user))
                .executeSingle();
    }

    /**
     * A project loaded before a synchronization gave its row the server's uid and update date
     * (the editor's, for one) takes them, so it is neither sent again as new nor deleted at once.
     */
    private void keepSynchronized(Project project) {
        // A project never saved has no row to take values from.
        final Project stored = project.getId() == null ? null : getInstantEvenIfDeletedOrOtherUser(project.getId());
        if (stored != null && stored.uid != null) {
            project.uid = stored.uid;
            project.dateUpdated = stored.dateUpdated;
        }
    }

    private Project duplicateInternal(User user, Context context, Project source) {
        final Project project = new Project();
        project.title = context.getString(R.string.project_title_copy, source.title);
        // The source folder is kept only for the user's own project, since another user's folder
        // id means nothing here.
        project.folderId = UserManager.getUserId(user) == source.userId ? source.folderId : 0;
        // Cloned, so the copy does not share its data array with the source.
        project.data = source.data == null ? null : source.data.clone();
        project.modifiedLocallyData = true;
        save(user, project, false);
        return project;
    }

    private void save(User user, Project project, boolean sync) {
        // This must run before saving, or a stale instance would clear the uid and date that a
        // synchronization wrote.
        keepSynchronized(project);
        project.userId = UserManager.getUserId(user);
        project.dateUpdatedLocally = new Date();
        project.modifiedLocally = true;
        project.save();
        // The synchronization is skipped for a null user even when sync is requested.
        if (sync && user != null) {
            synchronization.get().synchronize();
        }
    }
}
