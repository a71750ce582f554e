/*
 * Tests that drive the projects list of a launched Main through each row's popup menu and the
 * dialog it opens, then check the result both on the list and in ProjectManager or FolderManager.
 * Before each test, setUp starts the server, launches Main, gives consent and waits for the
 * projects list; tearDown stops the server. The helpers build on each other: items() reads the
 * project rows again on every call, menu() fires one entry of a row's popup, and dialog() waits
 * for the fragment tagged "dialog" to have its Dialog. rename(), moveIntoTheFolder() and open()
 * act on the first project row, so a test must have that row in place before calling them.
 */
package com.obrera.library.activity;

import static com.obrera.library.activity.AppHost.consent;
import static com.obrera.library.activity.AppHost.find;
import static com.obrera.library.activity.AppHost.waitForProjects;
import static com.obrera.library.activity.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.FolderSelection;
import com.obrera.library.activity.fragment.dialog.ProjectRename;
import com.obrera.library.activity.fragment.dialog.message.ConfirmDeleteMessage;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.synchronization.Synchronization;
import com.obrera.library.application.Application;
import com.obrera.library.model.Folder;
import com.obrera.library.model.Project;
import com.obrera.library.model.User;
import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.widget.editor.editor2d.Editor2D;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.helper.HelperProjectPersistence;
import com.obrera.library.widget.folderselection.FolderSelectionView;
import com.obrera.library.widget.listitem.ListItemFolderView;
import com.obrera.library.widget.listitem.ListItemMainView;
import com.obrera.library.widget.listitem.ListItemProjectView;
import com.obrera.server.ServerStandIn;
import com.squareup.otto.Bus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.List;

/**
 * A project's menu on the projects list: rename, duplicate, delete and move to a folder, each
 * through its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectActionsTest {

    /**
     * Kept so tearDown can stop the server this test started.
     */
    private ServerStandIn server;
    private Main main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        main = AppHost.launch();
        consent(main);
        waitForProjects(main);
    }

    @After
    public void tearDown() {
        // As an @After method this runs even when the test fails, so the next test's setUp never
        // finds this server still running.
        server.stop();
    }

    @Test
    public void renameDuplicateDeleteAndMoveIntoANewFolder() {
        final ProjectManager projects = AccountScreensTest.manager(ProjectManager.class);
        final Bus bus = Application.get(Bus.class);
        AccountScreensTest.await(projects.create(null, false, "Plan", null));
        // The project was created outside the UI, so the change event is posted for the list to
        // pick it up; the wait below then sees one row.
        bus.post(new ProjectManager.ProjectChangeEvent());
        waitUntil(() -> items().size() == 1);

        rename("Cellar");

        // Duplicating the one row takes the list from one to two rows.
        menu(items().get(0), R.id.action_duplicate);
        waitUntil(() -> items().size() == 2);

        // Removal needs the confirmation below; until save is clicked, both rows stay.
        menu(items().get(0), R.id.action_remove);
        dialog(ConfirmDeleteMessage.class).findViewById(R.id.button_save).performClick();
        waitUntil(() -> items().size() == 1);
        // Reading the stored projects shows that the delete reached ProjectManager and not just
        // the list.
        final List<Project> left = AccountScreensTest.await(projects.getProjects(null, 0));
        assertEquals(1, left.size());

        // This folder is the only one, which moveIntoTheFolder() needs because it expects exactly
        // one entry in the selection dialog.
        final Folder folder = folder("Basement");
        moveIntoTheFolder();
        // The surviving project's stored folderId must equal the id the folder got when it was
        // saved.
        assertEquals(folder.getId().longValue(), AccountScreensTest.await(projects.get(null, left.get(0).getId())).folderId);
    }

    /**
     * A project renamed and moved into a folder on the list after it was open keeps both when it
     * is opened again (from the folder) and left; back from the folder then goes up to the root
     * list, and the drawer's screens take their entry's text as title.
     */
    @Test
    public void aRenameAndAMoveOnTheListReachTheEditorAndBackGoesUpFromTheFolder() {
        HelperProjectPersistence.clear();
        final ProjectManager projects = AccountScreensTest.manager(ProjectManager.class);
        // Kept so the stored record can be read back by id at the end.
        final Project project = AccountScreensTest.await(projects.create(null, false, "Plan", null));
        // folder() posts the change event, which also brings the project created above onto the
        // list.
        final Folder folder = folder("Basement");
        waitUntil(() -> items().size() == 1);
        // Opening before any change shows that the editor loaded the original title.
        assertEquals("Plan", open(items().get(0)).getProject().title);
        // Leaving the editor returns to the list, where the single row must reappear before the
        // menu is used.
        main.onBackPressed();
        waitUntil(() -> items().size() == 1);

        // Both changes are made on the list while the editor is closed, so the editor must read
        // them when the project is reopened.
        rename("Cellar");
        moveIntoTheFolder();

        // Opening the folder row shows the folder's content: the moved project and no folder rows.
        find(waitForProjects(main), ListItemFolderView.class).get(0).performClick();
        waitUntil(() -> items().size() == 1 && find(waitForProjects(main), ListItemFolderView.class).isEmpty());
        final HelperEditor editor = open(items().get(0));
        assertEquals("Cellar", editor.getProject().title);
        assertEquals(folder.getId().longValue(), editor.getProject().folderId);
        // The toolbar title follows the open project's new title.
        assertEquals("Cellar", title());

        // The first back leaves the editor for the folder's list; the second goes up to the root
        // list, where the folder row shows again.
        main.onBackPressed();
        waitUntil(() -> items().size() == 1 && find(waitForProjects(main), ListItemFolderView.class).isEmpty());
        main.onBackPressed();
        waitUntil(() -> find(waitForProjects(main), ListItemFolderView.class).size() == 1);
        // Back inside a folder must not close the activity.
        assertFalse(main.isFinishing());
        final Project stored = AccountScreensTest.await(projects.get(null, project.getId()));
        assertEquals("Cellar", stored.title);
        assertEquals(folder.getId().longValue(), stored.folderId);

        // Each drawer entry is clicked by its text, and the wait checks that the toolbar title
        // becomes that same text.
        for (String entry : new String[]{"Snapshots", "Settings"}) {
            AccountScreensTest.text(main.findViewById(R.id.menu_container), entry).performClick();
            waitUntil(() -> entry.equals(title()));
        }
    }

    /**
     * A folder removed from its menu, once confirmed, gives its projects back to the root list.
     */
    @Test
    public void aRemovedFolderGivesItsProjectsBackToTheRootList() {
        final Folder folder = folder("Attic");
        // The project is saved with the folder's id, so it starts inside the folder: the root list
        // shows no project rows and one folder row.
        final Project project = new Project();
        project.title = "Loft";
        project.folderId = folder.getId();
        AccountScreensTest.manager(ProjectManager.class).save(null, project);
        Application.get(Bus.class).post(new ProjectManager.ProjectChangeEvent());
        waitUntil(() -> items().isEmpty() && find(waitForProjects(main), ListItemFolderView.class).size() == 1);

        // menu() takes a ListItemMainView, so the folder row's popup is driven the same way as a
        // project row's.
        menu(find(waitForProjects(main), ListItemFolderView.class).get(0), R.id.action_remove);
        dialog(ConfirmDeleteMessage.class).findViewById(R.id.button_save).performClick();
        waitUntil(() -> items().size() == 1 && find(waitForProjects(main), ListItemFolderView.class).isEmpty());
        // After the confirm, the folder is gone from FolderManager while its project is back on
        // the root list.
        assertNull(AccountScreensTest.manager(FolderManager.class).get(null, folder.getId()));
    }

    /**
     * A project synchronised while it is open keeps its server uid when the editor saves it on
     * leaving (and synchronises), so it stays one project on the device and on the server.
     */
    @Test
    public void aProjectSynchronisedWhileOpenStaysOneProject() throws Exception {
        final UserManager users = AccountScreensTest.manager(UserManager.class);
        final User user = AccountScreensTest.await(users.signUp("eve@example.org", "pw"));
        // A preference keyed by the user's id is the sign that synchronisation after sign-up has
        // run at least once.
        waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(main).contains("synchronization_date_" + user.id));
        final ProjectManager projects = AccountScreensTest.manager(ProjectManager.class);
        AccountScreensTest.await(projects.create(user, false, "Plan", null));
        Application.get(Bus.class).post(new ProjectManager.ProjectChangeEvent());
        waitUntil(() -> items().size() == 1);
        // A null uid means the project was not yet on the server when the editor opened it.
        assertNull(open(items().get(0)).getProject().uid);

        // The synchronisation object is a private field of UserManager, read through reflection to
        // run a synchronisation now, while the editor is still open.
        final Field field = UserManager.class.getDeclaredField("synchronization");
        field.setAccessible(true);
        ((Synchronization) field.get(users)).synchronize();
        // Waits for the stored copy to get its server uid, which the editor's own copy did not
        // have when it was loaded.
        waitUntil(() -> AccountScreensTest.await(projects.getProjects(user, 0)).get(0).uid != null);
        // Leaving the editor saves the project; the wait ends once the stored project is no longer
        // marked modifiedLocally, that is, once that save has been synchronised.
        main.onBackPressed();
        waitUntil(() -> items().size() == 1 && !AccountScreensTest.await(projects.getProjects(user, 0)).get(0).modifiedLocally);
        // One project on the device and one in the projects array read through ObreRa means the
        // editor's save did not create a second copy.
        assertEquals(1, AccountScreensTest.await(projects.getProjects(user, 0)).size());
        assertEquals(1, Application.get(ObreRa.class).remoteToLocal("").object.getJSONArray("projects").length());
    }

    /**
     * The only project on the list renamed through its menu.
     */
    private void rename(String title) {
        // Works on the first row and then waits for exactly one row, so it expects a single
        // project on the list.
        menu(items().get(0), R.id.action_rename);
        final android.app.Dialog rename = dialog(ProjectRename.class);
        ((EditText) rename.findViewById(R.id.input_title)).setText(title);
        rename.findViewById(R.id.button_save).performClick();
        // contentEquals compares the row's CharSequence text without turning it into a String.
        waitUntil(() -> items().size() == 1 && title.contentEquals(((TextView) items().get(0).findViewById(R.id.title)).getText()));
    }

    /**
     * The first project on the list moved through its menu into the only folder.
     */
    private void moveIntoTheFolder() {
        menu(items().get(0), R.id.action_move);
        final android.app.Dialog move = dialog(FolderSelection.class);
        // The folder entries load after the dialog shows, so the wait for exactly one entry comes
        // before it is clicked.
        waitUntil(() -> find(move.getWindow().getDecorView(), FolderSelectionView.class).size() == 1);
        find(move.getWindow().getDecorView(), FolderSelectionView.class).get(0).performClick();
        move.findViewById(R.id.button_save).performClick();
        // An empty list means the project left the list shown, which holds when the caller is on
        // the root list with one project.
        waitUntil(() -> items().isEmpty());
    }

    /**
     * Saves a projects folder with no user and posts a change event so the list shows it; callers
     * read getId() from the returned object after the save.
     */
    private Folder folder(String title) {
        final Folder folder = new Folder();
        folder.type = Folder.TYPE_PROJECTS;
        folder.title = title;
        AccountScreensTest.manager(FolderManager.class).save(null, folder);
        Application.get(Bus.class).post(new ProjectManager.ProjectChangeEvent());
        return folder;
    }

    /**
     * The editor a click on the project opens, once it has loaded the project.
     */
    private HelperEditor open(ListItemProjectView item) {
        item.performClick();
        // Waits for exactly one Editor2D under the content view whose scene already holds the
        // project, so the result is read only after loading.
        waitUntil(() -> find(main.findViewById(R.id.content), Editor2D.class).size() == 1
                && find(main.findViewById(R.id.content), Editor2D.class).get(0).getScene().getItemProject() != null);
        // The HelperEditor is the Editor2D's "helper" field, read through reflection.
        return (HelperEditor) com.obrera.library.services.ReflectionSupport.INSTANCE.getFieldValue(
                find(main.findViewById(R.id.content), Editor2D.class).get(0), Editor2D.class, "helper");
    }

    private String title() {
        // String.valueOf keeps a null toolbar title from throwing: it returns the text "null",
        // which matches no expected title.
        return String.valueOf(((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
    }

    private List<ListItemProjectView> items() {
        // The list is looked up on every call, so rows are found again after a reload or a move to
        // another screen.
        final RecyclerView list = waitForProjects(main);
        return find(list, ListItemProjectView.class);
    }

    private void menu(ListItemMainView<?> item, int action) {
        // Clicking the row's menu button makes a PopupMenu, and Robolectric's ShadowPopupMenu
        // hands back the latest one.
        item.findViewById(R.id.button_menu).performClick();
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the item for the given id; assertTrue
        // requires the listener to report that item as handled.
        assertTrue(shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action)));
    }

    private android.app.Dialog dialog(Class<? extends DialogFragment> cls) {
        // Waits until the fragment tagged "dialog" is of the wanted class and has made its Dialog,
        // so findViewById on the result finds the dialog's views.
        waitUntil(() -> cls.isInstance(main.getSupportFragmentManager().findFragmentByTag("dialog"))
                && ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog() != null);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }
}
