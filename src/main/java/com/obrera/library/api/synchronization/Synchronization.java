/*
 * A lock guards the running and pending flags, so one worker loop repeats while requests keep
 * arriving, and preferences keep, per user, the date the server last sent. The three Manager
 * lambdas copy server JSON onto models after ManagerHelper applies the common fields, mapping
 * folder uids to local ids; the toJSONObject writers do the reverse for sending.
 */
package com.obrera.library.api.synchronization;

import android.content.SharedPreferences;
import android.util.Base64;

import com.activeandroid.query.Select;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.Response;
import com.obrera.library.model.Folder;
import com.obrera.library.model.Project;
import com.obrera.library.model.Snapshot;
import com.obrera.library.model.SynchronizedModel;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.rx.RxSchedulers;
import com.obrera.library.services.utility.Formatter;
import com.squareup.otto.Bus;

import dagger.Lazy;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Scheduler;

/**
 * Exchanges the signed-in user's folders, projects and snapshots with the server.
 * <p>
 * Local changes go first (folders before projects, so a project can name its folder's uid), then
 * everything the server changed since the date it gave at the last run comes back through
 * ManagerHelper. Folders and projects travel through /sync; snapshots, which the server makes, are
 * pulled from /screens, and their local moves and deletions are sent one by one. A request made
 * while a run is going starts one more run after it.
 */
@Singleton
public class Synchronization {

    /**
     * Suffixed with the user id, so each user keeps a separate date; for user 7 the key is
     * synchronization_date_7.
     */
    private static final String KEY_DATE = "synchronization_date_";

    private final Lazy<UserManager> userManager;
    private final ObreRa api;
    private final SharedPreferences preferences;
    private final Bus bus;
    private final Formatter formatter;

    private final ManagerHelper<Folder> folders;
    private final ManagerHelper<Project> projects;
    private final ManagerHelper<Snapshot> snapshots;

    private final Manager<Folder> managerFolder;
    private final Manager<Project> managerProject;
    private final Manager<Snapshot> managerSnapshot;

    private final Object lock = new Object();
    /**
     * Set by the folder writer when a folder waits on a parent that has no uid yet; read by the
     * send loop in synchronize(User).
     */
    private boolean foldersDeferred = false;
    /**
     * running and pending are read and written only inside lock; pending records that a request
     * came during a run.
     */
    private boolean running = false;
    private boolean pending = false;

    @Inject
    public Synchronization(Lazy<UserManager> userManager, ObreRa api, SharedPreferences preferences, Formatter formatter, Bus bus) {
        this.userManager = userManager;
        this.api = api;
        this.preferences = preferences;
        this.bus = bus;
        this.formatter = formatter;
        folders = new ManagerHelper<>(formatter, Folder.class);
        projects = new ManagerHelper<>(formatter, Project.class);
        snapshots = new ManagerHelper<>(formatter, Snapshot.class);

        // Deleted models stop after the common fields; other fields read with defaults, so absent
        // keys give null, 0 or the unknown type.
        managerFolder = (user, model, object) -> {
            folders.fromJSONObject(model, object);
            if (model.deleted) return;
            model.title = object.optString("title", null);
            // A parent uid unknown locally gives 0, so such a folder is stored with no parent.
            model.parentId = localFolderId(user, object.optString("parent", null));
            model.type = object.optInt("type", Folder.TYPE_UNKNOWN);
            model.dateUpdated = formatter.date(object.optString("udate", null));
        };
        managerProject = (user, model, object) -> {
            projects.fromJSONObject(model, object);
            if (model.deleted) return;
            model.title = object.optString("title", null);
            model.folderId = localFolderId(user, object.optString("folder", null));
            model.dateUpdated = formatter.date(object.optString("udate", null));
            // Project data is replaced only when the JSON carries a non-null value; otherwise the
            // local bytes stay.
            if (object.has("data") && !object.isNull("data")) {
                model.data = Base64.decode(object.getString("data"), Base64.NO_WRAP);
            }
        };
        managerSnapshot = (user, model, object) -> {
            snapshots.fromJSONObject(model, object);
            if (model.deleted) return;
            model.taskId = object.optLong("task", 0);
            model.folderId = localFolderId(user, object.optString("folder", null));
            model.number = object.optLong("number", 0);
            model.width = object.optInt("width", 0);
            // The server sends draft as a number; only 1 counts as true.
            model.draft = object.optInt("draft", 0) == 1;
            model.status = object.optInt("status", Snapshot.STATUS_UNKNOWN);
            model.projectUid = object.optString("hash", null);
            model.dateCreated = formatter.date(object.optString("cdate", null));
            model.dateUpdated = formatter.date(object.optString("udate", null));
        };
    }

    /**
     * Starts a run in the background for the user signed in then; does nothing without one.
     */
    public void synchronize() {
        // The check and the set happen under one lock, so two callers cannot both start a worker.
        synchronized (lock) {
            if (running) {
                pending = true;
                return;
            }
            running = true;
        }
        final Scheduler.Worker worker = RxSchedulers.threadPool().createWorker();
        worker.schedule(() -> {
            boolean again = true;
            while (again) {
                try {
                    // The user is read again each round, so a sign-out between rounds stops
                    // further exchange.
                    final User user = userManager.get().getLoggedIn();
                    if (user != null && synchronize(user)) {
                        bus.post(new ProjectManager.ProjectChangeEvent());
                    }
                } catch (Throwable e) {
                    // the next run tries again
                }
                // pending is cleared as it is read; running stays true only when another round
                // follows, so a request arriving after this block starts a new worker.
                synchronized (lock) {
                    again = pending;
                    pending = false;
                    running = again;
                }
            }
            worker.unsubscribe();
        });
    }

    /**
     * One blocking run for the user; true when something was sent or received.
     */
    boolean synchronize(User user) throws Throwable {
        // The date counts only while the device still holds what earlier runs brought (signing out
        // clears it); otherwise everything comes again.
        final String key = KEY_DATE + user.id;
        // Two single-row queries, one per type; either finding a synced row keeps the stored date.
        final String date = hasSynchronized(user, Folder.class) || hasSynchronized(user, Project.class) ? preferences.getString(key, "") : "";

        boolean changed = false;
        boolean sent;
        // Folders are sent again while a round both sent something and deferred a folder, because
        // each round can give parents their uids. With new parent A and new child B, round one
        // sends A and defers B; round two sends B.
        do {
            foldersDeferred = false;
            sent = send(user, "folders", folders, managerFolder, this::toJSONObject);
            changed |= sent;
        } while (sent && foldersDeferred);
        changed |= send(user, "projects", projects, managerProject, this::toJSONObject);

        // The date was read before sending, so this pull uses the previous run's date, not one set
        // by this run.
        final Response response = userManager.get().executeApiWithUser(user, () -> api.remoteToLocal(date));
        changed |= receive(user, response.object.optJSONArray("folders"), folders, managerFolder);
        changed |= receive(user, response.object.optJSONArray("projects"), projects, managerProject);
        // The stored date moves only when the server sends one; without it the next run asks from
        // the same date again.
        if (response.object.has("date")) {
            preferences.edit().putString(key, response.object.getString("date")).apply();
        }

        changed |= synchronizeSnapshots(user);
        return changed;
    }

    private interface Writer<T> {
        JSONObject write(User user, T model) throws JSONException;
    }

    private <T extends SynchronizedModel> boolean send(User user, String name, ManagerHelper<T> helper, Manager<T> manager, Writer<T> writer) throws Throwable {
        final JSONArray array = new JSONArray();
        for (T model : helper.findChanged(user)) {
            // Such a model is removed locally and left out, so the request carries only live
            // models or deletions the server knows.
            if (model.deleted && model.uid == null) {
                // never reached the server
                model.delete();
            } else {
                final JSONObject json = writer.write(user, model);
                // A writer returns null to hold a model back for a later round, as the folder
                // writer does for a folder whose parent lacks a uid.
                if (json != null) {
                    array.put(json);
                }
            }
        }
        // No request is made when nothing is left to send, and false stops the folder loop.
        if (array.length() == 0) {
            return false;
        }
        final JSONObject request = new JSONObject();
        request.put(name, array);
        final Response response = userManager.get().executeApiWithUser(user, () -> api.localToRemote(request));
        // The server's reply under the same key is saved through the same manager that handles
        // pulled data.
        receive(user, response.object.optJSONArray(name), helper, manager);
        return true;
    }

    private <T extends SynchronizedModel> boolean receive(User user, JSONArray array, ManagerHelper<T> helper, Manager<T> manager) throws JSONException {
        if (array == null) {
            return false;
        }
        for (int i = 0; i < array.length(); i++) {
            helper.saveByUid(user, array.getJSONObject(i), manager);
        }
        // True only when at least one item came back; an empty array counts as no change.
        return array.length() > 0;
    }

    private JSONObject toJSONObject(User user, Folder folder) throws JSONException {
        // Only a live folder under a parent is checked; a parent missing locally does not defer,
        // and remoteFolderId then sends "0".
        if (!folder.deleted && folder.parentId != 0) {
            final Folder parent = folders.findById(user, folder.parentId);
            if (parent != null && parent.uid == null) {
                foldersDeferred = true;
                return null;
            }
        }
        final JSONObject json = folders.toJSONObject(folder);
        if (folder.deleted) {
            json.put("deleted", 1);
        } else {
            json.put("title", folder.title);
            // remoteFolderId turns the local parent id into the server uid, or "0" for no parent
            // or an unknown one.
            json.put("parent", remoteFolderId(user, folder.parentId));
            json.put("type", folder.type);
        }
        return json;
    }

    private JSONObject toJSONObject(User user, Project project) throws JSONException {
        final JSONObject json = projects.toJSONObject(project);
        if (project.deleted) {
            json.put("deleted", 1);
        } else {
            json.put("title", project.title);
            json.put("folder", remoteFolderId(user, project.folderId));
            // Without data the key is left out rather than sent as null.
            if (project.data != null) {
                json.put("data", Base64.encodeToString(project.data, Base64.NO_WRAP));
            }
        }
        return json;
    }

    /**
     * Sends local deletions and folder moves, then takes the server's snapshots, page by page, and
     * drops those it deleted.
     */
    private boolean synchronizeSnapshots(User user) throws Throwable {
        final UserManager manager = userManager.get();
        boolean changed = false;
        // Only snapshots the server already knows are picked, since each call below needs the uid
        // as a numeric id.
        final List<Snapshot> changedLocally = new Select().from(Snapshot.class)
                .where("user_id = ? AND uid IS NOT NULL AND (deleted = 1 OR folder_changed = 1)", user.id)
                .execute();
        for (Snapshot snapshot : changedLocally) {
            // parseLong throws on a uid that is not a number, which ends the whole run.
            final long id = Long.parseLong(snapshot.uid);
            if (snapshot.deleted) {
                manager.executeApiWithUser(user, () -> api.deleteSnapshot(id));
                // The row is removed only after the server call, so if that call throws, the row
                // stays for the next run.
                snapshot.delete();
            } else {
                final JSONObject request = new JSONObject();
                request.put("folder", remoteFolderId(user, snapshot.folderId));
                manager.executeApiWithUser(user, () -> api.moveSnapshotToFolder(id, request));
                snapshot.folderChanged = false;
                snapshot.save();
            }
            changed = true;
        }

        // pages starts at 1 so the first page is always fetched; each reply then sets the bound,
        // so a reply of pages 3 fetches pages 1 to 3 and pages 0 stops after the first.
        int pages = 1;
        for (int page = 1; page <= pages; page++) {
            final int number = page;
            final Response response = manager.executeApiWithUser(user, () -> api.getSnapshots(user.id, number));
            pages = response.object.optInt("pages", 0);
            final JSONArray items = response.object.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject item = items.getJSONObject(i);
                    final Snapshot found = snapshots.findByUid(user, item.getString("id"));
                    final Date date = formatter.date(item.optString("udate", null));
                    // A snapshot is saved when it is new, has no readable date, or its date
                    // differs from the stored one; equal dates are skipped.
                    if (found == null || date == null || !date.equals(found.dateUpdated)) {
                        snapshots.saveByUid(user, item, managerSnapshot);
                        changed = true;
                    }
                }
            }
        }

        // The deleted list holds uid strings rather than objects; uids not held locally are
        // ignored.
        final JSONArray deleted = manager.executeApiWithUser(user, () -> api.getDeletedSnapshots(user.id)).object.optJSONArray("items");
        if (deleted != null) {
            for (int i = 0; i < deleted.length(); i++) {
                final Snapshot found = snapshots.findByUid(user, deleted.getString(i));
                if (found != null) {
                    found.delete();
                    changed = true;
                }
            }
        }
        return changed;
    }

    private static boolean hasSynchronized(User user, Class<? extends SynchronizedModel> type) {
        // Non-null means at least one row of the type has a uid for this user.
        return new Select().from(type).where("user_id = ? AND uid IS NOT NULL", user.id).executeSingle() != null;
    }

    private long localFolderId(User user, String uid) {
        // Null, empty and "0" all mean no folder and map to local id 0.
        if (uid == null || uid.isEmpty() || "0".equals(uid)) {
            return 0;
        }
        final Folder folder = folders.findByUid(user, uid);
        return folder == null ? 0 : folder.getId();
    }

    private String remoteFolderId(User user, long id) {
        if (id == 0) {
            return "0";
        }
        final Folder folder = folders.findById(user, id);
        // A missing folder, or one without a uid, also gives "0", the same as no folder.
        return folder == null || folder.uid == null ? "0" : folder.uid;
    }
}
