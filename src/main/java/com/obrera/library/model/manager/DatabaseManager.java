package com.obrera.library.model.manager;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.obrera.library.model.Folder;
import com.obrera.library.model.LogRecord;
import com.obrera.library.model.Project;
import com.obrera.library.model.Snapshot;
import com.obrera.library.model.SnapshotLocal;
import com.obrera.library.model.SupportRequest;
import com.obrera.library.model.payments.Payment;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Access to the app's own tables and to other SQLite files opened read-only.
 */
@Singleton
public class DatabaseManager {

    /**
     * Tables holding the user's own data; managed files describe the shared catalog and stay.
     */
    private static final Class<?>[] PRIVATE_DATA = new Class<?>[]{
            Folder.class, Project.class, Snapshot.class, SnapshotLocal.class,
            SupportRequest.class, LogRecord.class, Payment.class
    };

    @Inject
    public DatabaseManager() {
    }

    @SuppressWarnings("unchecked")
    public void clear() {
        for (Class<?> cls : PRIVATE_DATA) {
            // The unchecked cast holds because every entry in the list is a model class; a new
            // entry must extend Model too.
            new Delete().from((Class<? extends Model>) cls).execute();
        }
    }

    /**
     * Tables without a Table annotation are named after the class.
     */
    public String getTableName(Class<? extends Model> cls) {
        final Table table = cls.getAnnotation(Table.class);
        // The annotation's name wins over the class name when both exist.
        return table == null ? cls.getSimpleName() : table.name();
    }

    /**
     * The caller closes the returned database.
     */
    public static SQLiteDatabase connect(File file) {
        // Opened read-only, so writes to this database fail. The caller must close it, or the file
        // stays open.
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }
}
