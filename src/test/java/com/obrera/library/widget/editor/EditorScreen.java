package com.obrera.library.widget.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.badlogic.gdx.math.Vector3;
import com.obrera.library.R;
import com.obrera.library.activity.AppHost;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.fragment.dialog.message.PrivacyMessage;
import com.obrera.library.activity.helper.HelperActivityMainStartup;
import com.obrera.library.api.ServerAddress;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.services.ReflectionSupport;
import com.obrera.library.services.backgroundexecutor.BackgroundExecutorService;
import com.obrera.library.widget.editor.catalog.CatalogItemView;
import com.obrera.library.widget.editor.catalog.CatalogView;
import com.obrera.library.widget.editor.editor2d.Editor2D;
import com.obrera.library.widget.editor.editor2d.drawable.gizmo.DrawableUIGizmo;
import com.obrera.library.widget.editor.editor2d.painter.Data;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.helper.HelperProjectPersistence;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;
import com.obrera.library.widget.listitem.ListItemNewView;
import com.obrera.library.widget.listitem.ListItemProjectView;
import com.obrera.server.ServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The app started from Main up to its projects list, and the 2D editor it opens; a test's way to
 * touch, tap and read what the editor draws. Tests using it run with the shadows in SHADOWS.
 */
public final class EditorScreen implements AutoCloseable {

    /**
     * List these in the test's Robolectric config; the editor's painter gets no canvas and no
     * usable clip without them.
     */
    public static final Class<?>[] SHADOWS = {ShadowTextureViewCanvas.class, ShadowCanvasTextOnPath.class};

    public final Main main;
    private final ActivityController<Main> controller;
    private final ServerStandIn server;
    public Editor2D editor = null;
    public HelperEditor helper = null;

    private EditorScreen(ActivityController<Main> controller, ServerStandIn server) {
        this.controller = controller;
        this.main = controller.get();
        this.server = server;
    }

    /**
     * A fresh process (no setup, database or open project left from another test) started through
     * the privacy consent to the projects list.
     */
    public static EditorScreen start() throws Exception {
        // Static state lives on between tests in one JVM. These calls reset it so each test starts
        // without setup, database or open project.
        AppHost.newProcess();
        HelperActivityMainStartup.clear();
        HelperProjectPersistence.clear();
        // The editors' view options (the 3D mode, the joystick) are shared in a static field too.
        ReflectionSupport.INSTANCE.setFieldValue(null, HelperEditor.class, "viewOptionsShared", new ViewOptions.Builder().build());

        // The image loader's service runs in its own process; here its binder is handed over
        // directly.
        final Application application = RuntimeEnvironment.getApplication();
        // The registration is keyed by this intent's component, so the loader's bind for that
        // service gets the binder below.
        final Intent intent = new Intent(application, BackgroundExecutorService.class);
        // The service is created once here. Its onBind result is what every bind for this intent
        // receives.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.buildService(BackgroundExecutorService.class, intent).create().get().onBind(intent));

        // A free port and no state folder.
        final ServerStandIn server = ServerStandIn.start(0, null);
        ServerAddress.set(application, server.uri());
        final EditorScreen screen = new EditorScreen(Robolectric.buildActivity(Main.class).setup(), server);
        final Main main = screen.main;
        // On a fresh start the privacy consent is shown under the tag "dialog". Cancel is clicked,
        // and the list is then waited for.
        screen.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PrivacyMessage);
        ((PrivacyMessage) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.button_cancel).performClick();
        // The new-project tile marks the projects list as shown.
        screen.waitUntil(() -> !screen.find(ListItemNewView.class).isEmpty());
        return screen;
    }

    /**
     * A new project from the tile in the projects list, which opens it in the editor.
     */
    public EditorScreen createProject() {
        find(ListItemNewView.class).get(0).performClick();
        return waitForEditor();
    }

    public EditorScreen openProject(int position) {
        // The position is 0-based, so the list must hold at least position + 1 rows.
        waitUntil(() -> find(ListItemProjectView.class).size() > position);
        find(ListItemProjectView.class).get(position).performClick();
        return waitForEditor();
    }

    /**
     * Back, which in the editor first closes an open popup.
     */
    public void back() {
        main.onBackPressed();
        // Runs the main looper long enough for the fragment change or popup close to take effect.
        idle(200);
    }

    /**
     * Back until the projects list shows again (the first back may only close a popup).
     */
    public void backToProjects() {
        // Cleared so close() does not try to stop the painter of an editor that is gone.
        editor = null;
        helper = null;
        // Each back closes at most one popup or the editor, so this repeats until the list shows.
        while (find(ListItemNewView.class).isEmpty()) {
            main.onBackPressed();
            idle(200);
        }
    }

    /**
     * Waits for the project to load; the editor's surface is then given a size, so its painter
     * starts and draws.
     */
    private EditorScreen waitForEditor() {
        // Ready only when exactly one visible editor has its project loaded and the catalog button
        // is shown.
        waitUntil(() -> find(Editor2D.class).size() == 1 && find(Editor2D.class).get(0).getScene().getItemProject() != null
                && main.findViewById(R.id.button_catalog).isShown());
        editor = find(Editor2D.class).get(0);
        helper = (HelperEditor) ReflectionSupport.INSTANCE.getFieldValue(editor, Editor2D.class, "helper");
        // Under Robolectric no surface ever becomes available. Calling this with the view's
        // laid-out size starts the painter.
        editor.onSurfaceTextureAvailable(new SurfaceTexture(0), editor.getWidth(), editor.getHeight());
        // The first posted canvas shows the painter is running.
        waitUntil(() -> ShadowTextureViewCanvas.posted != null);
        // The painter then moves the view to the project's default position: what is placed in
        // the middle of the view before that lands elsewhere.
        final PointF position = helper.getDefaultPosition();
        // The view's middle must be within 5 plan units of the default position on both axes.
        waitUntil(() -> {
            final PointF middle = editor.project(new PointF(editor.getWidth() / 2f, editor.getHeight() / 2f));
            return Math.abs(middle.x - position.x) < 5 && Math.abs(middle.y - position.y) < 5;
        });
        return this;
    }

    //region Catalog

    public CatalogView openCatalog() {
        main.findViewById(R.id.button_catalog).performClick();
        waitUntil(() -> find(CatalogView.class).size() == 1);
        return find(CatalogView.class).get(0);
    }

    /**
     * Clicks a catalog item in the open catalog: in the tab of its root category, inside the
     * subcategory when one is given.
     */
    public void clickCatalogItem(String tab, String subcategory, String title) {
        final ViewPager pager = find(ViewPager.class).get(0);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Matched by title; if no tab matches, the current page stays. If several match, the
            // last one wins.
            if (tab.contentEquals(pager.getAdapter().getPageTitle(i))) pager.setCurrentItem(i, false);
        }
        if (subcategory != null) {
            waitUntil(() -> findText(pager, subcategory) != null);
            findText(pager, subcategory).performClick();
        }
        waitUntil(() -> catalogItem(title) != null);
        catalogItem(title).performClick();
        // Time for the click to place or open what the item stands for.
        idle(300);
    }

    public CatalogItemView catalogItem(String title) {
        for (CatalogItemView view : find(CatalogItemView.class)) {
            for (TextView text : find(view, TextView.class)) {
                if (title.contentEquals(text.getText())) return view;
            }
        }
        return null;
    }

    //endregion

    //region Touch

    /**
     * The point of the editor view showing a point of the plan.
     */
    public PointF onView(float x, float y) {
        // unproject maps plan to view, and project maps view to plan; the plan point is taken at z
        // = 0.
        return editor.unproject(new Vector3(x, y, 0));
    }

    public PointF onView(Item item) {
        final ItemLayout layout = item.getLayout(new ItemLayout());
        return onView(layout.getPositionX(), layout.getPositionY());
    }

    /**
     * A tap, or a drag through the given points of the view with pauses between them, as a finger
     * does (a drag on an item counts only from a quarter of a second on).
     */
    public void touch(PointF... points) {
        // Every event carries the same down time, so they form one gesture.
        final long down = SystemClock.uptimeMillis();
        editor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, points[0].x, points[0].y, 0));
        idle(50);
        for (int i = 1; i < points.length; i++) {
            // The 300 ms before each move puts the drag past the quarter second an item needs.
            idle(300);
            editor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, points[i].x, points[i].y, 0));
            idle(50);
        }
        final PointF last = points[points.length - 1];
        editor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, last.x, last.y, 0));
        // Time for handlers posted by the gesture to run.
        idle(500);
    }

    /**
     * The middle of a handle of the selection box (DrawableUIGizmo's parts: 10 rotates, 20 and 21
     * resize along x, 30 and 31 along y), on the view.
     */
    public PointF onView(DrawableUIGizmo gizmo, int part) {
        final RectF bounds = gizmo.getBounds(new RectF());
        // Starts inverted, so left <= right after the loop only if at least one sample hit the
        // part.
        final RectF found = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        // 200 steps on each axis, so about 201 by 201 samples. A handle narrower than 1/200 of the
        // box may be missed.
        for (float x = bounds.left; x <= bounds.right; x += bounds.width() / 200) {
            for (float y = bounds.top; y <= bounds.bottom; y += bounds.height() / 200) {
                // A null means no part; the null check comes first so the comparison does not
                // unbox null.
                final Integer hit = gizmo.pointOnPart(new PointF(x, y));
                if (hit != null && hit == part) found.union(x, y);
            }
        }
        assertTrue("no handle " + part, found.left <= found.right);
        return onView(found.centerX(), found.centerY());
    }

    public DrawableUIGizmo gizmo() {
        // The cast assumes the selection box is the second UI drawable of the scene.
        return (DrawableUIGizmo) editor.getScene().getDrawablesUI()[1];
    }

    public List<Item> items() {
        // Only the children of the active floor.
        return Arrays.asList(editor.getScene().getItemProject().getActiveFloor().getChildren());
    }

    //endregion

    //region What is drawn

    /**
     * Waits for the editor to have taken in the last change (its scene is collected again in the
     * background), then for the painter to draw the whole plan anew, and returns that frame (the
     * painter also posts frames that only shift the last one).
     */
    public ShadowCanvasTextOnPath nextFrame() {
        // reloadInProgress is read under the same lock object the editor holds.
        final Object lock = ReflectionSupport.INSTANCE.getFieldValue(editor, Editor2D.class, "lock");
        waitUntil(() -> {
            synchronized (lock) {
                return !(Boolean) ReflectionSupport.INSTANCE.getFieldValue(editor, Editor2D.class, "reloadInProgress");
            }
        });
        final Data data = (Data) ReflectionSupport.INSTANCE.getFieldValue(editor, Editor2D.class, "painterData");
        ShadowCanvasTextOnPath frame;
        do {
            data.waitForRepaintComplete();
            // Cleared before the repaint so a canvas posted earlier is not mistaken for the new
            // frame.
            ShadowTextureViewCanvas.posted = null;
            editor.repaint();
            waitUntil(() -> ShadowTextureViewCanvas.posted != null);
            frame = Shadow.extract(ShadowTextureViewCanvas.posted);
        } while (!frame.hasDrawnPath());
        return frame;
    }

    /**
     * Whether a path with these bounds (in plan units, around the position of its item) was drawn
     * in the frame.
     */
    public static boolean drawn(ShadowCanvasTextOnPath frame, float left, float top, float right, float bottom) {
        for (int i = 0; i < frame.getPathPaintHistoryCount(); i++) {
            final Path path = frame.getDrawnPath(i);
            final RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            // Each edge must match within 0.01 plan units.
            if (Math.abs(bounds.left - left) < 0.01 && Math.abs(bounds.top - top) < 0.01
                    && Math.abs(bounds.right - right) < 0.01 && Math.abs(bounds.bottom - bottom) < 0.01) {
                return true;
            }
        }
        return false;
    }

    //endregion

    //region Views

    public void clickMenu(int id) {
        shadowOf(main).clickMenuItem(id);
        idle(300);
    }

    /**
     * Undo from the toolbar gives the value before, redo the value after.
     */
    public <T> void assertUndoRedo(Supplier<T> value, T before, T after) {
        clickMenu(R.id.action_undo);
        assertEquals(before, value.get());
        clickMenu(R.id.action_redo);
        assertEquals(after, value.get());
    }

    /**
     * The row with this title in the open project settings dialog, as its list makes it.
     */
    public View settingsRow(String title) {
        // The app keeps one dialog at a time under the tag "dialog".
        final ListView list = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built anew by the adapter, so rows scrolled out of the list are found as
            // well.
            final View row = list.getAdapter().getView(i, null, list);
            // A row may itself be the title TextView.
            final View rowTitle = row instanceof TextView ? row : row.findViewById(R.id.title);
            if (rowTitle instanceof TextView && title.contentEquals(((TextView) rowTitle).getText())) return row;
        }
        return null;
    }

    public <T extends View> List<T> find(Class<T> cls) {
        return find(main.getWindow().getDecorView(), cls);
    }

    public static <T extends View> List<T> find(View view, Class<T> cls) {
        final List<T> result = new ArrayList<>();
        // Only shown views count. Children of a hidden group are still visited, but they are not
        // shown either.
        if (cls.isInstance(view) && view.isShown()) result.add(cls.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(find(((ViewGroup) view).getChildAt(i), cls));
            }
        }
        return result;
    }

    public static TextView findText(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            if (text.contentEquals(view.getText())) return view;
        }
        return null;
    }

    public void waitUntil(BooleanSupplier condition) {
        // A 20-second wall-clock deadline for every wait.
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(20);
        }
    }

    public void idle(long ms) {
        final long end = System.currentTimeMillis() + ms;
        do {
            // The main looper is paused: each pass advances its clock 10 ms and runs what is due.
            // The real 5 ms sleep lets background threads run. The loop runs at least once, even
            // for 0 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Stops the painter of an open editor, as losing its surface does, closes the activity with
     * its dialogs (the app keeps one dialog at a time for the whole process), and the server.
     */
    @Override
    public void close() {
        if (editor != null) {
            // A null texture stands for the lost surface. The painter is stopped before the
            // activity goes.
            editor.onSurfaceTextureDestroyed(null);
        }
        controller.pause().stop().destroy();
        // Lets the destroy callbacks run before the server stops.
        idle(100);
        server.stop();
    }
}
