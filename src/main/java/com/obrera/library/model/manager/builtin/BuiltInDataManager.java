package com.obrera.library.model.manager.builtin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.Datafile;
import com.obrera.library.model.Language;
import com.obrera.library.model.RoomTitle;
import com.obrera.library.model.Tag;
import com.obrera.library.model.Texture;
import com.obrera.library.model.User;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ProviderUid;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.item.model2d.Model2D;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;

/**
 * The catalog database: the one shipped with the app, or a newer one downloaded from the server.
 * Both are kept in the files directory.
 */
@Singleton
public class BuiltInDataManager {

    private final Application application;
    private final ApplicationConfiguration configuration;

    @Inject
    public BuiltInDataManager(Application application, ApplicationConfiguration configuration) {
        this.application = application;
        this.configuration = configuration;
    }

    /**
     * Prepares the shipped database and connects to the newest valid one.
     */
    public Observable<Void> initialize() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Asks the server for a newer database and starts its download.
     */
    public void initializeWithServer() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Connects again, to the database of the current datafile.
     */
    public Observable<Void> reconnect() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The caller closes the handle when done.
     */
    public ConnectionHandle getConnection() {
        throw new UnsupportedOperationException("not written yet");
    }

    public File getDatabaseFile(boolean downloaded) {
        return new File(application.getFilesDir(), downloaded ? "database_downloaded.sqlite" : "database.sqlite");
    }

    public String getDatabaseVersion(boolean downloaded) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Makes the given file the downloaded database.
     */
    public void updateDatabaseFile(File database) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isValidDownloadedDatabaseFile(Datafile datafile) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isConnectedToBuiltIn() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getCatalogId() {
        return configuration.getCatalogId();
    }

    public CatalogItem getCatalogItem(String id) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getItemClassName(CatalogItem catalogItem) {
        return catalogItem.className;
    }

    public Model2D getModel2D(CatalogItem catalogItem) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Items of the ground and room hosts ("p5d://ground/...", "p5d://room/...").
     */
    public Item createItem(String id, ItemFloor parent, ProviderUid uid) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Ids of the catalog's models; onlyFree keeps the models free for everyone, a null category
     * means all categories.
     */
    public List<String> getItemIds(boolean onlyFree, Long categoryId) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Catalog item ids in the given database.
     */
    public List<String> getCatalogItemIds(SQLiteDatabase database) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The given item ids that belong to this app's catalog.
     */
    public List<String> getCatalogItemIds(List<String> ids) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Ids of the catalog's models the user may use, in the given database.
     */
    public List<String> getCatalogItemNsIds(SQLiteDatabase database, User user) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Ids of the catalog's models the user may use, in the database of the datafile.
     */
    public List<String> getCatalogItemNsIds(Datafile datafile, User user) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Adds to itemIds the ids of the items of the given categories.
     */
    public void getCategoriesItemsIds(List<String> categoryIds, List<String> itemIds) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The given category ids that belong to this app's catalog.
     */
    public List<Long> getCatalogCategoriesIds(List<Long> ids) {
        throw new UnsupportedOperationException("not written yet");
    }

    public RoomTitle getRoomTitle(int type) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Null for a language the data does not have.
     */
    public Language getLanguage(String code) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Tag[] getTags(long[] ids) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean getIsTextureEditable(Texture texture) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Whether the item has a description to show.
     */
    public boolean hasInfo(Item item) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The data files listed in the given database, with columns path, hash and size.
     */
    public Cursor selectFiles(SQLiteDatabase database) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * A use of the open database; the database stays open until every handle is closed.
     */
    public static class ConnectionHandle {

        private final SQLiteDatabase database;

        ConnectionHandle(SQLiteDatabase database) {
            database.acquireReference();
            this.database = database;
        }

        public SQLiteDatabase get() {
            return database;
        }

        public void close() {
            database.releaseReference();
        }
    }
}
