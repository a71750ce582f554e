/*
 * Drives the app through Robolectric against a ServerStandIn whose state file holds generated
 * shared projects, then checks the public gallery's paging, opening a record in the pager, and
 * following a record's tag link. Each test first calls start, which resets the app's static setup
 * so the next launch runs it again, writes the server state and points ServerAddress at the
 * server. It then calls openGallery, which launches Main and opens the gallery from the menu. The
 * view helpers read the current content fragment's view, so every wait checks isContent first, and
 * the short-circuiting && keeps list and pager from running on a fragment with no view.
 */
package com.obrera.library.activity.fragment.gallery;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.ActiveAndroid;
import com.obrera.library.R;
import com.obrera.library.activity.AppHost;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.fragment.FragmentControllerProxy;
import com.obrera.library.activity.helper.HelperActivityMainStartup;
import com.obrera.library.api.ServerAddress;
import com.obrera.library.model.GalleryRecord;
import com.obrera.library.widget.GalleryRecordView;
import com.obrera.library.widget.listitem.ListItemGalleryView;
import com.obrera.server.ServerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The public gallery from the main menu: the shared projects of the server stand-in, a page at a
 * time, and one of them opened in the pager.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Set above one page of 20 so that a second load is needed: 20 records come first, and the
     * other 5 only after scrolling to the end.
     */
    private static final int SHARED = 25;

    /**
     * Gives each test its own folder for the server's state file, removed after the test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void galleryListsSharedProjectsPagesToTheNextAndOpensOne() throws Exception {
        final ServerStandIn server = start(SHARED, "");
        try {
            final Main main = openGallery(20);
            // Newest first.
            AppHost.waitUntil(() -> !AppHost.find(list(main), ListItemGalleryView.class).isEmpty());
            // Plan 25 has the largest seconds value in its generated update time, so it heads a
            // list ordered newest first.
            assertEquals("Plan 25", title(AppHost.find(list(main), ListItemGalleryView.class).get(0)));

            // A page is 20 records (after the list's spacer); the rest come when the end of the list is
            // reached.
            final RecyclerView list = list(main);
            // Scrolling to position 19 and then 10 pixels further brings the end of the list into
            // view, which starts the next page's load; the wait ends once the spacer plus all 25
            // records are in the adapter.
            list.scrollToPosition(19);
            list.scrollBy(0, 10);
            AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 1 + SHARED);

            // After the scroll, the first attached item view need not be Plan 25, so the check
            // below compares with whatever title this view shows rather than a fixed one.
            final ListItemGalleryView clicked = AppHost.find(list, ListItemGalleryView.class).get(0);
            clicked.performClick();
            // The pager's adapter fills asynchronously; waiting for a non-zero count keeps getItem
            // from running on an empty adapter.
            AppHost.waitUntil(() -> isContent(main, GalleryPager.class) && pager(main) != null && pager(main).getAdapter().getCount() > 0);
            final GalleryPagerAdapter adapter = (GalleryPagerAdapter) pager(main).getAdapter();
            final GalleryRecord opened = adapter.getItem(pager(main).getCurrentItem());
            assertEquals(title(clicked), opened.title);
        } finally {
            server.stop();
        }
    }

    /**
     * A record's tag (from the server's state) is a link to the gallery of the records with that
     * tag, which the server's feed gives.
     */
    @Test
    public void aTagOpensTheGalleryOfItsRecords() throws Exception {
        // With extra set to a tags field, start gives Plan 1 and Plan 3 tag 1 and Plan 2 tag 2.
        final ServerStandIn server = start(3, ", \"tags\": [%d]");
        try {
            final Main main = openGallery(3);
            AppHost.waitUntil(() -> AppHost.find(list(main), ListItemGalleryView.class).size() == 3);
            AppHost.find(list(main), ListItemGalleryView.class).get(0).performClick();
            // Plan 3, the one opened, is tagged 1 (Modern), as is Plan 1; Plan 2 is tagged 2.
            AppHost.waitUntil(() -> isContent(main, GalleryPager.class) && pager(main) != null && tags(main, "Modern") != null);
            final TextView tags = tags(main, "Modern");
            ((Spanned) tags.getText()).getSpans(0, tags.length(), ClickableSpan.class)[0].onClick(tags);

            // The tag's gallery must be GallerySnapshots content and must not also pass as
            // GalleryProjects, the content the tag was followed from. The expected count is the
            // spacer plus the two records tagged 1.
            AppHost.waitUntil(() -> isContent(main, GallerySnapshots.class) && !isContent(main, GalleryProjects.class)
                    && list(main) != null && list(main).getAdapter().getItemCount() == 1 + 2);
            // The adapter count can be reached before the item views are laid out, so the views
            // are awaited separately.
            AppHost.waitUntil(() -> AppHost.find(list(main), ListItemGalleryView.class).size() == 2);
            assertEquals(List.of("Plan 3", "Plan 1"), List.of(title(AppHost.find(list(main), ListItemGalleryView.class).get(0)),
                    title(AppHost.find(list(main), ListItemGalleryView.class).get(1))));
        } finally {
            server.stop();
        }
    }

    /**
     * The server stand-in with this many shared projects, Plan 1 to Plan n (the newest last), each
     * with the extra fields given (a format of its tag id: 1 for odd, 2 for even numbers), and the
     * app started to its projects list, pointed at it.
     */
    private ServerStandIn start(int shared, String extra) throws Exception {
        // Disposing ActiveAndroid, clearing the Application's static setupComplete flag and
        // clearing HelperActivityMainStartup make the next launch run the app's setup anew, so
        // state from an earlier test does not carry over.
        ActiveAndroid.dispose();
        final Field setupComplete = com.obrera.library.application.Application.class.getDeclaredField("setupComplete");
        setupComplete.setAccessible(true);
        setupComplete.setBoolean(null, false);
        HelperActivityMainStartup.clear();

        final File data = folder.newFolder("server");
        final StringBuilder projects = new StringBuilder();
        for (int i = 1; i <= shared; i++) {
            // Record i gets a hash of i zero-padded to 32 digits and an update time whose seconds
            // are i, so higher numbers are newer. The extra text is formatted first with 2 - i % 2
            // (i = 3 gives 1, i = 2 gives 2) and spliced in before the four i arguments are
            // applied.
            projects.append(i == 1 ? "" : ",").append(String.format("{\"hash\": \"%032d\", \"user\": \"1\", \"number\": %d, \"title\": \"Plan %d\", "
                    + "\"shared\": 1, \"deleted\": 0, \"views\": 0, \"cdate\": \"2026-01-01 10:00:00\", \"udate\": \"2026-01-01 10:00:%02d\"" + String.format(extra, 2 - i % 2) + "}", i, i, i, i));
        }
        // Written as state.json in the folder that the next line passes to ServerStandIn.start.
        Files.write(new File(data, "state.json").toPath(), ("{\"next\": 100, \"projects\": [" + projects + "]}").getBytes(StandardCharsets.UTF_8));
        final ServerStandIn server = ServerStandIn.start(0, data);
        // Points the app's API at this server before openGallery launches Main.
        ServerAddress.set(RuntimeEnvironment.getApplication(), server.uri());
        return server;
    }

    /**
     * Main launched to its projects list, then the gallery from the menu with this many records
     * in its first page.
     */
    private static Main openGallery(int records) {
        final Main main = AppHost.launch();
        AppHost.consent(main);
        AppHost.waitForProjects(main);
        menuItem(main, "Gallery").performClick();
        // The adapter count includes one spacer row ahead of the records, hence 1 + records.
        AppHost.waitUntil(() -> isContent(main, GalleryProjects.class) && list(main) != null && list(main).getAdapter().getItemCount() == 1 + records);
        return main;
    }

    /**
     * Checks every GalleryRecordView in the pager, not only the current page, for a tags view
     * showing exactly this text. It returns null until one does, which lets it serve as a wait
     * condition.
     */
    private static TextView tags(Main main, String text) {
        for (GalleryRecordView view : AppHost.find(pager(main), GalleryRecordView.class)) {
            if (text.contentEquals(((TextView) view.findViewById(R.id.tags)).getText())) return view.findViewById(R.id.tags);
        }
        return null;
    }

    /**
     * Finds a clickable TextView showing exactly this text anywhere in the window's view tree, and
     * throws rather than returning null so that a missing item fails at once.
     */
    private static View menuItem(Main main, String text) {
        for (TextView view : all(main.getWindow().getDecorView(), TextView.class)) {
            if (text.contentEquals(view.getText()) && view.hasOnClickListeners()) return view;
        }
        throw new AssertionError("no menu item " + text);
    }

    /**
     * Collects matches depth-first in pre-order, including the root view itself when it matches; a
     * view that is not a ViewGroup ends the recursion.
     */
    private static <T extends View> java.util.List<T> all(View view, Class<T> cls) {
        final java.util.List<T> result = new java.util.ArrayList<>();
        if (cls.isInstance(view)) result.add(cls.cast(view));
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                result.addAll(all(((android.view.ViewGroup) view).getChildAt(i), cls));
            }
        }
        return result;
    }

    /**
     * True only when the content fragment is a FragmentControllerProxy wrapping a cls controller
     * and its view exists; list and pager dereference that view, so callers check this first.
     */
    private static boolean isContent(Main main, Class<? extends FragmentController> cls) {
        final Fragment content = AppHost.content(main);
        return content instanceof FragmentControllerProxy && ((FragmentControllerProxy) content).contentInstanceOf(cls) && content.getView() != null;
    }

    /**
     * Gives null, rather than throwing, when the current content's view has no view with this id,
     * so waits can poll it.
     */
    private static RecyclerView list(Main main) {
        return AppHost.content(main).getView().findViewById(R.id.list);
    }

    private static ViewPager pager(Main main) {
        return AppHost.content(main).getView().findViewById(R.id.pager);
    }

    private static String title(ListItemGalleryView view) {
        return ((TextView) view.findViewById(R.id.title)).getText().toString();
    }
}
