package com.obrera.library.activity;

import static com.obrera.library.activity.AppHost.consent;
import static com.obrera.library.activity.AppHost.find;
import static com.obrera.library.activity.AppHost.waitForProjects;
import static com.obrera.library.activity.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.FolderSelection;
import com.obrera.library.activity.fragment.dialog.ProjectRename;
import com.obrera.library.activity.fragment.dialog.message.ConfirmDeleteMessage;
import com.obrera.library.application.Application;
import com.obrera.library.model.Folder;
import com.obrera.library.model.Project;
import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.widget.folderselection.FolderSelectionView;
import com.obrera.library.widget.listitem.ListItemProjectView;
import com.obrera.server.ServerStandIn;
import com.squareup.otto.Bus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

/**
 * A project's menu on the projects list: rename, duplicate, delete and move to a folder, each
 * through its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectActionsTest {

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
        server.stop();
    }

    @Test
    public void renameDuplicateDeleteAndMoveIntoANewFolder() {
        final ProjectManager projects = AccountScreensTest.manager(ProjectManager.class);
        final Bus bus = Application.get(Bus.class);
        AccountScreensTest.await(projects.create(null, false, "Plan", null));
        bus.post(new ProjectManager.ProjectChangeEvent());
        waitUntil(() -> items().size() == 1);

        menu(items().get(0), R.id.action_rename);
        final android.app.Dialog rename = dialog(ProjectRename.class);
        ((EditText) rename.findViewById(R.id.input_title)).setText("Cellar");
        rename.findViewById(R.id.button_save).performClick();
        waitUntil(() -> items().size() == 1 && "Cellar".contentEquals(((TextView) items().get(0).findViewById(R.id.title)).getText()));

        menu(items().get(0), R.id.action_duplicate);
        waitUntil(() -> items().size() == 2);

        menu(items().get(0), R.id.action_remove);
        dialog(ConfirmDeleteMessage.class).findViewById(R.id.button_save).performClick();
        waitUntil(() -> items().size() == 1);
        final List<Project> left = AccountScreensTest.await(projects.getProjects(null, 0));
        assertEquals(1, left.size());

        final Folder folder = new Folder();
        folder.type = Folder.TYPE_PROJECTS;
        folder.title = "Basement";
        AccountScreensTest.manager(FolderManager.class).save(null, folder);
        bus.post(new ProjectManager.ProjectChangeEvent());
        menu(items().get(0), R.id.action_move);
        final android.app.Dialog move = dialog(FolderSelection.class);
        waitUntil(() -> find(move.getWindow().getDecorView(), FolderSelectionView.class).size() == 1);
        find(move.getWindow().getDecorView(), FolderSelectionView.class).get(0).performClick();
        move.findViewById(R.id.button_save).performClick();
        waitUntil(() -> items().isEmpty());
        assertEquals(folder.getId().longValue(), AccountScreensTest.await(projects.get(null, left.get(0).getId())).folderId);
    }

    private List<ListItemProjectView> items() {
        final RecyclerView list = waitForProjects(main);
        return find(list, ListItemProjectView.class);
    }

    private void menu(ListItemProjectView item, int action) {
        item.findViewById(R.id.button_menu).performClick();
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action)));
    }

    private android.app.Dialog dialog(Class<? extends DialogFragment> cls) {
        waitUntil(() -> cls.isInstance(main.getSupportFragmentManager().findFragmentByTag("dialog"))
                && ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog() != null);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }
}
