package com.obrera.library.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.ActiveAndroid;
import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentControllerProxy;
import com.obrera.library.activity.fragment.dialog.message.PrivacyMessage;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.api.ServerAddress;
import com.obrera.library.services.ReflectionSupport;
import com.obrera.library.services.backgroundexecutor.BackgroundExecutorService;
import com.obrera.library.services.rx.RxSchedulers;
import com.obrera.library.widget.listitem.ListItemNewView;
import com.obrera.server.ServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import rx.Observable;

/**
 * The host's part in running the app under Robolectric: the server stand-in, the background
 * executor service, a disk with room, Main, the answer to the privacy message, and waiting for the screens while the
 * app's background work runs.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * The server stand-in on a free loopback port, with the app's server setting pointing at it.
     */
    public static ServerStandIn startServer() throws IOException {
        // Port 0 lets the system pick a free port, so the address the app is given must be read
        // back from uri() and not assumed.
        final ServerStandIn server = ServerStandIn.start(0, null);
        ServerAddress.set(RuntimeEnvironment.getApplication(), server.uri());
        return server;
    }

    /**
     * Main created, started and resumed, through the Application the manifest names. The
     * background executor service, in its own process on a device, runs here in this one: the app
     * binds to it as it would there.
     */
    public static Main launch() {
        final Application application = RuntimeEnvironment.getApplication();
        // The device's disk has room for downloads (Robolectric's StatFs reports none by default).
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        final Intent intent = new Intent(application, BackgroundExecutorService.class);
        // Registered before the activity is built, so a bind made while Main is being set up
        // already gets this in-process binder back.
        shadowOf(application).setComponentNameAndServiceForBindService(intent.getComponent(),
                Robolectric.setupService(BackgroundExecutorService.class).onBind(intent));
        // setup() runs create, start, post-create and resume, and makes the activity visible.
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    public static PrivacyMessage waitForPrivacyMessage(Main main) {
        // The message appears only after the app's startup work, so it is waited for and not
        // looked up once.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PrivacyMessage);
        return (PrivacyMessage) main.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    public static void consent(Main main) {
        // Waiting for the message first keeps the click from running before its dialog has a view.
        waitForPrivacyMessage(main).getDialog().findViewById(R.id.button_cancel).performClick();
    }

    /**
     * The grid of the projects list, once it shows at least the new project tile.
     */
    public static RecyclerView waitForProjects(Main main) {
        waitUntil(() -> {
            final Fragment content = content(main);
            // The content fragment may still be showing other content, or may not have made its
            // view yet. The new-project tile counts as proof that the list has been bound.
            return content instanceof FragmentControllerProxy && ((FragmentControllerProxy) content).contentInstanceOf(Projects.class)
                    && content.getView() != null && !find(content.getView(), ListItemNewView.class).isEmpty();
        });
        return content(main).getView().findViewById(R.id.list);
    }

    public static Fragment content(Main main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Robolectric keeps static state between tests, so the database is closed and setup made to
     * run again, as in a new process. The app's background thread pool is static too: the work an
     * earlier app left in it is interrupted and its end awaited first, so that it neither holds up
     * this app's work nor writes into its database, and the next use makes a new pool.
     */
    public static void newProcess() throws ReflectiveOperationException, InterruptedException {
        // The field is private and static, so it is read through reflection from the class itself.
        final Field threadPool = RxSchedulers.class.getDeclaredField("threadPool");
        threadPool.setAccessible(true);
        final Object scheduler = threadPool.get(null);
        // Null when no earlier app used the pool, and then there is nothing to stop.
        if (scheduler != null) {
            final ExecutorService executor = (ExecutorService) ReflectionSupport.INSTANCE.getFieldValue(scheduler, scheduler.getClass(), "executor");
            // shutdownNow interrupts running tasks and drops queued ones. awaitTermination then
            // fails the test if they have not ended within 20 seconds.
            executor.shutdownNow();
            assertTrue("an earlier app's work goes on", executor.awaitTermination(20, TimeUnit.SECONDS));
            // Cleared so that the next use builds a pool and does not reuse the stopped executor.
            threadPool.set(null, null);
        }
        // The database is closed before setup is allowed to run again, so that setup opens it
        // anew.
        ActiveAndroid.dispose();
        final Field setupComplete = com.obrera.library.application.Application.class.getDeclaredField("setupComplete");
        setupComplete.setAccessible(true);
        setupComplete.setBoolean(null, false);
    }

    /**
     * Runs the main looper until the observable, which delivers on the main thread, completes
     * within the time given, and returns its last value.
     */
    public static <T> T await(Observable<T> observable, long timeoutMillis) throws InterruptedException {
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicReference<Throwable> error = new AtomicReference<>();
        final AtomicBoolean done = new AtomicBoolean();
        // onNext overwrites the result, so only the last value is kept. An error also ends the
        // wait.
        observable.subscribe(result::set, e -> {
            error.set(e);
            done.set(true);
        }, () -> done.set(true));
        final long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.get() && System.currentTimeMillis() < end) {
            // idle() runs what the main looper already holds without moving its clock, and the
            // sleep gives background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
        assertTrue("timed out", done.get());
        // Null when the observable completed without emitting anything.
        return result.get();
    }

    /**
     * Runs the main looper, its clock going on, until the condition holds; 20 seconds at most.
     */
    public static void waitUntil(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        // A condition that holds from the start returns without running the looper at all.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor moves the looper's clock on by 20 ms, so delayed posts run too. The
            // 20-second limit is counted in wall-clock time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // BooleanSupplier callers expect no checked exception, so the interrupt is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The shown views of a class under a view, the view included.
     */
    public static <T extends View> List<T> find(View view, Class<T> cls) {
        final List<T> result = new ArrayList<>();
        // isShown is true only if the view and all its ancestors are visible and attached to a
        // window.
        if (cls.isInstance(view) && view.isShown()) {
            result.add(cls.cast(view));
        }
        if (view instanceof ViewGroup) {
            // Depth first, so each parent comes before its children in the result.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(find(((ViewGroup) view).getChildAt(i), cls));
            }
        }
        return result;
    }
}
