package com.obrera.library.activity.fragment.dialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obrera.library.R;
import com.obrera.library.activity.AppHost;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.fragment.dialog.message.PrivacyMessage;
import com.obrera.library.activity.helper.HelperActivityMainStartup;
import com.obrera.library.api.ServerAddress;
import com.obrera.library.application.Application;
import com.obrera.library.services.backgroundexecutor.BackgroundExecutorService;
import com.obrera.library.widget.editor.helper.HelperProjectPersistence;
import com.obrera.library.widget.editor.EditorScreen;
import com.obrera.server.ServerStandIn;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app's dialogs as tests reach them: the server stand-in started from a given state, the app
 * started afresh to its projects list, the dialog shown and its views.
 */
public final class DialogHost {

    /**
     * This holds the last launched controller, so the next launch can pause, stop and destroy it.
     */
    private static ActivityController<Main> launched = null;

    private DialogHost() {
    }

    /**
     * The server stand-in with the given state (state.json in the folder), the app's server
     * setting pointing at it.
     */
    public static ServerStandIn startServer(File folder, JSONObject state) throws Exception {
        // The state is written before start so the server reads it from the folder; port 0 lets it
        // pick a free port.
        Files.write(new File(folder, "state.json").toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
        final ServerStandIn server = ServerStandIn.start(0, folder);
        // The app's server setting is set only after start, from the uri the server reports.
        ServerAddress.set(RuntimeEnvironment.getApplication(), server.uri());
        return server;
    }

    /**
     * The server's state as it keeps it in its folder.
     */
    public static JSONObject serverState(File folder) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(folder, "state.json").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * A fresh process (no setup, database, open project or dialog left from another test) started
     * through the privacy consent to the projects list.
     */
    public static Main start() throws Exception {
        // launched is cleared before the new process, so launch does not tear down an activity
        // from the old one.
        launched = null;
        AppHost.newProcess();
        // The dialog slot, startup state and open project are cleared before launch, since each
        // would otherwise carry into this start.
        releaseDialog();
        HelperActivityMainStartup.clear();
        HelperProjectPersistence.clear();
        final Main main = launch();
        // A start may show the privacy message or go straight to content; consent is given only
        // when the message shows.
        AppHost.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PrivacyMessage
                || AppHost.content(main) != null);
        if (main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PrivacyMessage) {
            AppHost.consent(main);
        }
        AppHost.waitForProjects(main);
        return main;
    }

    /**
     * Main created, started and resumed, as AppHost launches it; the one launched before is
     * paused, stopped and destroyed first, as leaving it for the new one would.
     */
    public static Main launch() {
        if (launched != null) {
            launched.pause().stop().destroy();
        }
        final Application application = (Application) RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(application, BackgroundExecutorService.class);
        // Binding BackgroundExecutorService returns the binder of a service set up here; without
        // it, the bind gets no service.
        shadowOf(application).setComponentNameAndServiceForBindService(intent.getComponent(),
                Robolectric.setupService(BackgroundExecutorService.class).onBind(intent));
        // setup() creates, starts and resumes Main.
        launched = Robolectric.buildActivity(Main.class).setup();
        return launched.get();
    }

    /**
     * Frees the app's one dialog slot (Dialog keeps it in a static field), which a dialog still
     * open at the end of a test would hold, so that a later test's dialogs show.
     */
    public static void releaseDialog() throws Exception {
        setStatic(Dialog.class, "activeDialog", null);
    }

    /**
     * The dialog of this class once it shows, its content made.
     */
    public static <T extends Dialog<?>> T waitForDialog(FragmentActivity activity, Class<T> cls) {
        waitUntil(() -> {
            final Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
            // The dialog must be resumed and have a view, or its views are not there yet.
            return cls.isInstance(dialog) && dialog.isResumed() && dialog.getView() != null;
        });
        return cls.cast(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    /**
     * Clicks the text view with this text under the view, shown or not (as in the closed drawer).
     */
    public static void clickText(View view, String text) {
        // Every matching text view is clicked, not just the first.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    public static boolean isShown(FragmentActivity activity, Class<?> cls) {
        final Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return cls.isInstance(dialog) && dialog.isResumed();
    }

    /**
     * The text of the dialog's own message (layout dialog_message).
     */
    public static String messageText(Dialog<?> dialog) {
        return ((TextView) dialog.getView().findViewById(R.id.text)).getText().toString();
    }

    public static void clickSave(Dialog<?> dialog) {
        final View button = dialog.getView().findViewById(R.id.button_save);
        assertTrue(button.isShown());
        button.performClick();
    }

    /**
     * Runs the main looper, its clock going on, until the condition holds; 30 seconds at most.
     */
    public static void waitUntil(BooleanSupplier condition) {
        // The limit is 30 seconds of wall time. Once it passes, the assert fails with "timed out".
        final long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass gives the looper about 20 ms of wall time before the condition is checked
            // again.
            idle(20);
        }
    }

    public static void idle(long ms) {
        final long end = System.currentTimeMillis() + ms;
        do {
            // Each step moves the looper's clock 10 ms but sleeps only 5, so posted delays run
            // ahead of wall time. The sleep lets background threads progress, and the do-while
            // runs at least once even for 0 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        final Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // A null receiver sets the static field.
        field.set(null, value);
    }
}
