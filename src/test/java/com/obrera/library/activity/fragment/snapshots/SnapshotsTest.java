/*
 * Drives the snapshot screens through EditorScreen under Robolectric: the 2D editor's snapshot
 * action, the setup screen, the snapshots list, the pager, folders and deletion. With no user
 * signed in, the draft renders on the device and is stored as a SnapshotLocal with an image file.
 * With a signed-in user, a Snapshot record arrives from the server and no SnapshotLocal is made. A
 * third test reads the scene file written for the device render. The helpers find the content
 * fragment, the dialog tagged dialog, menu items and popup actions, and the waits poll them until
 * the screens catch up.
 */
package com.obrera.library.activity.fragment.snapshots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.fragment.FragmentControllerProxy;
import com.obrera.library.activity.fragment.dialog.FolderSelection;
import com.obrera.library.activity.fragment.dialog.message.ConfirmDeleteMessage;
import com.obrera.library.activity.fragment.dialog.message.PurchaseRequiredMessage;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.model.Folder;
import com.obrera.library.model.Snapshot;
import com.obrera.library.model.SnapshotLocal;
import com.obrera.library.activity.fragment.dialog.message.SnapshotSetupComplete;
import com.obrera.library.application.Application;
import com.obrera.library.model.Project;
import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.widget.editor.EditorScreen;
import com.obrera.library.widget.editor.ShadowCanvasTextOnPath;
import com.obrera.library.widget.editor.ShadowTextureViewCanvas;
import com.obrera.library.widget.PreviewImageView;
import com.obrera.library.widget.listitem.ListItemFolderView;
import com.obrera.library.widget.listitem.ListItemSnapshotView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A snapshot set up from the 2D editor and rendered on the device (the renderer's stand-in), then
 * found in the snapshots, moved to a folder and deleted, through the screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTextureViewCanvas.class, ShadowCanvasTextOnPath.class})
public class SnapshotsTest {

    @Test
    public void snapshotFromTheEditorIsRenderedListedMovedAndDeleted() throws Exception {
        try (EditorScreen screen = EditorScreen.start().createProject()) {
            screen.clickMenu(R.id.action_snapshot);
            waitForContent(screen, SnapshotSetup.class);

            // HD needs paid snapshots, which nobody here has.
            screen.main.findViewById(R.id.button_hd).performClick();
            // dialog returns null until a dialog is showing, so this wait also makes the getDialog
            // call on the next line non-null.
            screen.waitUntil(() -> dialog(screen) instanceof PurchaseRequiredMessage);
            dialog(screen).getDialog().findViewById(R.id.button_cancel).performClick();
            // Lets the dismissal settle before checking that cancelling stored nothing.
            screen.idle(300);
            assertTrue(new Select().from(SnapshotLocal.class).execute().isEmpty());

            // A draft renders on the device (no one is signed in), then the snapshots open.
            screen.main.findViewById(R.id.button_draft).performClick();
            waitForContent(screen, SnapshotList.class);
            screen.waitUntil(() -> screen.find(ListItemSnapshotView.class).size() == 1);
            // executeSingle fits because exactly one snapshot is expected; a finished status, the
            // draft flag and a non-empty file at its path show that the device render completed.
            final SnapshotLocal snapshot = new Select().from(SnapshotLocal.class).executeSingle();
            assertEquals(Snapshot.STATUS_FINISHED, snapshot.status);
            assertTrue(snapshot.draft);
            assertTrue(new File(snapshot.path).length() > 0);
            screen.find(ListItemSnapshotView.class).get(0).performClick();
            waitForContent(screen, SnapshotPager.class);
            screen.waitUntil(() -> screen.find(PreviewImageView.class).size() == 1);

            // Into a folder, chosen in the folder dialog.
            final Folder folder = new Folder();
            folder.title = "Kitchen";
            folder.type = Folder.TYPE_SNAPSHOTS;
            new FolderManager().save(null, folder);
            // Reopening the snapshots from the menu lists the new folder next to the snapshot at
            // the root.
            menuItem(screen, "Snapshots").performClick();
            screen.waitUntil(() -> screen.find(ListItemFolderView.class).size() == 1 && screen.find(ListItemSnapshotView.class).size() == 1);
            // Opens the snapshot's popup and picks move, which leads to the FolderSelection dialog
            // awaited next.
            menu(screen, screen.find(ListItemSnapshotView.class).get(0), R.id.action_move);
            screen.waitUntil(() -> dialog(screen) instanceof FolderSelection);
            final ListView folders = dialog(screen).getDialog().findViewById(R.id.list);
            // Clicks the row at adapter position 1; the folderId assertion below shows that this
            // row selects the Kitchen folder.
            folders.getAdapter().getView(1, null, folders).performClick();
            dialog(screen).getDialog().findViewById(R.id.button_save).performClick();
            screen.idle(300);
            // The cast makes both sides long values, so assertEquals compares numbers rather than
            // boxed objects.
            assertEquals((long) folder.getId(), ((SnapshotLocal) new Select().from(SnapshotLocal.class).executeSingle()).folderId);

            // Requesting SnapshotList with null shows the root again, which now holds the folder
            // but not the moved snapshot; opening the folder then shows only the snapshot.
            new ContentRequestBuilder(SnapshotList.class, null).request();
            screen.waitUntil(() -> screen.find(ListItemFolderView.class).size() == 1 && screen.find(ListItemSnapshotView.class).isEmpty());
            screen.find(ListItemFolderView.class).get(0).performClick();
            screen.waitUntil(() -> screen.find(ListItemSnapshotView.class).size() == 1 && screen.find(ListItemFolderView.class).isEmpty());

            // Deleted once confirmed: the record and its image go.
            menu(screen, screen.find(ListItemSnapshotView.class).get(0), R.id.action_remove);
            screen.waitUntil(() -> dialog(screen) instanceof ConfirmDeleteMessage);
            dialog(screen).getDialog().findViewById(R.id.button_save).performClick();
            screen.waitUntil(() -> screen.find(ListItemSnapshotView.class).isEmpty());
            assertTrue(new Select().from(SnapshotLocal.class).execute().isEmpty());
            assertFalse(new File(snapshot.path).exists());
        }
    }

    /**
     * A signed-in user's draft renders on the server (the stand-in's /renders); the snapshot comes
     * with the synchronization and is listed once the confirmation opens the snapshots.
     */
    @Test
    public void signedInUsersSnapshotRendersOnTheServer() throws Exception {
        try (EditorScreen screen = EditorScreen.start()) {
            final UserManager users = Application.get(SnapshotSetup.class).userManager;
            // Sign-up is subscribed with empty handlers, so the wait for getLoggedIn on the next
            // line is what makes sure the user exists.
            users.signUp("ann@example.com", "secret").subscribe(user -> { }, error -> { });
            screen.waitUntil(() -> users.getLoggedIn() != null);
            screen.createProject();
            // Waiting for a project with a uid lets the later check compare the snapshot's
            // projectUid with it.
            screen.waitUntil(() -> !new Select().from(Project.class).where("uid IS NOT NULL").execute().isEmpty());

            screen.clickMenu(R.id.action_snapshot);
            waitForContent(screen, SnapshotSetup.class);
            screen.main.findViewById(R.id.button_draft).performClick();
            // When a user is signed in, the draft button leads to the SnapshotSetupComplete dialog
            // instead of straight to the list; its save button opens the snapshots.
            screen.waitUntil(() -> dialog(screen) instanceof SnapshotSetupComplete);
            dialog(screen).getDialog().findViewById(R.id.button_save).performClick();

            waitForContent(screen, SnapshotList.class);
            screen.waitUntil(() -> screen.find(ListItemSnapshotView.class).size() == 1);
            final Snapshot snapshot = new Select().from(Snapshot.class).executeSingle();
            assertEquals(Snapshot.STATUS_FINISHED, snapshot.status);
            assertTrue(snapshot.draft);
            assertEquals(((Project) new Select().from(Project.class).executeSingle()).uid, snapshot.projectUid);
            // With no SnapshotLocal stored, the listed item can only be the synchronized Snapshot.
            assertTrue(new Select().from(SnapshotLocal.class).execute().isEmpty());
        }
    }

    /**
     * The scene a draft renders on the device holds the plan's coffee table, its model from the
     * built-in data, and the image its material info names for the table's wood.
     */
    @Test
    public void theDeviceRenderHoldsTheCatalogModelAndTheImageOfItsMaterialInfo() throws Exception {
        try (EditorScreen screen = EditorScreen.start().createProject()) {
            screen.openCatalog();
            screen.clickCatalogItem("Furniture", null, "Coffee table");
            screen.back();
            // The table's uid names its shader in the scene: __ns__, then the uid, then _0.
            final String table = screen.items().get(0).getUid();
            screen.clickMenu(R.id.action_snapshot);
            waitForContent(screen, SnapshotSetup.class);
            screen.main.findViewById(R.id.button_draft).performClick();
            waitForContent(screen, SnapshotList.class);

            // The device render writes its scene to render/scene.xml in the cache directory;
            // parsing it shows what the render was given.
            final Element scene = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(screen.main.getCacheDir(), "render/scene.xml")).getDocumentElement();
            // The table's box: 12 triangles, in a file of its own, with the shader of its top.
            final Element include = (Element) scene.getElementsByTagName("include").item(0);
            // The include's parent element carries the shader used for the included mesh file.
            final String shader = ((Element) include.getParentNode()).getAttribute("shader");
            assertEquals("__ns__" + table + "_0", shader);
            final Element mesh = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(include.getAttribute("src"))).getElementsByTagName("mesh").item(0);
            // Splitting the nverts attribute on spaces counts its entries; 12 matches the box's 12
            // triangles.
            assertEquals(12, mesh.getAttribute("nverts").trim().split(" ").length);
            final NodeList shaders = scene.getElementsByTagName("shader");
            // Scans the scene's shaders for the one named by the include; the return ends the
            // test, and leaving the loop without a match fails it.
            for (int i = 0; i < shaders.getLength(); i++) {
                if (!shader.equals(((Element) shaders.item(i)).getAttribute("name"))) continue;
                final Element texture = (Element) ((Element) shaders.item(i)).getElementsByTagName("image_texture").item(0);
                // Only the end of the path is checked, so the assertion does not depend on where
                // the app's data directory is.
                assertTrue(texture.getAttribute("filename").endsWith("/data/materials/wood_1/wood_1.webp"));
                return;
            }
            throw new AssertionError("no shader " + shader);
        }
    }

    // Finds a clickable TextView showing exactly this text anywhere in the window's view tree, and
    // fails at once when there is none.
    private static View menuItem(EditorScreen screen, String text) {
        for (TextView view : all(screen.main.getWindow().getDecorView(), TextView.class)) {
            if (text.contentEquals(view.getText()) && view.hasOnClickListeners()) return view;
        }
        throw new AssertionError("no menu item " + text);
    }

    // Collects matches depth-first in pre-order, including the root view when it matches.
    private static <T extends View> List<T> all(View view, Class<T> cls) {
        final List<T> result = new ArrayList<>();
        if (cls.isInstance(view)) result.add(cls.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) result.addAll(all(((ViewGroup) view).getChildAt(i), cls));
        }
        return result;
    }

    // Waits until the fragment in R.id.content is a FragmentControllerProxy wrapping a cls
    // controller and has its view, so findViewById calls made after it search the new screen.
    private static void waitForContent(EditorScreen screen, Class<? extends FragmentController> cls) {
        screen.waitUntil(() -> {
            final Fragment content = screen.main.getSupportFragmentManager().findFragmentById(R.id.content);
            return content instanceof FragmentControllerProxy && ((FragmentControllerProxy) content).contentInstanceOf(cls) && content.getView() != null;
        });
    }

    // Returns the fragment tagged dialog only while its Dialog exists, and null otherwise, so an
    // instanceof check on the result waits for a dialog that is showing.
    private static DialogFragment dialog(EditorScreen screen) {
        final Fragment fragment = screen.main.getSupportFragmentManager().findFragmentByTag("dialog");
        return fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null ? (DialogFragment) fragment : null;
    }

    // Opens the item's popup with its menu button, then calls the latest PopupMenu's click
    // listener directly with the menu item of this id; idle(300) lets the action run before the
    // caller checks its result.
    private static void menu(EditorScreen screen, View item, int action) {
        item.findViewById(R.id.button_menu).performClick();
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
        screen.idle(300);
    }
}
