/*
 * Persisted record of one catalog asset file, identified by a relative path. The path prefix
 * decides the asset type and, for models and item icons, the catalog item id. Storage says whether
 * the file ships in assets or must be fetched into the cache, and the download status moves
 * through the DOWNLOAD_STATUS_ values; the helper checks combine the two.
 */
package com.obrera.library.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

import java.util.Date;

@SuppressWarnings({"WeakerAccess", "unused", "RedundantIfStatement", "UnnecessaryLocalVariable"})
public class ManagedFile extends Model {
    public static final String PREFIX_MODELS = "models/";

    public final static String PREFIX_ICONS_ITEMS = "icons/items/256/";

    public final static int DOWNLOAD_STATUS_DOWNLOADABLE = 0;
    public final static int DOWNLOAD_STATUS_DOWNLOADING = 1;
    public final static int DOWNLOAD_STATUS_DOWNLOADED = 2;

    public final static int STORAGE_ASSETS = 0;
    public final static int STORAGE_CACHE = 1;

    public static final int DOWNLOAD_PRIORITY_ONLY_ON_DEMAND = 0;
    public static final int DOWNLOAD_PRIORITY_WIFI = 1;
    public static final int DOWNLOAD_PRIORITY_WIFI_OR_MOBILE = 2;

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_ITEM_MODEL_3D = 1;
    public static final int TYPE_ITEM_ICON = 2;
    public static final int TYPE_CATEGORY_ICON = 3;
    public static final int TYPE_MATERIAL = 4;

    @Column(name = "path") public String path;
    @Column(name = "datafile_version") public long datafileVersion;
    @Column(name = "hash") public String hash;
    @Column(name = "in_catalog") public boolean inCatalog;
    @Column(name = "download_priority") public int downloadPriority;
    @Column(name = "download_status") public int downloadStatus;
    @Column(name = "storage") public int storage;
    @Column(name = "download_start") public Date downloadStart;
    @Column(name = "date_updated") public Date dateUpdated;
    @Column(name = "size") public long size;

    // Checks the broader icons/items/ prefix, so an icon in any size folder counts as
    // TYPE_ITEM_ICON, while getCatalogItemId only recognises the 256 folder.
    public int getType(){
        if(path.startsWith(PREFIX_MODELS)){
            return TYPE_ITEM_MODEL_3D;
        }else if(path.startsWith("icons/items/")){
            return TYPE_ITEM_ICON;
        }else if(path.startsWith("icons/categories/")){
            return TYPE_CATEGORY_ICON;
        }else if(path.startsWith("materials/")){
            return TYPE_MATERIAL;
        }
        return TYPE_UNKNOWN;
    }

    public boolean isDownloadable() {
        return storage == ManagedFile.STORAGE_CACHE;
    }

    // Files stored in assets are always available; cached ones only once they are downloaded.
    public boolean isAvailable() {
        return !isDownloadable() || downloadStatus == ManagedFile.DOWNLOAD_STATUS_DOWNLOADED;
    }

    // Cache files that are downloading or already downloaded need no new download.
    public boolean isDownloadRequired() {
        return storage == ManagedFile.STORAGE_CACHE && downloadStatus == ManagedFile.DOWNLOAD_STATUS_DOWNLOADABLE;
    }

    // Drops the prefix plus a four-character suffix for models, or a five-character suffix for
    // icons, and removes every "_0". For example, models/chair_0.xyz gives chair and
    // icons/items/256/lamp.abcd gives lamp; any other path gives null.
    public String getCatalogItemId() {
        if (path.startsWith(PREFIX_MODELS)) {
            return path.substring(PREFIX_MODELS.length(), path.length() - 4).replace("_0", "");
        } else if (path.startsWith(PREFIX_ICONS_ITEMS)) {
            return path.substring(PREFIX_ICONS_ITEMS.length(), path.length() - 5);
        }
        return null;
    }
}
