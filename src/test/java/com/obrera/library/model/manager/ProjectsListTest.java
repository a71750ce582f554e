/*
 * Checks how ProjectManager and FolderManager list a user's folders and projects, and that a
 * project's preview bitmap is drawn from its saved walls. The managers return Observables, and
 * await runs each one to its end by pumping the main looper. The preview helper does the same
 * until one of its BitmapTarget callbacks fires. setUp builds a ProjectManager whose
 * synchronization supplier throws, so any path that reaches synchronization fails the test. It
 * also gives the manager a catalog whose only overridden lookup returns a fixed room title.
 */
package com.obrera.library.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.obrera.library.application.Application;
import com.obrera.library.model.Folder;
import com.obrera.library.model.Project;
import com.obrera.library.model.RoomTitle;
import com.obrera.library.model.User;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;

/**
 * What the projects list shows: the user's folders and projects as the managers list them, and
 * the preview drawn from a project's data.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectsListTest {

    private final User user = new User(7);
    private final User other = new User(8);
    private ProjectManager projects;

    @Before
    public void setUp() {
        // The app graph is set up on the Robolectric application before the ProjectManager is
        // built from it.
        Application.setup((Application) RuntimeEnvironment.getApplication());
        // The second argument supplies synchronization, and it throws. Any call that reaches
        // synchronization therefore fails the test with the message "synchronization".
        projects = new ProjectManager((Application) RuntimeEnvironment.getApplication(), () -> {
            throw new AssertionError("synchronization");
        });
        // All constructor dependencies are null, and only getRoomTitle is overridden. It returns
        // "Room" for every type, so room titles come from here and not from a catalog database.
        final BuiltInDataManager catalog = new BuiltInDataManager(null, null, null, null, null, null) {
            @Override
            public RoomTitle getRoomTitle(int type) {
                return new RoomTitle("Room");
            }
        };
        // The manager reaches the catalog through this supplier, so every catalog lookup it makes
        // gets the instance above.
        projects.builtInDataManager = () -> catalog;
    }

    @Test
    public void listsTheUsersFoldersAndProjectsOfAFolderLatestChangedFirst() {
        final FolderManager folders = new FolderManager();
        final Folder kitchen = folder(folders, user, "kitchen", Folder.TYPE_PROJECTS);
        final Folder attic = folder(folders, user, "Attic", Folder.TYPE_PROJECTS);
        folder(folders, user, "Renders", Folder.TYPE_SNAPSHOTS);
        final Folder foreign = folder(folders, other, "Other", Folder.TYPE_PROJECTS);
        // Expected: only user 7's project folders, Attic before kitchen. The snapshots folder and
        // the other user's folder are left out.
        assertEquals(List.of(attic.getId(), kitchen.getId()), ids(folders.getFolders(user, Folder.TYPE_PROJECTS)));
        // get is scoped by user, so the other user's folder id gives null.
        assertNull(folders.get(user, foreign.getId()));

        final Project old = await(projects.create(user, false, "Old", null));
        // The local change time of 1000 ms is older than the 2000 ms server time below and older
        // than "Latest", which is created now. So "Old" is expected last.
        old.dateUpdatedLocally = new Date(1000);
        old.save();
        final Project fromServer = await(projects.create(user, false, "From server", null));
        // With no local change time, the server time of 2000 ms orders this project. That puts it
        // between "Old" at 1000 ms and "Latest" at the current time.
        fromServer.dateUpdatedLocally = null;
        fromServer.dateUpdated = new Date(2000);
        fromServer.save();
        final Project latest = await(projects.create(user, false, "Latest", null));
        final Project inFolder = await(projects.create(user, false, "In a folder", null));
        // Moving the project into kitchen takes it out of the list for folder 0 and puts it in
        // kitchen's list.
        inFolder.folderId = kitchen.getId();
        await(projects.save(user, inFolder));
        await(projects.create(other, false, "Not mine", null));
        final Project removed = await(projects.create(user, false, "Removed", null));
        // The removed project is given a uid before delete, and it must then appear in neither
        // list.
        removed.uid = "abc";
        projects.delete(removed);

        // Folder id 0 selects the projects outside any folder, latest change first. The project in
        // a folder, the other user's project and the deleted one are all absent.
        assertEquals(List.of(latest.getId(), fromServer.getId(), old.getId()), ids(await(projects.getProjects(user, 0))));
        assertEquals(List.of(inFolder.getId()), ids(await(projects.getProjects(user, kitchen.getId()))));
    }

    @Test
    public void previewIsDrawnFromTheWallsOfTheProjectsData() {
        final Project empty = await(projects.create(user, false, "Empty", null));
        // A new project has no walls, so the preview comes back through onLoadFailed with a null
        // error, which the helper turns into null.
        assertNull(preview(empty));

        final Project project = await(projects.create(user, false, "Flat", null));
        final ItemProject itemProject = await(projects.getProjectItem(project));
        final ItemFloor floor = itemProject.getFloor(0);
        // Three walls on floor 0 join (0,0), (400,0) and (0,300) into a closed triangle, held by
        // one room.
        floor.setItems(List.of(new ItemRoom("p5", new ItemWall[]{
                new ItemWall("p6", new ItemPoint("p7", 0, 0), new ItemPoint("p8", 400, 0)),
                new ItemWall("p9", new ItemPoint("p10", 400, 0), new ItemPoint("p11", 0, 300)),
                new ItemWall("p12", new ItemPoint("p13", 0, 300), new ItemPoint("p14", 0, 0))}, floor, null)));
        // The edited item tree is stored as the project's data, and the preview is drawn from that
        // stored data.
        await(projects.setProjectData(user, project, itemProject, false));

        final Bitmap bitmap = preview(project);
        // The bitmap has the requested size of 120 on both sides, even though the plan's extent is
        // 400 by 300.
        assertEquals(120, bitmap.getWidth());
        assertEquals(120, bitmap.getHeight());
    }

    private Bitmap preview(Project project) {
        // The reference holds a Bitmap, the "none" marker, or a Throwable. It stays null until a
        // callback fires.
        final AtomicReference<Object> result = new AtomicReference<>();
        projects.getProjectImageLocal(RuntimeEnvironment.getApplication(), user, project, 120, new BitmapTarget() {
            @Override
            protected void onLoadSuccess(Bitmap bitmap) {
                result.set(bitmap);
            }

            @Override
            protected void onLoadFailed(Throwable error) {
                // A null error is stored as "none" so that the loop below sees a non-null value
                // and stops. The method then returns null for it.
                result.set(error == null ? "none" : error);
            }
        });
        while (result.get() == null) {
            idle();
        }
        // A real load error fails the test, carrying that error as its cause.
        if (result.get() instanceof Throwable) {
            throw new AssertionError((Throwable) result.get());
        }
        return result.get() instanceof Bitmap ? (Bitmap) result.get() : null;
    }

    private static Folder folder(FolderManager folders, User user, String title, int type) {
        // The returned instance is the one that was saved, so getId gives the id used in the
        // assertions.
        final Folder folder = new Folder();
        folder.title = title;
        folder.type = type;
        folders.save(user, folder);
        return folder;
    }

    /**
     * Keeps the models' order, so the equality checks compare both membership and order.
     */
    private static List<Long> ids(List<? extends com.activeandroid.Model> models) {
        final List<Long> ids = new ArrayList<>();
        for (com.activeandroid.Model model : models) {
            ids.add(model.getId());
        }
        return ids;
    }

    /**
     * Subscribes, then runs the main looper until completion or an error. It returns the last
     * value emitted, or null if nothing was emitted, and rethrows an error as an AssertionError.
     */
    private static <T> T await(Observable<T> observable) {
        final AtomicReference<T> value = new AtomicReference<>();
        final AtomicReference<Throwable> error = new AtomicReference<>();
        final boolean[] done = {false};
        observable.subscribe(value::set, e -> {
            error.set(e);
            done[0] = true;
        }, () -> done[0] = true);
        while (!done[0]) {
            idle();
        }
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
        return value.get();
    }

    /**
     * Runs one pass of queued main-looper work, then sleeps 5 ms so work on other threads can post
     * back before the next pass.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
