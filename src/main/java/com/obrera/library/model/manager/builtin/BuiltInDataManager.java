package com.obrera.library.model.manager.builtin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.util.Pair;

import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.CatalogCategory;
import com.obrera.library.model.Datafile;
import com.obrera.library.model.Language;
import com.obrera.library.model.RoomTitle;
import com.obrera.library.model.Tag;
import com.obrera.library.model.Texture;
import com.obrera.library.model.TextureGroup;
import com.obrera.library.model.User;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemMaterialSet;
import com.obrera.library.model.item.ItemMaterialSets;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ProviderUid;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.item.model2d.Model2D;
import com.obrera.library.model.item.model2d.Model2DPart;
import com.obrera.library.model.manager.DatabaseManager;
import com.obrera.library.model.manager.LanguageManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.Crypt;
import com.obrera.library.services.rx.RxUtils;
import com.obrera.library.services.utility.AndroidApplication;

import dagger.Lazy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

/**
 * The catalog database: the one shipped with the app, or a newer one downloaded from the server.
 * Both are kept in the files directory; the shipped one is built from the assets' database.sql.
 */
@Singleton
public class BuiltInDataManager {

    private static final String SCRIPT = "database.sql";
    private static final Pattern PATTERN_VERSION = Pattern.compile("PRAGMA\\s+user_version\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

    /**
     * Guards database and connectedToBuiltIn. connect and getConnection hold it, so no handle can
     * take a database while it is being swapped.
     */
    private final Object lock = new Object();
    private final Application application;
    private final ApplicationConfiguration configuration;
    private final LanguageManager languageManager;
    private final Lazy<DatafileManager> datafileManager;
    private final Lazy<HelperDataUpdate> helperDataUpdate;
    private final Lazy<UserManager> userManager;
    /**
     * Null until the first connect.
     */
    private SQLiteDatabase database = null;
    private boolean connectedToBuiltIn = true;

    @Inject
    public BuiltInDataManager(Application application, ApplicationConfiguration configuration, LanguageManager languageManager,
                              Lazy<DatafileManager> datafileManager, Lazy<HelperDataUpdate> helperDataUpdate, Lazy<UserManager> userManager) {
        this.application = application;
        this.configuration = configuration;
        this.languageManager = languageManager;
        this.datafileManager = datafileManager;
        this.helperDataUpdate = helperDataUpdate;
        this.userManager = userManager;
    }

    /**
     * Prepares the shipped database and connects to the newest valid one.
     */
    public Observable<Void> initialize() {
        return RxUtils.background(subscriber -> {
            try {
                connect(false);
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Asks the server for a newer database and starts its download.
     */
    public void initializeWithServer() {
        helperDataUpdate.get().update();
    }

    /**
     * Connects again, to the database of the current datafile.
     */
    public Observable<Void> reconnect() {
        return RxUtils.background(subscriber -> {
            try {
                connect(true);
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * The caller closes the handle when done. Connects first when nothing has connected yet.
     */
    public ConnectionHandle getConnection() {
        synchronized (lock) {
            try {
                // Connecting and acquiring the reference happen under one lock, so a reconnect
                // cannot close the database between them.
                return new ConnectionHandle(connect(false));
            } catch (IOException e) {
                // Callers of query see a failure to build the shipped database as an unchecked
                // exception.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The downloaded database when the current datafile is its valid download, the shipped one
     * otherwise; the database left stays open for the handles still using it.
     */
    private SQLiteDatabase connect(boolean again) throws IOException {
        synchronized (lock) {
            // Without again the open database is reused; with again it is always reopened, even
            // when the file is the same.
            if (database != null && !again) {
                return database;
            }
            // The shipped database is prepared even when the download will be used, so it is there
            // if the download later stops being valid.
            prepareBuiltIn();
            final boolean downloaded = isValidDownloadedDatabaseFile(datafileManager.get().getCurrentDatafile());
            // Opened before the old one is closed, so a failing open leaves the current connection
            // in place.
            final SQLiteDatabase opened = DatabaseManager.connect(getDatabaseFile(downloaded));
            if (database != null) {
                // close drops only this manager's reference; handles still holding one keep the
                // old database usable.
                database.close();
            }
            database = opened;
            connectedToBuiltIn = !downloaded;
            return database;
        }
    }

    /**
     * Builds the shipped database from the script when it is missing or of another version than
     * the script's.
     */
    private void prepareBuiltIn() throws IOException {
        final String script;
        // The whole script is read on every connect, to learn its version.
        try (InputStream stream = application.getAssets().open(SCRIPT)) {
            script = IOUtils.toString(stream, StandardCharsets.UTF_8);
        }
        final Matcher version = PATTERN_VERSION.matcher(script);
        final File file = getDatabaseFile(false);
        // The file is rebuilt when the script has no version line, since there is nothing to
        // compare. A script that sets version 0 is rebuilt on every connect, because
        // getDatabaseVersion gives null for 0.
        if (file.isFile() && version.find() && version.group(1).equals(getDatabaseVersion(false))) {
            return;
        }
        // Built under a temporary name and renamed only when complete, so an interrupted build
        // does not leave a half-built file under the real name.
        final File temp = new File(file.getPath() + ".tmp");
        // Removes whatever an interrupted build left behind.
        FileUtils.deleteQuietly(temp);
        final SQLiteDatabase built = SQLiteDatabase.openOrCreateDatabase(temp, null);
        try {
            // A failing statement throws before setTransactionSuccessful, so none of the script is
            // committed.
            built.beginTransaction();
            try {
                // Comment lines go first, so that only statements are left between the ";" that end
                // lines.
                for (String statement : script.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\n|$)")) {
                    // Skips blank pieces, such as the one after the last ";".
                    if (!statement.trim().isEmpty()) {
                        built.execSQL(statement);
                    }
                }
                built.setTransactionSuccessful();
            } finally {
                built.endTransaction();
            }
        } finally {
            built.close();
        }
        // A failed rename is an error, so the connect that asked for the build fails too.
        if (!temp.renameTo(file)) {
            throw new IOException("Cannot create the database: " + file.getPath());
        }
    }

    public File getDatabaseFile(boolean downloaded) {
        return new File(application.getFilesDir(), downloaded ? "database_downloaded.sqlite" : "database.sqlite");
    }

    /**
     * Null when there is no such file, or it is no database with a version.
     */
    public String getDatabaseVersion(boolean downloaded) {
        final File file = getDatabaseFile(downloaded);
        if (!file.isFile()) {
            return null;
        }
        try {
            final SQLiteDatabase opened = DatabaseManager.connect(file);
            try {
                final int version = opened.getVersion();
                // SQLite gives 0 to a database that never set a version, and that counts as no
                // version.
                return version > 0 ? String.valueOf(version) : null;
            } finally {
                opened.close();
            }
        } catch (SQLiteException e) {
            // A file that is no database gives null rather than an error.
            return null;
        }
    }

    /**
     * Makes the given file the downloaded database.
     */
    public void updateDatabaseFile(File database) {
        final File file = getDatabaseFile(true);
        try {
            // The old download is removed first. When renameTo fails, for example across file
            // systems, moveFile copies the file over and removes the source.
            FileUtils.deleteQuietly(file);
            if (!database.renameTo(file)) {
                FileUtils.moveFile(database, file);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether the downloaded database is the file of the datafile, by its hash.
     */
    public boolean isValidDownloadedDatabaseFile(Datafile datafile) {
        final File file = getDatabaseFile(true);
        // The hashes are compared without regard to letter case.
        return datafile != null && datafile.hash != null && file.isFile() && datafile.hash.equalsIgnoreCase(Crypt.hash(file));
    }

    public boolean isConnectedToBuiltIn() {
        synchronized (lock) {
            // Read under the lock, because connect writes it.
            return connectedToBuiltIn;
        }
    }

    public int getCatalogId() {
        return configuration.getCatalogId();
    }

    /**
     * Null for an id the data does not have.
     */
    public CatalogItem getCatalogItem(String id) {
        return query("SELECT * FROM items WHERE id = ?", new String[]{id}, (database, cursor) -> {
            // Only the first row is read.
            if (!cursor.moveToNext()) {
                return null;
            }
            final long categoryId = cursor.getLong(cursor.getColumnIndexOrThrow("category_id"));
            final String category = getCategoryTitle(database, categoryId);
            return new CatalogItem(id, cursor.getInt(cursor.getColumnIndexOrThrow("free")) != 0, categoryId,
                    cursor.getString(cursor.getColumnIndexOrThrow("class_name")),
                    new CatalogItem.Metadata(getTitle(cursor), category, getMaterialSets(database, id)));
        });
    }

    public String getItemClassName(CatalogItem catalogItem) {
        return catalogItem.className;
    }

    /**
     * Null for an item without a 2D model (rooms and grounds have an outline instead).
     */
    public Model2D getModel2D(CatalogItem catalogItem) {
        return query("SELECT model2d FROM items WHERE id = ?", new String[]{catalogItem.id}, (database, cursor) -> {
            // A missing row or a null model2d gives no JSON, and so no model.
            final JSONObject json = cursor.moveToNext() && !cursor.isNull(0) ? new JSONObject(cursor.getString(0)) : null;
            if (json == null || !json.has("parts")) {
                return null;
            }
            final ItemMaterial[] materials = getMaterials(database, catalogItem.id, null);
            final JSONArray jsonParts = json.getJSONArray("parts");
            final Model2DPart[] parts = new Model2DPart[jsonParts.length()];
            for (int i = 0; i < parts.length; i++) {
                final JSONObject part = jsonParts.getJSONObject(i);
                // A material index of -1 (none), or one outside the model's materials, leaves the
                // part without a material.
                final int material = part.optInt("material", -1);
                // A missing stroke width is 1; a missing stroke or fill color is 0.
                parts[i] = new Model2DPart(part.getInt("type"), toInts(part.getJSONArray("data")), part.optBoolean("closed"),
                        material >= 0 && material < materials.length ? materials[material] : null,
                        toColor(part, "stroke"), (float) part.optDouble("strokeWidth", 1), toColor(part, "fill"));
            }
            // Material sets come from the metadata when the item has them; otherwise they are read
            // again.
            return new Model2D(parts, json.optInt("level"), materials,
                    catalogItem.metadata != null ? catalogItem.metadata.materialSets : getMaterialSets(database, catalogItem.id),
                    (float) json.optDouble("overTheFloor", 0), json.optBoolean("doubleSided"),
                    toInts(json.getJSONArray("bounds")), toInts(json.optJSONArray("boundsClosed")), toInts(json.optJSONArray("size")));
        });
    }

    /**
     * Items of the ground and room hosts ("p5d://ground/...", "p5d://room/..."): walls along the
     * outline of the catalog item, around its centre. Null for an id the data does not have.
     */
    public Item createItem(String id, ItemFloor parent, ProviderUid uid) {
        // Only the outline text and the materials are read inside the query. The walls are built
        // after the handle is closed.
        final Pair<String, ItemMaterial[]> model = query("SELECT model2d FROM items WHERE id = ?", new String[]{id},
                (database, cursor) -> cursor.moveToNext() ? new Pair<>(cursor.getString(0), getMaterials(database, id, null)) : null);
        if (model == null) {
            return null;
        }
        try {
            final JSONObject json = new JSONObject(model.first);
            final JSONArray points = json.getJSONArray("points");
            final ItemWall[] walls = new ItemWall[points.length()];
            for (int i = 0; i < walls.length; i++) {
                final JSONArray a = points.getJSONArray(i);
                // Each point joins the next and the last joins the first, closing the outline: 4
                // points give walls 0-1, 1-2, 2-3 and 3-0. Every wall gets new points with their
                // own uids, so neighbouring walls share coordinates but not points.
                final JSONArray b = points.getJSONArray((i + 1) % walls.length);
                walls[i] = new ItemWall(uid.createUid(),
                        new ItemPoint(uid.createUid(), (float) a.getDouble(0), (float) a.getDouble(1)),
                        new ItemPoint(uid.createUid(), (float) b.getDouble(0), (float) b.getDouble(1)));
            }
            // Ids starting with "room/" make a room; all others make a ground.
            if (id.startsWith("room/")) {
                final ItemRoom room = new ItemRoom(uid.createUid(), walls, parent, uid);
                // When the outline has no type, the type is ItemRoom.DEFAULT_ROOM_TYPE.
                room.setType(json.optInt("type", ItemRoom.DEFAULT_ROOM_TYPE), this);
                // The room's materials by name, its walls taking the room's wall materials.
                final Map<String, ItemMaterial> materials = room.getMaterialMap();
                for (ItemMaterial material : model.second) {
                    // The catalog's materials replace any already in the map under the same name.
                    materials.put(material.name, material);
                }
                room.setMaterials(materials);
                for (ItemWall wall : room.getChildren()) wall.setMaterials(materials);
                return room;
            }
            return new ItemGround(uid.createUid(), walls, parent, uid);
        } catch (JSONException e) {
            // A malformed outline throws an unchecked exception rather than giving null.
            throw new IllegalStateException("Invalid outline of " + id, e);
        }
    }

    /**
     * Ids of the catalog's models, in the catalog's order; onlyFree keeps the models free for
     * everyone, a null category means all categories.
     */
    public List<String> getItemIds(boolean onlyFree, Long categoryId) {
        // The catalog id is passed as text, since rawQuery binds only strings.
        final String catalog = String.valueOf(getCatalogId());
        // The category argument is added only together with its condition, so placeholders and
        // arguments stay in step.
        return query("SELECT id FROM items WHERE catalog_id = ?" + (onlyFree ? " AND free = 1" : "")
                        + (categoryId == null ? "" : " AND category_id = ?") + " ORDER BY category_id, position",
                categoryId == null ? new String[]{catalog} : new String[]{catalog, String.valueOf(categoryId)},
                (database, cursor) -> readStrings(cursor));
    }

    /**
     * Catalog item ids in the given database.
     */
    public List<String> getCatalogItemIds(SQLiteDatabase database) {
        // The caller owns the database; only the cursor is closed here.
        try (Cursor cursor = database.rawQuery("SELECT id FROM items WHERE catalog_id = ?", new String[]{String.valueOf(getCatalogId())})) {
            return readStrings(cursor);
        }
    }

    /**
     * The given item ids that belong to this app's catalog.
     */
    public List<String> getCatalogItemIds(List<String> ids) {
        // All catalog ids are loaded once. The given order is kept, and duplicates are kept too.
        final List<String> catalog = query("SELECT id FROM items WHERE catalog_id = ?", new String[]{String.valueOf(getCatalogId())},
                (database, cursor) -> readStrings(cursor));
        final List<String> result = new ArrayList<>();
        for (String id : ids) {
            if (catalog.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Ids of the catalog's models the user may use, in the given database: all of them for a user
     * who may use the whole catalog, else the free ones and those given to the user.
     */
    public List<String> getCatalogItemNsIds(SQLiteDatabase database, User user) {
        final boolean all = userManager.get().canUseAllCatalogItems(user);
        final List<String> free = Arrays.asList(userManager.get().getUserFreeModels(user));
        final List<String> result = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT id, free FROM items WHERE catalog_id = ?", new String[]{String.valueOf(getCatalogId())})) {
            while (cursor.moveToNext()) {
                final String id = cursor.getString(0);
                // Only ids that Item takes for ItemNs are returned, whatever else would allow
                // them.
                if (Item.isIdForItemNs(id) && (all || cursor.getInt(1) != 0 || free.contains(id))) {
                    result.add(id);
                }
            }
        }
        return result;
    }

    /**
     * Ids of the catalog's models the user may use, in the database of the datafile.
     */
    public List<String> getCatalogItemNsIds(Datafile datafile, User user) {
        // The downloaded file is used only when its version is the datafile's. It is opened apart
        // from the shared connection and closed here.
        final boolean downloaded = datafile.version != null && datafile.version.equals(getDatabaseVersion(true));
        final SQLiteDatabase opened = DatabaseManager.connect(getDatabaseFile(downloaded));
        try {
            return getCatalogItemNsIds(opened, user);
        } finally {
            opened.close();
        }
    }

    /**
     * Adds to itemIds the ids of the items of the given categories.
     */
    public void getCategoriesItemsIds(List<String> categoryIds, List<String> itemIds) {
        for (String categoryId : categoryIds) {
            // One query per category. Ids are appended by category in the given order, then by
            // position, and duplicates are kept.
            itemIds.addAll(query("SELECT id FROM items WHERE category_id = ? ORDER BY position", new String[]{categoryId},
                    (database, cursor) -> readStrings(cursor)));
        }
    }

    /**
     * The given category ids that belong to this app's catalog.
     */
    public List<Long> getCatalogCategoriesIds(List<Long> ids) {
        final List<Long> result = new ArrayList<>();
        for (Long id : ids) {
            // One query per id.
            if (getCategory(id) != null) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * The category of this app's catalog; null for another.
     */
    public CatalogCategory getCategory(long id) {
        final List<CatalogCategory> categories = getCategories("id = ?", id);
        return categories.isEmpty() ? null : categories.get(0);
    }

    /**
     * The subcategories of a category of this app's catalog, in their order; parent 0 gives the
     * root categories.
     */
    public List<CatalogCategory> getSubcategories(long parentId) {
        return getCategories("parent_id = ?", parentId);
    }

    private List<CatalogCategory> getCategories(String where, long value) {
        // where must hold exactly one placeholder, since value is always bound as the second
        // argument.
        return query("SELECT * FROM categories WHERE catalog_id = ? AND " + where + " ORDER BY position",
                new String[]{String.valueOf(getCatalogId()), String.valueOf(value)}, (database, cursor) -> {
                    final List<CatalogCategory> result = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        final String icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
                        result.add(new CatalogCategory(getTitle(cursor), cursor.getString(cursor.getColumnIndexOrThrow("path")),
                                icon == null ? 0 : AndroidApplication.getResourceId(application, icon, "drawable"),
                                cursor.getLong(cursor.getColumnIndexOrThrow("id")), cursor.getLong(cursor.getColumnIndexOrThrow("parent_id"))));
                    }
                    return result;
                });
    }

    /**
     * Whether the category shows its subcategories together with their items.
     */
    public boolean isLayoutOfCategoriesSubItems(long categoryId) {
        return query("SELECT layout FROM categories WHERE id = ?", new String[]{String.valueOf(categoryId)},
                (database, cursor) -> cursor.moveToNext() && cursor.getInt(0) == 1);
    }

    /**
     * Null for a type the data does not have.
     */
    public RoomTitle getRoomTitle(int type) {
        return query("SELECT * FROM room_titles WHERE type = ?", new String[]{String.valueOf(type)},
                (database, cursor) -> cursor.moveToNext() ? new RoomTitle(getTitle(cursor)) : null);
    }

    /**
     * Null for a language the data does not have.
     */
    public Language getLanguage(String code) {
        return query("SELECT id FROM languages WHERE code = ?", new String[]{code},
                (database, cursor) -> cursor.moveToNext() ? new Language(cursor.getInt(0)) : null);
    }

    /**
     * The tags of the given ids the data has, in the order given; none for null.
     */
    public Tag[] getTags(long[] ids) {
        final List<Tag> result = new ArrayList<>();
        if (ids != null) {
            for (long id : ids) {
                // One query per id. Ids the data lacks are left out, so the result can be shorter
                // than ids.
                final String title = query("SELECT * FROM tags WHERE id = ?", new String[]{String.valueOf(id)},
                        (database, cursor) -> cursor.moveToNext() ? getTitle(cursor) : null);
                if (title != null) {
                    result.add(new Tag(id, title));
                }
            }
        }
        return result.toArray(new Tag[0]);
    }

    /**
     * A texture of the catalog is editable as the catalog says; one the catalog does not have
     * (the user's own) is; no texture is not.
     */
    public boolean getIsTextureEditable(Texture texture) {
        if (texture == null || texture.name == null) {
            return false;
        }
        return query("SELECT editable FROM textures WHERE name = ?", new String[]{texture.name},
                (database, cursor) -> !cursor.moveToNext() || cursor.getInt(0) != 0);
    }

    /**
     * The catalog's texture of that name; null for a name the catalog does not have.
     */
    public Texture getTexture(String name) {
        final List<Texture> textures = query("SELECT * FROM textures WHERE name = ?", new String[]{name}, (database, cursor) -> readTextures(cursor));
        return textures.isEmpty() ? null : textures.get(0);
    }

    /**
     * The info record (JSON, as MaterialInfo reads it) of the catalog's texture of that name; null
     * for a name the catalog does not have.
     */
    public String getMaterialInfo(String name) {
        return query("SELECT info FROM material_info WHERE name = ?", new String[]{name}, (database, cursor) -> cursor.moveToNext() ? cursor.getString(0) : null);
    }

    /**
     * The textures of a group, in their order.
     */
    public List<Texture> getTextures(String groupId) {
        return query("SELECT * FROM textures WHERE group_id = ? ORDER BY position", new String[]{groupId}, (database, cursor) -> readTextures(cursor));
    }

    /**
     * The texture groups in their order; all includes those the material chooser does not list.
     */
    public TextureGroup[] getTextureGroups(boolean all) {
        // Takes no arguments, since the only condition is fixed text.
        return query("SELECT * FROM texture_groups" + (all ? "" : " WHERE hidden = 0") + " ORDER BY position", null, (database, cursor) -> {
            final List<TextureGroup> result = new ArrayList<>();
            while (cursor.moveToNext()) {
                result.add(new TextureGroup(cursor.getString(cursor.getColumnIndexOrThrow("id")), getTitle(cursor)));
            }
            return result.toArray(new TextureGroup[0]);
        });
    }

    /**
     * Whether the item has a description to show: that of its material set, or of the default
     * set.
     */
    public boolean hasInfo(Item item) {
        if (!(item instanceof ItemNs) || ((ItemNs) item).getModelId() == null) {
            return false;
        }
        final CatalogItem catalogItem = getCatalogItem(((ItemNs) item).getModelId());
        if (catalogItem == null || catalogItem.metadata == null) {
            return false;
        }
        final ItemMaterialSet setDefault = catalogItem.metadata.materialSets.getDefault();
        final ItemMaterialSet set = ((ItemNs) item).getMaterialSet();
        // Uses the item's set when it has one, else the default set, asked with the default set as
        // its fallback.
        return (set == null ? setDefault : set).getInfo(setDefault) != null;
    }

    /**
     * The data files listed in the given database, with columns path, hash and size.
     */
    public Cursor selectFiles(SQLiteDatabase database) {
        // The caller closes the cursor.
        return database.rawQuery("SELECT path, hash, size FROM files", null);
    }

    /**
     * The model's own materials (no set), or those of a set, by position.
     */
    private ItemMaterial[] getMaterials(SQLiteDatabase database, String itemId, Long setId) {
        // Columns 0 to 4 are read by position below, so their order in the SELECT must stay. The
        // LEFT JOIN keeps materials whose texture the catalog does not list; their texture_
        // columns are then null.
        try (Cursor cursor = database.rawQuery("SELECT M.position, M.name, M.color, M.color_texture, M.texture,"
                        + " T.name AS texture_name, T.color AS texture_color, T.scale AS texture_scale,"
                        + " T.group_id AS texture_group_id, T.legacy AS texture_legacy"
                        + " FROM materials M LEFT JOIN textures T ON T.name = M.texture WHERE M.item_id = ? AND "
                        + (setId == null ? "M.material_set_id IS NULL" : "M.material_set_id = ?") + " ORDER BY M.position",
                setId == null ? new String[]{itemId} : new String[]{itemId, String.valueOf(setId)})) {
            final List<ItemMaterial> result = new ArrayList<>();
            while (cursor.moveToNext()) {
                // A texture the catalog does not list is known by its name only.
                final Texture texture = cursor.isNull(4) ? null
                        : cursor.isNull(cursor.getColumnIndexOrThrow("texture_name")) ? new Texture(cursor.getString(4)) : readTexture(cursor, "texture_");
                result.add(new ItemMaterial(cursor.getString(1), getInteger(cursor, 2), getInteger(cursor, 3), texture, cursor.getInt(0)));
            }
            return result.toArray(new ItemMaterial[0]);
        }
    }

    /**
     * Every item has a default set, if only an empty one, as the wish list and the item's
     * information read it; the list is null for an item sold in no set.
     */
    private ItemMaterialSets getMaterialSets(SQLiteDatabase database, String itemId) {
        final List<ItemMaterialSet> list = new ArrayList<>();
        ItemMaterialSet setDefault = null;
        try (Cursor cursor = database.rawQuery("SELECT * FROM material_sets WHERE item_id = ? ORDER BY position", new String[]{itemId})) {
            while (cursor.moveToNext()) {
                final ItemMaterial[] materials = getMaterials(database, itemId, cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                final ItemMaterialSet set = new ItemMaterialSet(cursor.getString(cursor.getColumnIndexOrThrow("sku")),
                        cursor.getString(cursor.getColumnIndexOrThrow("url")), cursor.getString(cursor.getColumnIndexOrThrow("url_image")),
                        getText(cursor, "info"), getTitle(cursor), materials.length == 0 ? null : materials);
                list.add(set);
                // When several rows are marked default, the last one read wins.
                if (cursor.getInt(cursor.getColumnIndexOrThrow("is_default")) != 0) {
                    setDefault = set;
                }
            }
        }
        // No sets gives a null list; no default gives an empty set.
        return new ItemMaterialSets(list.isEmpty() ? null : list.toArray(new ItemMaterialSet[0]),
                setDefault != null ? setDefault : new ItemMaterialSet(null, null, null, null, null, null));
    }

    private static List<Texture> readTextures(Cursor cursor) {
        final List<Texture> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(readTexture(cursor, ""));
        }
        return result;
    }

    /**
     * A texture from the columns of "textures", their names prefixed.
     */
    private static Texture readTexture(Cursor cursor, String prefix) {
        final Integer color = getInteger(cursor, cursor.getColumnIndexOrThrow(prefix + "color"));
        // A null color becomes -1.
        return new Texture(cursor.getString(cursor.getColumnIndexOrThrow(prefix + "name")), color == null ? -1 : color,
                cursor.getFloat(cursor.getColumnIndexOrThrow(prefix + "scale")), cursor.getString(cursor.getColumnIndexOrThrow(prefix + "group_id")),
                cursor.getInt(cursor.getColumnIndexOrThrow(prefix + "legacy")) != 0);
    }

    private String getTitle(Cursor cursor) {
        return getText(cursor, "title");
    }

    /**
     * The text in the user's language, else in the default one.
     */
    private String getText(Cursor cursor, String column) {
        final int index = languageManager.getColumnIndex(column, application, cursor);
        // -1 means the cursor has no such column, and the text is then null.
        return index == -1 ? null : cursor.getString(index);
    }

    private String getCategoryTitle(SQLiteDatabase database, long id) {
        try (Cursor cursor = database.rawQuery("SELECT * FROM categories WHERE id = ?", new String[]{String.valueOf(id)})) {
            return cursor.moveToNext() ? getTitle(cursor) : null;
        }
    }

    private static Integer getInteger(Cursor cursor, int column) {
        return cursor.isNull(column) ? null : cursor.getInt(column);
    }

    private static List<String> readStrings(Cursor cursor) {
        final List<String> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(cursor.getString(0));
        }
        return result;
    }

    private static int[] toInts(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        final int[] result = new int[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.getInt(i);
        }
        return result;
    }

    /**
     * "#RRGGBB" or "#AARRGGBB"; 0 (none) when missing.
     */
    private static int toColor(JSONObject json, String key) throws JSONException {
        // A malformed color throws IllegalArgumentException, not JSONException.
        return json.has(key) ? Color.parseColor(json.getString(key)) : 0;
    }

    private interface CursorReader<T> {
        T read(SQLiteDatabase database, Cursor cursor) throws JSONException;
    }

    private <T> T query(String sql, String[] arguments, CursorReader<T> reader) {
        // Every query holds a handle, so a reconnect during the read cannot close the database
        // under it.
        final ConnectionHandle handle = getConnection();
        try (Cursor cursor = handle.get().rawQuery(sql, arguments)) {
            // The reader gets the same database as the cursor, for its nested queries.
            return reader.read(handle.get(), cursor);
        } catch (JSONException e) {
            // JSON errors of stored data become unchecked.
            throw new IllegalStateException(e);
        } finally {
            handle.close();
        }
    }

    /**
     * A use of the open database; the database stays open until every handle is closed.
     */
    public static class ConnectionHandle {

        private final SQLiteDatabase database;

        ConnectionHandle(SQLiteDatabase database) {
            // Each handle holds one reference, taken before it exists, and close gives that
            // reference back.
            database.acquireReference();
            this.database = database;
        }

        public SQLiteDatabase get() {
            return database;
        }

        public void close() {
            // Call once per handle; each call releases one reference.
            database.releaseReference();
        }
    }
}
