/*
 * Checks the local store as Application.setup configures it. It covers Folder rows saved, found,
 * updated and deleted through ActiveAndroid queries; ProjectManager given a synchronizer that
 * fails the test if called; ManagerHelper finding changed folders and giving a uid to an existing
 * row; and a table for each stored model class. Every test runs between two AppHost.newProcess
 * calls, and setUp runs Application.setup so the tables exist. User 7 owns the rows, and user 8
 * stands for another user whose rows must not show up.
 */
package com.obrera.library.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.obrera.library.activity.AppHost;
import com.obrera.library.api.synchronization.ManagerHelper;
import com.obrera.library.application.Application;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.payments.Payment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Observable;

/**
 * Folders and projects stored through the ActiveAndroid replacement as Application.setup
 * configures it.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * User 7 owns every row here unless a test gives another id.
     */
    private final User user = new User(7);

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        Application.setup((Application) RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        AppHost.newProcess();
    }

    @Test
    public void folderAndProjectAreSavedFoundUpdatedAndDeleted() throws Exception {
        final Folder folder = new Folder();
        folder.title = "Plans";
        folder.type = Folder.TYPE_PROJECTS;
        folder.userId = user.id;
        folder.modifiedLocally = true;
        // The date has milliseconds, so reading back the same Date shows they survive storage.
        folder.dateUpdated = new Date(1_600_000_000_123L);
        // save returns the new row's id, which later lookups use.
        final long folderId = folder.save();

        Folder found = findFolder(folderId);
        assertEquals("Plans", found.title);
        assertEquals(Folder.TYPE_PROJECTS, found.type);
        assertEquals(user.id, found.userId);
        assertTrue(found.modifiedLocally);
        assertFalse(found.deleted);
        assertNull(found.uid);
        assertEquals(new Date(1_600_000_000_123L), found.dateUpdated);
        assertNull(found.dateUpdatedLocally);

        found.title = "Old plans";
        found.uid = "f1";
        found.modifiedLocally = false;
        found.dateUpdatedLocally = new Date(1_700_000_000_456L);
        // Saving a row that exists returns the same id; the count of one row below shows no second
        // row was made.
        assertEquals(Long.valueOf(folderId), found.save());
        found = findFolder(folderId);
        assertEquals("Old plans", found.title);
        assertEquals("f1", found.uid);
        assertFalse(found.modifiedLocally);
        // With both dates set, getDateUpdatedForUser gives dateUpdatedLocally: 1_700_000_000_456,
        // not 1_600_000_000_123.
        assertEquals(new Date(1_700_000_000_456L), found.getDateUpdatedForUser());
        assertEquals(1, new Select().from(Folder.class).execute().size());

        found.delete();
        assertNull(findFolder(folderId));

        // Nothing here asks to synchronize.
        final ProjectManager projects = new ProjectManager((Application) RuntimeEnvironment.getApplication(), () -> {
            throw new AssertionError("synchronization");
        });
        // Created with false and never synced; the synchronizer passed above fails the test if it
        // is asked.
        final Project project = await(projects.create(user, false, "House", new byte[]{1, 2, 3}));
        project.folderId = folderId;
        projects.save(user, project);

        Project loaded = await(projects.get(user, project.getId()));
        assertEquals("House", loaded.title);
        assertEquals(folderId, loaded.folderId);
        assertArrayEquals(new byte[]{1, 2, 3}, loaded.data);
        assertTrue(loaded.modifiedLocally);
        // A new project is marked changed for both its fields and its data.
        assertTrue(loaded.modifiedLocallyData);
        assertEquals(project.dateUpdatedLocally, loaded.dateUpdatedLocally);
        // get filters by user, so user 8 sees nothing for user 7's project id.
        assertNull(await(projects.get(new User(8), project.getId())));

        projects.setProjectTitle(user, project.getId(), "Villa");
        loaded = await(projects.get(user, project.getId()));
        assertEquals("Villa", loaded.title);

        // A project the server knows is only marked deleted; one it never had is removed.
        loaded.uid = "p1";
        projects.delete(loaded);
        assertNull(await(projects.get(user, project.getId())));
        assertTrue(projects.getInstantEvenIfDeletedOrOtherUser(project.getId()).deleted);

        final Project local = await(projects.create(user, false, "Shed", null));
        projects.delete(local);
        assertNull(projects.getInstantEvenIfDeletedOrOtherUser(local.getId()));
    }

    /**
     * Synchronization finds changes by numbers bound as text against the superclass columns, and
     * the server's tmpId answer gives the uid to the same row.
     */
    @Test
    public void changedFoldersAreFoundByBoundValuesAndGetTheirUidInPlace() throws Exception {
        // Four folders of user 7 in different states, and one of user 8 that is changed and
        // deleted and must never be returned.
        final Folder created = folder(user.id, null, false, false);
        final Folder synced = folder(user.id, "s", false, false);
        final Folder edited = folder(user.id, "e", true, false);
        final Folder removed = folder(user.id, "r", false, true);
        folder(8, null, true, true);

        final ManagerHelper<Folder> helper = new ManagerHelper<>(null, Folder.class);
        // A folder with no uid is found even when not flagged, along with the edited and the
        // deleted ones; only the synced folder is left out.
        assertEquals(List.of(created.getId(), edited.getId(), removed.getId()), ids(helper.findChanged(user)));

        // The server's answer names the row by tmpId, its local id, and gives uid "c"; the row
        // then has a uid and is no longer found as changed.
        helper.saveByUid(user, new JSONObject().put("tmpId", created.getId()).put("id", "c"), null);
        assertEquals(List.of(edited.getId(), removed.getId()), ids(helper.findChanged(user)));
        assertEquals("c", findFolder(created.getId()).uid);
        // Still five rows, so the uid went onto the existing row rather than a new one.
        assertEquals(5, new Select().from(Folder.class).execute().size());
        assertEquals(synced.getId(), new Select().from(Folder.class).where("uid = ?", "s").executeSingle().getId());
    }

    @Test
    public void everyStoredModelGetsATable() throws Exception {
        final List<Class<? extends Model>> types = List.of(Folder.class, Project.class, Snapshot.class,
                SnapshotLocal.class, SupportRequest.class, LogRecord.class, Payment.class, ManagedFile.class);
        for (Class<? extends Model> type : types) {
            // Each class saves a row made by its no-argument constructor; finding it again by id
            // shows the table exists.
            final long id = type.getDeclaredConstructor().newInstance().save();
            assertNotNull(type.getSimpleName(), new Select().from(type).where("id = ?", id).executeSingle());
        }
    }

    /**
     * Saves a folder with only owner, uid and the two flags set, for the change search.
     */
    private static Folder folder(long userId, String uid, boolean modifiedLocally, boolean deleted) {
        final Folder folder = new Folder();
        folder.userId = userId;
        folder.uid = uid;
        folder.modifiedLocally = modifiedLocally;
        folder.deleted = deleted;
        folder.save();
        return folder;
    }

    private static Folder findFolder(long id) {
        return new Select().from(Folder.class).where("id = ?", id).executeSingle();
    }

    private static List<Long> ids(List<Folder> folders) {
        final List<Long> ids = new ArrayList<>();
        for (Folder folder : folders) {
            ids.add(folder.getId());
        }
        // Sorted by natural order, so the comparison does not depend on the order the query
        // returns rows in.
        ids.sort(null);
        return ids;
    }

    private static <T> T await(Observable<T> observable) throws Exception {
        return AppHost.await(observable, 10_000);
    }
}
