/*
 * Runs Synchronization against a ServerStandIn and checks two things: what reaches the server's
 * API, and what comes back into the local ActiveAndroid tables. UserManager is taken from the
 * injected Builder, and its Synchronization and ProjectManager are read from private fields by
 * reflection. Each test rebuilds the application graph around a fresh server, and tearDown stops
 * that server and resets the process again. Uploads and pulls finish after the calls that start
 * them return, so the tests poll: waitFor re-runs a query and idles the Robolectric main looper
 * until it yields a value, and await turns an Observable into its value or an AssertionError.
 */
package com.obrera.library.api.synchronization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.obrera.library.activity.AppHost;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.ServerAddress;
import com.obrera.library.api.support.Builder;
import com.obrera.library.application.Application;
import com.obrera.library.activity.fragment.gallery.GalleryProjects;
import com.obrera.library.activity.fragment.gallery.GallerySnapshots;
import com.obrera.library.model.Folder;
import com.obrera.library.model.GalleryRecord;
import com.obrera.library.model.Project;
import com.obrera.library.model.Snapshot;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.GalleryRecordManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.server.ServerStandIn;

import dagger.Lazy;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.RetrofitError;
import rx.Observable;

/**
 * Folders and projects through Synchronization, as UserManager runs it, against the server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SynchronizationTest {

    /**
     * A new server for each test, started in setUp and stopped in tearDown.
     */
    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        // The process is reset before anything else, so the setup below starts from a new graph
        // rather than one left by an earlier test.
        AppHost.newProcess();
        // The same Application object is given the server address and then set up.
        final Application application = (Application) RuntimeEnvironment.getApplication();
        // No data folder is given, because no test here restarts the server over stored data.
        server = ServerStandIn.start(0, null);
        // The address is set before Application.setup, so the graph built next talks to this
        // test's server.
        ServerAddress.set(application, server.uri());
        Application.setup(application);
    }

    @After
    public void tearDown() throws Exception {
        // The server is stopped first; the process reset that follows matches the one in setUp.
        server.stop();
        AppHost.newProcess();
    }

    /**
     * Checks four things in turn: the first upload, a since-date pull, a full pull after signing
     * out and in, and a folder deletion going up.
     */
    @Test
    public void aFolderAndAProjectSentBySyncComeBackToAnotherSessionSinceADate() throws Exception {
        // Builder keeps UserManager behind a Lazy field; get() makes it with the graph that
        // Application.inject filled.
        final UserManager users = this.<Lazy<UserManager>>field(Builder.class, Application.inject(new Builder()), "userManager").get();
        // The test calls synchronize itself instead of waiting for UserManager to start a sync.
        final Synchronization synchronization = field(UserManager.class, users, "synchronization");
        final ObreRa api = Application.get(ObreRa.class);
        // Signing up gives the user whose id is written on every local row below.
        final User user = await(users.signUp("cy@example.org", "pw"));

        final Folder folder = new Folder();
        folder.title = "Plans";
        folder.type = Folder.TYPE_PROJECTS;
        folder.userId = user.id;
        // Marked as changed on the device, so the next synchronize sends it.
        folder.modifiedLocally = true;
        folder.save();
        final Project project = new Project();
        project.title = "House";
        // folderId holds the local row id of the folder, not its server uid; the server uid is
        // read back later from the folder row.
        project.folderId = folder.getId();
        project.data = "{\"className\":\"Project\"}".getBytes(StandardCharsets.UTF_8);
        project.userId = user.id;
        project.modifiedLocally = true;
        project.save();
        // The upload completes later; its effect is read from the database in the wait below.
        synchronization.synchronize();
        // A project counts as sent only once it has a uid and its modifiedLocally flag has been
        // cleared; returning null keeps waitFor polling.
        final Project sent = waitFor(() -> {
            final Project found = find(Project.class, "id = ?", project.getId());
            return found.uid != null && !found.modifiedLocally ? found : null;
        });
        // The folder went up in the same sync, so by now its row also holds a uid.
        final String folderUid = find(Folder.class, "id = ?", folder.getId()).uid;
        assertNotNull(folderUid);

        // since a date: only what changed at or after it comes back
        Thread.sleep(1100);
        // The date the server reports on this call becomes the since-date for the query at the end
        // of this step.
        final String date = api.remoteToLocal("").object.getString("date");
        sent.title = "Villa";
        sent.modifiedLocally = true;
        sent.save();
        synchronization.synchronize();
        // Waits for the renamed row with its flag cleared, which shows the rename was uploaded.
        waitFor(() -> find(Project.class, "uid = ? AND modified_locally = 0 AND title = ?", sent.uid, "Villa"));
        final JSONObject since = api.remoteToLocal(date).object;
        // The folder has not changed since the date, so none is listed.
        assertEquals(0, since.getJSONArray("folders").length());
        // Only the renamed project is later than the date, and it carries its new title.
        final JSONArray projects = since.getJSONArray("projects");
        assertEquals(1, projects.length());
        assertEquals("Villa", projects.getJSONObject(0).getString("title"));

        // another session of the user: signing out clears the device, signing in brings back
        // all, the folder older than the last date included
        await(users.logout());
        // Signing out removed the projects from the device, so anything found after login was
        // pulled from the server.
        assertEquals(0, new Select().from(Project.class).execute().size());
        await(users.login("cy@example.org", "pw"));
        // The pull after login completes on its own, so each row is waited for by its server uid.
        final Project pulled = waitFor(() -> find(Project.class, "uid = ?", sent.uid));
        final Folder pulledFolder = waitFor(() -> find(Folder.class, "uid = ?", folderUid));
        assertEquals("Villa", pulled.title);
        assertArrayEquals(project.data, pulled.data);
        // The pulled project refers to the local id of the pulled folder, so the server's folder
        // uid was mapped back to a device row id.
        assertEquals(pulledFolder.getId().longValue(), pulled.folderId);
        assertEquals("Plans", pulledFolder.title);
        assertEquals(Folder.TYPE_PROJECTS, pulledFolder.type);
        // dateUpdated comes from the server's copy, since the row was made by the pull.
        assertNotNull(pulled.dateUpdated);

        // a folder removed on the device: its deletion reaches the server at the next sync, and
        // its project, back at the top level, goes with it
        new FolderManager().delete(user, pulledFolder);
        // This synchronize sends the folder's deletion.
        synchronization.synchronize();
        // Done only when the folder row is gone and the project is back with its flag cleared; "?
        // true : null" turns the boolean into the non-null or null that waitFor expects.
        waitFor(() -> find(Folder.class, "uid = ?", folderUid) == null && find(Project.class, "uid = ? AND modified_locally = 0", sent.uid) != null ? true : null);
        // The server is asked for everything it holds to confirm that the folder is gone there
        // too.
        final JSONObject all = api.remoteToLocal("").object;
        assertEquals(0, all.getJSONArray("folders").length());
        assertEquals("0", all.getJSONArray("projects").getJSONObject(0).getString("folder"));
    }

    /**
     * A new folder and a new subfolder of it, synced together: the subfolder reaches the server
     * under its parent and keeps it on the device.
     */
    @Test
    public void aNewSubfolderOfANewFolderKeepsItsParentThroughSync() throws Exception {
        final UserManager users = this.<Lazy<UserManager>>field(Builder.class, Application.inject(new Builder()), "userManager").get();
        final Synchronization synchronization = field(UserManager.class, users, "synchronization");
        final User user = await(users.signUp("gus@example.org", "pw"));
        // The parent is saved first, so it has a local id the child can refer to.
        final Folder parent = new Folder();
        parent.title = "Plans";
        parent.type = Folder.TYPE_PROJECTS;
        parent.userId = user.id;
        parent.modifiedLocally = true;
        parent.save();
        final Folder child = new Folder();
        child.title = "Cabins";
        child.type = Folder.TYPE_PROJECTS;
        // parentId is the parent's local row id; the parent has no uid yet.
        child.parentId = parent.getId();
        child.userId = user.id;
        child.modifiedLocally = true;
        child.save();
        synchronization.synchronize();
        // The child counts as sent once it has a uid and a cleared flag; the parent's uid is read
        // only after that.
        final Folder sent = waitFor(() -> find(Folder.class, "id = ? AND uid IS NOT NULL AND modified_locally = 0", child.getId()));
        final String parentUid = find(Folder.class, "id = ?", parent.getId()).uid;

        // The server's folder list is searched for the child's uid to find the parent that the
        // server recorded for it.
        final JSONArray remote = Application.get(ObreRa.class).remoteToLocal("").object.getJSONArray("folders");
        String remoteParent = null;
        for (int i = 0; i < remote.length(); i++) {
            if (sent.uid.equals(remote.getJSONObject(i).getString("id"))) remoteParent = remote.getJSONObject(i).getString("parent");
        }
        assertNotNull(parentUid);
        // On the server the parent is the parent's uid, which shows the local parentId was
        // translated before upload.
        assertEquals(parentUid, remoteParent);
        // On the device the child still points at the parent's local id after its own uid was
        // stored.
        assertEquals(parent.getId().longValue(), sent.parentId);
    }

    /**
     * Sign up, sign in, and a project made through ProjectManager reaches the server, opens by its
     * address and comes back to a second device (a fresh database) of the same user.
     */
    @Test
    public void aProjectMadeOnOneDeviceOpensByItsAddressAndComesBackOnASecondDevice() throws Exception {
        // The application is kept so the second device can be set up on it after the database is
        // deleted.
        final Application application = (Application) RuntimeEnvironment.getApplication();
        final UserManager users = this.<Lazy<UserManager>>field(Builder.class, Application.inject(new Builder()), "userManager").get();
        // ProjectManager sits behind a Lazy field inside UserManager.
        final ProjectManager projects = this.<Lazy<ProjectManager>>field(UserManager.class, users, "projectManager").get();
        // Signing up, out and in again leaves the session from a login rather than from sign-up.
        await(users.signUp("eve@example.org", "pw"));
        await(users.logout());
        final User user = await(users.login("eve@example.org", "pw"));
        assertFalse(users.hasNeverAuthenticated());

        final byte[] data = "{\"className\":\"Project\"}".getBytes(StandardCharsets.UTF_8);
        // Creating with true is what makes the project reach the server here, since no synchronize
        // call follows; StorageTest passes false with a synchronizer that fails if called.
        final Project project = await(projects.create(user, true, "Cabin", data));
        final String uid = waitFor(() -> {
            final Project found = find(Project.class, "id = ? AND modified_locally = 0", project.getId());
            return found == null ? null : found.uid;
        });
        // The project is opened by an address built from the server uri, /project/ and its uid,
        // the way a shared link would name it.
        final Project shared = await(projects.get(server.uri() + "/project/" + uid));
        assertEquals("Cabin", shared.title);
        assertArrayEquals(data, shared.data);

        // the second device: a new database and a new start, then the same user signs in
        await(users.logout());
        // A second device: a new process, the database file deleted, and the graph set up again on
        // the same application.
        AppHost.newProcess();
        // assertTrue fails unless the database file existed and was removed.
        assertTrue(application.getDatabasePath("ObreRa.sqlite").delete());
        Application.setup(application);
        // Nothing is left locally, so the project found below can only come from the server.
        assertEquals(0, new Select().from(Project.class).execute().size());
        await(users.login("eve@example.org", "pw"));
        // The project is matched by its server uid; its local id on this database is new.
        final Project pulled = waitFor(() -> find(Project.class, "uid = ?", uid));
        assertEquals("Cabin", pulled.title);
        assertArrayEquals(data, pulled.data);
    }

    /**
     * The gallery's pages follow one another by the last record, and a record is found by its
     * page address.
     */
    @Test
    public void theGalleryPagesFollowTheLastRecordAndARecordIsFoundByItsAddress() throws Exception {
        // The field is declared on GallerySnapshots and read from a GalleryProjects instance, so
        // the lookup goes through the declaring class.
        final GalleryRecordManager gallery = field(GallerySnapshots.class, Application.inject(new GalleryProjects()), "galleryRecordManager");
        final ObreRa api = Application.get(ObreRa.class);
        // Signing up through the API gives the session that the upload below uses.
        api.signUp(new JSONObject().put("email", "fay@example.org").put("pass", "pw").put("from", "android"));
        final JSONArray sent = new JSONArray();
        // Twenty-five shared projects are sent straight to the server, with no local rows behind
        // them.
        for (int i = 0; i < 25; i++) {
            sent.put(new JSONObject().put("tmpId", i).put("title", "Plan " + i).put("shared", 1).put("data", ""));
        }
        api.localToRemote(new JSONObject().put("folders", new JSONArray()).put("projects", sent));

        final GalleryRecordManager.ListFilter filter = new GalleryRecordManager.ListFilter("projects", null, null, null);
        final java.util.Set<String> ids = new java.util.HashSet<>();
        // A null last id asks for the first page; each later call passes the id of the last record
        // received, and an empty page ends the walk.
        GalleryRecord[] page = await(gallery.get(filter, null));
        GalleryRecord last = null;
        while (page.length > 0) {
            // HashSet.add returns false on a duplicate, so a record repeated across pages fails
            // here.
            for (GalleryRecord record : page) assertTrue(record.id, ids.add(record.id));
            last = page[page.length - 1];
            page = await(gallery.get(filter, last.id));
        }
        // Every uploaded project was seen exactly once across all pages.
        assertEquals(25, ids.size());

        // The last record is fetched again by its uri and must match what the page gave.
        final GalleryRecord found = await(gallery.get("projects", last.uri));
        assertEquals(last.hash, found.hash);
        assertEquals(last.title, found.title);
        // An address the server does not know gives null, not an error.
        assertNull(await(gallery.get("projects", "0-nothing")));
    }

    /**
     * Snapshots come from the server's renders; their moves and deletions on the device go back.
     */
    @Test
    public void snapshotsComeFromTheServerAndTheirMovesAndDeletionsGoBack() throws Exception {
        final UserManager users = this.<Lazy<UserManager>>field(Builder.class, Application.inject(new Builder()), "userManager").get();
        final Synchronization synchronization = field(UserManager.class, users, "synchronization");
        final ObreRa api = Application.get(ObreRa.class);
        // Snapshots are attached to a project and moved into a folder, so both are created and
        // synced first.
        final User user = await(users.signUp("di@example.org", "pw"));
        final Folder folder = new Folder();
        folder.title = "Renders";
        folder.type = Folder.TYPE_SNAPSHOTS;
        folder.userId = user.id;
        folder.modifiedLocally = true;
        folder.save();
        final Project project = new Project();
        project.title = "House";
        project.userId = user.id;
        project.modifiedLocally = true;
        project.save();
        synchronization.synchronize();
        // The project's uid is the value createSnapshot takes as its hash.
        final String hash = waitFor(() -> find(Project.class, "id = ?", project.getId()).uid);
        final String folderUid = waitFor(() -> find(Folder.class, "id = ?", folder.getId()).uid);

        // A draft render at width 640; its answer gives the snapshot id and the task that is
        // started next.
        final JSONObject draft = api.createSnapshot(hash, new JSONObject().put("width", 640).put("draft", 1)).object;
        assertEquals(4, api.startTask(draft.getLong("task"), 0, ObreRa.DEFAULT_FROM, "app", 1).object.getInt("status"));
        // an HD render needs a render credit, which only a verified purchase gives
        final JSONObject hd = api.createSnapshot(hash, new JSONObject().put("width", 640).put("draft", 0)).object;
        // The second, non-draft snapshot's task must be refused with the server's message.
        try {
            api.startTask(hd.getLong("task"), 0, ObreRa.DEFAULT_FROM, "app", 1);
            fail("no credit");
        } catch (RetrofitError e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No renders left"));
        }

        // Snapshots come from the server in this sync; the draft is waited for until its row is
        // finished.
        synchronization.synchronize();
        final Snapshot snapshot = waitFor(() -> find(Snapshot.class, "uid = ? AND status = ?", draft.getString("id"), Snapshot.STATUS_FINISHED));
        assertEquals(hash, snapshot.projectUid);
        assertTrue(snapshot.draft);
        // The image address lies under the server's /files/s/ path.
        assertTrue(snapshot.getImageUri(), snapshot.getImageUri().startsWith(server.uri() + "/files/s/"));
        // The image is fetched over HTTP to show the address serves a JPEG.
        final HttpURLConnection image = (HttpURLConnection) new URL(snapshot.getImageUri()).openConnection();
        assertEquals(200, image.getResponseCode());
        assertEquals("image/jpeg", image.getContentType());
        image.disconnect();

        // Moving the snapshot into the folder; the wait below treats folder_changed = 0 as the
        // move having been uploaded.
        snapshot.setFolderId(folder.getId());
        snapshot.save();
        synchronization.synchronize();
        waitFor(() -> find(Snapshot.class, "uid = ? AND folder_changed = 0", snapshot.uid));
        // On the server the snapshot's folder is the folder's uid.
        final JSONObject moved = api.getSnapshots(user.id, snapshot.uid).object.getJSONArray("items").getJSONObject(0);
        assertEquals(folderUid, moved.getString("folder"));

        // A deletion is sent like other changes: flagged deleted and modified locally, then
        // synchronized.
        snapshot.deleted = true;
        snapshot.modifiedLocally = true;
        snapshot.save();
        synchronization.synchronize();
        // After the sync the local row is removed, not only flagged.
        waitFor(() -> find(Snapshot.class, "uid = ?", snapshot.uid) == null ? true : null);
        // The server lists the snapshot's uid among its deleted snapshots.
        assertEquals(snapshot.uid, api.getDeletedSnapshots(user.id).object.getJSONArray("items").getString(0));
        assertEquals(1, api.getSnapshots(user.id, 1).object.getJSONArray("items").length());
    }

    /**
     * ActiveAndroid's executeSingle gives null when no row matches, which waitFor reads as not
     * yet.
     */
    private static <T extends Model> T find(Class<T> type, String where, Object... values) {
        return new Select().from(type).where(where, values).executeSingle();
    }

    /**
     * Runs the main looper until the condition gives a value.
     */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
        // A deadline of 20 seconds, after which the test fails with "timed out".
        final long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            // The condition is checked before idling, so a value that is already there returns at
            // once.
            final T value = condition.call();
            if (value != null) return value;
            // Idling the main looper runs work posted to the main thread, such as subscriber
            // callbacks; the short sleep lets work on other threads go on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private static <T> T await(Observable<T> observable) throws Exception {
        // await keeps the last value emitted; an Observable that completes without a value gives
        // null.
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicReference<Throwable> error = new AtomicReference<>();
        final AtomicBoolean done = new AtomicBoolean();
        // An error ends the wait as completion does, and is then thrown as an AssertionError with
        // the error as its cause.
        observable.subscribe(result::set, e -> {
            error.set(e);
            done.set(true);
        }, () -> done.set(true));
        // waitFor needs a non-null value, so done is mapped to true or null.
        waitFor(() -> done.get() ? true : null);
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
        return result.get();
    }

    @SuppressWarnings("unchecked")
    private <T> T field(Class<?> type, Object object, String name) throws Exception {
        final Field field = type.getDeclaredField(name);
        // setAccessible is needed because the fields read here are private.
        field.setAccessible(true);
        return (T) field.get(object);
    }
}
