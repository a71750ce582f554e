package com.obrera.library.activity;

import static com.obrera.library.activity.AppHost.consent;
import static com.obrera.library.activity.AppHost.content;
import static com.obrera.library.activity.AppHost.find;
import static com.obrera.library.activity.AppHost.waitForPrivacyMessage;
import static com.obrera.library.activity.AppHost.waitForProjects;
import static com.obrera.library.activity.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.badlogic.gdx.utils.BufferUtils;
import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentControllerProxy;
import com.obrera.library.activity.fragment.dialog.FolderEdit;
import com.obrera.library.activity.fragment.projects.Project2D;
import com.obrera.library.activity.helper.HelperActivityMainContent;
import com.obrera.library.activity.helper.event.content.ContentRequest;
import com.obrera.library.application.Application;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.widget.listitem.ListItemFolderView;
import com.obrera.library.widget.listitem.ListItemNewView;
import com.obrera.library.widget.listitem.ListItemProjectView;
import com.obrera.server.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start and its first screen, as the host runs them (AppHost).
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Started fresh for each test by AppHost.startServer, which also points the app's server
     * setting at it.
     */
    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        // Stopping it releases the loopback port before the next test starts its own server.
        server.stop();
    }

    /**
     * The start from Main through the preloader and the privacy consent to the projects list, where
     * a new project opens in the editor and then appears in the list; a second Main in the same
     * process goes straight to the content.
     */
    @Test
    public void startsThroughConsentToTheProjectsList() {
        final Main main = AppHost.launch();
        // Right after launch, before any consent, only the preloader is on screen.
        assertTrue(main.findViewById(R.id.preloader_main_content).isShown());

        consent(main);
        final RecyclerView list = waitForProjects(main);
        // A new app has no projects yet, so the grid holds only the new project tile.
        assertTrue(find(list, ListItemProjectView.class).isEmpty());
        // libGDX natives are loaded, and the installation is registered with the server.
        BufferUtils.disposeUnsafeByteBuffer(BufferUtils.newUnsafeByteBuffer(16));
        // The installation hash appears in the default preferences only after registration with
        // the server succeeds, so polling for it waits out that request.
        waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(main).getString("installationHash", null) != null);

        // A new project opens in the editor; back returns to the list, which shows it.
        find(list, ListItemNewView.class).get(0).performClick();
        // Checking the view as well means the editor is actually shown, not just requested.
        waitUntil(() -> ((FragmentControllerProxy) content(main)).contentInstanceOf(Project2D.class) && content(main).getView() != null);
        main.onBackPressed();
        // The grid is looked up again instead of reusing list, since going back may show a newly
        // made view.
        final RecyclerView listAfter = waitForProjects(main);
        waitUntil(() -> find(listAfter, ListItemProjectView.class).size() == 1);
        assertEquals("New project", ((TextView) find(listAfter, ListItemProjectView.class).get(0).findViewById(R.id.title)).getText().toString());

        // Consent was already given in this process, so the second Main should skip the dialog and
        // the preloader and install the content helper at once.
        final Main second = AppHost.launch();
        assertTrue(second.helper.get() instanceof HelperActivityMainContent);
        assertNull(second.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals(1, find(waitForProjects(second), ListItemProjectView.class).size());
    }

    @Test
    public void refusingConsentFinishesMain() {
        final Main main = AppHost.launch();

        // Pressing back on the privacy dialog counts as refusing consent.
        waitForPrivacyMessage(main).getDialog().onBackPressed();
        // One idle lets the refusal's handling run before the assertions read Main's state.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.isFinishing());
        assertFalse(main.helper.get() instanceof HelperActivityMainContent);
    }

    /**
     * A new folder made through the action button's menu appears in the list; opening it posts a
     * content request that shows the folder's projects, and back returns to the list before.
     */
    @Test
    public void contentRequestSwitchesTheScreenAndBackReturns() {
        final Main main = AppHost.launch();
        consent(main);
        final RecyclerView list = waitForProjects(main);

        final View button = main.findViewById(R.id.action_button);
        waitUntil(button::isShown);
        button.performClick();
        waitUntil(() -> find(main.findViewById(R.id.action_button_container), ListView.class).size() == 1);
        final ListView menu = find(main.findViewById(R.id.action_button_container), ListView.class).get(0);
        // Position 1 in the action button's menu is the entry that opens the folder dialog, as the
        // wait below expects.
        menu.performItemClick(null, 1, 1);

        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof FolderEdit);
        final android.app.Dialog dialog = ((FolderEdit) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.input_title)).setText("Kitchen");
        dialog.findViewById(R.id.button_save).performClick();
        waitUntil(() -> find(list, ListItemFolderView.class).size() == 1);

        final MenuManager menuManager = Application.get(MenuManager.class);
        // The active request is kept so that a new one can be told apart from it after the click.
        final ContentRequest top = menuManager.getActiveEvent();
        find(list, ListItemFolderView.class).get(0).performClick();
        waitUntil(() -> menuManager.getActiveEvent() != top && content(main).getView() != null);
        // The folder's request links back to the list's request through previous, and going back
        // depends on that link.
        assertSame(top.content.fragmentClass, menuManager.getActiveEvent().previous.content.fragmentClass);
        waitUntil(() -> "Kitchen".contentEquals(((Toolbar) main.findViewById(R.id.toolbar)).getTitle()));
        assertTrue(find(content(main).getView(), ListItemFolderView.class).isEmpty());

        main.onBackPressed();
        waitUntil(() -> !find(waitForProjects(main), ListItemFolderView.class).isEmpty());
        assertEquals("Projects", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        // After going back, the list's request is active again with nothing before it, so the
        // chain did not grow.
        assertNull(menuManager.getActiveEvent().previous);
    }
}
