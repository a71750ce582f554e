/*
 * Drives the catalog update, managed file downloads and item icon loading through
 * BackgroundExecutorService. Robolectric hands that service's binder to bindService inside this
 * process. setUp resets process-wide state, registers free disk space, binds the service, starts
 * ServerStandIn, points the app at it, and initializes the catalog on its built-in database.
 * tearDown stops the server and resets the state again. Blocking calls run on their own thread
 * through inBackground, while waitFor pumps the main looper that results come back on. Private
 * collaborators are read by reflection through graph, which resolves Lazy wrappers.
 */
package com.obrera.library.model.manager.managedfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Looper;

import com.activeandroid.query.Select;
import com.obrera.library.activity.AppHost;
import com.obrera.library.api.ServerAddress;
import com.obrera.library.application.Application;
import com.obrera.library.model.Datafile;
import com.obrera.library.model.ManagedFile;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.model.manager.builtin.DataManager;
import com.obrera.library.model.manager.builtin.DatafileManager;
import com.obrera.library.model.manager.builtin.HelperDataUpdate;
import com.obrera.library.services.Crypt;
import com.obrera.library.services.backgroundexecutor.BackgroundExecutorClient;
import com.obrera.library.services.backgroundexecutor.BackgroundExecutorService;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.download.DownloadUriManager;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.services.filedownloader.BackgroundExecutorFileClient;
import com.obrera.server.ServerStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import dagger.Lazy;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import rx.Observable;

/**
 * Files through the background executor service (its binder handed over in-process, as
 * Robolectric does not start the service's own process): the catalog update from the server
 * stand-in, a managed file download, and an item icon through ImageManager (the service hands
 * bitmaps over a local socket, carried here by ShadowLocalSockets).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private ServerStandIn server;
    private BuiltInDataManager catalog;

    @Before
    public void setUp() throws Throwable {
        // Starts from a fresh process state, so no binding to the service carries over from an
        // earlier test.
        newProcess();
        // The device's disk has room for the downloads (Robolectric's StatFs reports none by default).
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        final Application application = (Application) RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(application, BackgroundExecutorService.class);
        // bindService for this intent now connects to a service created here, so the client's
        // calls reach that service's binder.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.buildService(BackgroundExecutorService.class, intent).create().get().onBind(intent));
        server = ServerStandIn.start(0, null);
        // The server address is stored before Application.setup builds the graph.
        ServerAddress.set(application, server.uri());
        Application.setup(application);
        catalog = Application.get(BuiltInDataManager.class);
        // Every test starts with the catalog initialized on its built-in database.
        await(catalog.initialize());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        newProcess();
    }

    /**
     * The update downloads the stand-in's database.sqlite, checks its hash and switches to it; a
     * managed file of that datafile then downloads to the end.
     */
    @Test
    public void theCatalogUpdateSwitchesToTheDownloadedFileAndAManagedFileDownloads() throws Throwable {
        assertTrue(catalog.isConnectedToBuiltIn());
        // updateBlocking blocks, so it runs on another thread while the main looper keeps being
        // pumped.
        inBackground(() -> {
            update().updateBlocking();
            return true;
        });
        // waitFor keeps going on null and stops on true. Here it waits until the catalog has left
        // the built-in database.
        waitFor(() -> catalog.isConnectedToBuiltIn() ? null : true);
        final DatafileManager datafiles = graph(catalog, "datafileManager");
        final Datafile current = datafiles.getCurrentDatafile();
        // The current datafile's hash equals the downloaded file's hash, so the manager switched
        // to the downloaded file.
        assertEquals(Crypt.hash(catalog.getDatabaseFile(true)), current.hash);
        assertNotNull(catalog.getCatalogItem("sofa_1"));

        // a file the device does not ship: kept in the cache, downloaded on demand
        final String path = "icons/items/256/armchair_1.webp";
        final ManagedFileManager files = graph(update(), "managedFileManager");
        // The update records managed files per datafile version. This waits until the row for this
        // path exists.
        final ManagedFile file = waitFor(() -> new Select().from(ManagedFile.class)
                .where("datafile_version = ? AND path = ?", current.version, path).executeSingle());
        // Marked as cached and downloadable, so isAvailable starts false and the on-demand
        // download has something to fetch.
        file.storage = ManagedFile.STORAGE_CACHE;
        file.downloadStatus = ManagedFile.DOWNLOAD_STATUS_DOWNLOADABLE;
        file.save();
        assertFalse(files.isAvailable(path));
        inBackground(() -> {
            files.startDownloadOnDemand(path);
            return true;
        });
        waitFor(() -> files.isAvailable(path) ? true : null);
        // The downloaded file is in the cache under the hash its row records.
        assertTrue(dataManager().hasCachedFile(path, file.hash));
    }

    @Test
    public void aDownloadWithAnotherHashIsRefusedAndLeavesNoFile() throws Throwable {
        final File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "download.sqlite");
        // Datafile version "1", whose only uri is the server's /files.
        final Datafile datafile = new Datafile("1", new String[]{server.uri() + "/files"}, null);
        try {
            // The expected hash passed to load differs from the served database.sqlite's hash.
            // load is expected to throw an ErrorMessageException whose text reads "corrupted".
            inBackground(() -> this.<BackgroundExecutorFileClient>graph(update(), "client")
                    .load(DownloadUriManager.INSTANCE.get(datafile, "database.sqlite"), target, "0123456789abcdef0123456789abcdef", 20_000));
            fail("wrong hash");
        } catch (ErrorMessageException e) {
            assertTrue(e.getMessage(), ErrorMessageException.get(RuntimeEnvironment.getApplication(), e).contains("corrupted"));
        }
        // The refused download leaves nothing at the target path.
        assertFalse(target.exists());
    }

    @Test
    public void aDownloadWithoutFreeSpaceIsRefusedAndLeavesNoFile() throws Throwable {
        // The disk now reports 100 blocks. The download must be refused with a "free space"
        // message and leave no file.
        ShadowStatFs.registerStats("/", 100, 100, 100);
        final File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "armchair_1.webp");
        final String path = "data/icons/items/256/armchair_1.webp";
        final Datafile datafile = new Datafile("1", new String[]{server.uri() + "/files"}, null);
        try {
            inBackground(() -> this.<BackgroundExecutorFileClient>graph(update(), "client")
                    .load(DownloadUriManager.INSTANCE.get(datafile, path), target, Crypt.hash(new File("src/main/assets", path)), 20_000));
            fail("no free space");
        } catch (ErrorMessageException e) {
            assertTrue(e.getMessage(), ErrorMessageException.get(RuntimeEnvironment.getApplication(), e).contains("free space"));
        }
        assertFalse(target.exists());
    }

    /**
     * The current datafile's database is not SQLite: its files fail to initialize, and its state
     * stays readable.
     */
    @Test
    public void aFailedInitializationDoesNotBlockTheState() throws Throwable {
        final ManagedFileManager files = graph(update(), "managedFileManager");
        final Datafile current = new Datafile("2", new String[]{server.uri() + "/files"}, null);
        // Version 2 is made current, and files.initialize is then given that same datafile.
        this.<DatafileManager>graph(catalog, "datafileManager").setCurrentDatafile(current);
        final File broken = new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken.sqlite");
        // Plain text and not SQLite, so initializing from this file throws SQLiteException.
        FileUtils.writeStringToFile(broken, "not a database", StandardCharsets.UTF_8);
        try {
            files.initialize(current, broken);
            fail("not a database");
        } catch (SQLiteException expected) {
        }
        // getState is a suspend function, called here through runBlocking on another thread. It
        // must still return a state after the failed initialization, or waitFor times out.
        assertNotNull(inBackground(() -> BuildersKt.<DatafileState>runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> files.getState(c))));
    }

    @Test
    public void anItemIconLoadedThroughImageManagerReachesItsTarget() throws Throwable {
        final AtomicReference<Bitmap> loaded = new AtomicReference<>();
        final BitmapTarget target = new BitmapTarget() {
            @Override
            protected void onLoadSuccess(Bitmap bitmap) {
                loaded.set(bitmap);
            }
        };
        // An ItemManager over the graph's DataManager loads armchair_1's icon at size 64 into the
        // target.
        new ItemManager(dataManager()).getIcon("armchair_1", target, 64);
        // isLoaded returns false while the icon is pending, and waitFor treats FALSE like null and
        // keeps waiting.
        waitFor(target::isLoaded);
        // If the bitmap is missing, the target's error becomes the assertion message.
        assertNotNull(String.valueOf(target.getError()), loaded.get());
        assertTrue(loaded.get().getWidth() > 0);
    }

    /**
     * Runs the call on another thread while the main looper runs, and hands back its result or
     * throws its error.
     */
    private static <T> T inBackground(Work<T> call) throws Throwable {
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicReference<Throwable> error = new AtomicReference<>();
        final AtomicBoolean done = new AtomicBoolean();
        // Any Throwable from the call is kept. It is rethrown on the test thread only after done
        // is set.
        new Thread(() -> {
            try {
                result.set(call.call());
            } catch (Throwable e) {
                error.set(e);
            }
            done.set(true);
        }).start();
        waitFor(() -> done.get() ? true : null);
        if (error.get() != null) throw error.get();
        return result.get();
    }

    /**
     * The graph's data update helper, read from the catalog's private field.
     */
    private HelperDataUpdate update() throws Exception {
        return graph(catalog, "helperDataUpdate");
    }

    /**
     * The DataManager held by the catalog's DatafileManager, read through two reflection steps.
     */
    private DataManager dataManager() throws Exception {
        return graph(graph(catalog, "datafileManager"), "dataManager");
    }

    /**
     * A member the graph gave to the object (a Lazy one resolved).
     */
    @SuppressWarnings("unchecked")
    private <T> T graph(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses. The name
        // must be a field declared there.
        final Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        final Object value = field.get(object);
        // A Lazy member is resolved with get, so the caller receives the instance itself.
        return (T) (value instanceof Lazy ? ((Lazy<?>) value).get() : value);
    }

    /**
     * Unlike Callable, call may throw any Throwable, so assertion errors and checked exceptions
     * reach inBackground unchanged.
     */
    private interface Work<T> {
        T call() throws Throwable;
    }

    /**
     * Calls the condition for up to 30 s, running the main looper and sleeping 10 ms between
     * calls. It returns the first value that is neither null nor Boolean.FALSE, and otherwise
     * throws "timed out".
     */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
        final long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            final T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Runs the observable to completion or error through waitFor, and rethrows the error
     * unchanged.
     */
    private static void await(Observable<?> observable) throws Throwable {
        final AtomicReference<Throwable> error = new AtomicReference<>();
        final AtomicBoolean done = new AtomicBoolean();
        observable.subscribe(v -> {
        }, e -> {
            error.set(e);
            done.set(true);
        }, () -> done.set(true));
        waitFor(() -> done.get() ? true : null);
        if (error.get() != null) throw error.get();
    }

    private static void newProcess() throws Exception {
        AppHost.newProcess();
        // the client's link to the service lives as long as the process
        final Field sender = BackgroundExecutorClient.class.getDeclaredField("sender");
        sender.setAccessible(true);
        // Clearing the static sender makes the next client bind again, to the service registered
        // for the current test.
        sender.set(null, null);
    }
}
