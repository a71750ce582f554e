/*
 * Checks which SQLite file BuiltInDataManager reads its catalog from after initialize and
 * reconnect, and which catalog item ids a user may use. The database helper writes small databases
 * that hold only a languages table at a chosen version. The tests put these where the manager
 * looks for its shipped or downloaded database. A datafiles JSON preference names the current
 * version and its file hash. await runs each Observable for at most 1000 rounds of 10 ms each, and
 * fails if it has not ended by then.
 */
package com.obrera.library.model.manager.builtin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obrera.library.application.Application;
import com.obrera.library.model.User;
import com.obrera.library.services.Crypt;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Observable;

/**
 * Which database the catalog is read from: the shipped one, made again from the script when it is
 * of another version, or the downloaded one while it is the current datafile's file.
 */
@RunWith(RobolectricTestRunner.class)
public class BuiltInDataManagerTest {

    /**
     * Resolved from the app graph each time the class is instantiated, that is once per test.
     */
    private final BuiltInDataManager catalog = Application.get(BuiltInDataManager.class);

    @Test
    public void aShippedDatabaseOfAnotherVersionIsMadeAgain() throws Throwable {
        // The shipped file is replaced by one at version 7 with only "en". initialize is expected
        // to rebuild it at version "1", and the rebuilt file contains sofa_1.
        database(catalog.getDatabaseFile(false), 7, "en");
        assertEquals("7", catalog.getDatabaseVersion(false));

        await(catalog.initialize());

        assertEquals("1", catalog.getDatabaseVersion(false));
        assertNotNull(catalog.getCatalogItem("sofa_1"));
    }

    @Test
    public void theDownloadedDatabaseIsReadOnlyWhileItIsTheCurrentDatafilesFile() throws Throwable {
        // A file at the downloaded location whose hash is not the current datafile's. The manager
        // is expected to stay on the built-in database while this file is there.
        final File other = database(catalog.getDatabaseFile(true), 2, "fr");
        final File current = database(new File(RuntimeEnvironment.getApplication().getFilesDir(), "download"), 2, "de");
        // The preference names version 2 as current, with the hash of the "download" file rather
        // than the file at the downloaded location.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("datafiles",
                "{\"datafiles\": [{\"version\": \"2\", \"hash\": \"" + Crypt.hash(current) + "\", \"uris\": []}], \"current\": \"2\"}").commit();
        assertTrue(other.isFile());

        await(catalog.initialize());
        assertTrue(catalog.isConnectedToBuiltIn());
        // The built-in database has no "de" language, which shows the downloaded file is not being
        // read.
        assertNull(catalog.getLanguage("de"));

        // The file whose hash the preference names is given to the manager. After reconnect the
        // manager is off the built-in database, and that file's only language, "de", is found.
        catalog.updateDatabaseFile(current);
        await(catalog.reconnect());
        assertFalse(catalog.isConnectedToBuiltIn());
        assertNotNull(catalog.getLanguage("de"));
    }

    @Test
    public void aUserWhoHasNotPaidMayUseTheFreeModelsAndThoseGivenToThem() throws Throwable {
        await(catalog.initialize());
        final User user = new User(1);
        // freeModels lists a model this user was given even though they have not paid.
        user.freeModels = new String[]{"bed_1"};
        final File file = catalog.getDatabaseFile(false);
        final SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            final List<String> ids = catalog.getCatalogItemNsIds(database, user);
            // The expected ids include bed_1, from the user's freeModels, in the order the query
            // returns them.
            assertEquals(List.of("door_1", "window_1", "armchair_1", "table_1", "bed_1", "lamp_1"), ids);
        } finally {
            database.close();
        }
    }

    /**
     * A database of the given version whose only language is the given one.
     */
    private static File database(File file, int version, String language) {
        // setVersion writes SQLite's user_version, which getDatabaseVersion reads back as "7" in
        // the first test.
        final SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
        database.execSQL("CREATE TABLE languages (id INTEGER PRIMARY KEY, code TEXT NOT NULL)");
        database.execSQL("INSERT INTO languages (id, code) VALUES (1, ?)", new Object[]{language});
        database.setVersion(version);
        database.close();
        return file;
    }

    private static void await(Observable<?> observable) throws Throwable {
        final AtomicBoolean done = new AtomicBoolean(false);
        final AtomicReference<Throwable> error = new AtomicReference<>();
        observable.subscribe(v -> {
        }, e -> {
            error.set(e);
            done.set(true);
        }, () -> done.set(true));
        for (int i = 0; i < 1000 && !done.get(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The stream's error is rethrown as it is, so the test fails with the manager's own
        // exception.
        if (error.get() != null) throw error.get();
        assertTrue("not done", done.get());
    }
}
