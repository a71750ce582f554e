/*
 * Keeps, for one datafile version, a local ActiveAndroid table of the files that datafile lists,
 * and decides for each one where it is stored, whether it is already on the device and how
 * urgently it should be downloaded. initialize builds the rows from a datafile database. The
 * download manager then pulls files one at a time through consumeNextToDownload and reports back
 * through setDownloaded or setDownloadFailed. Row changes and the on-demand wait queue are guarded
 * by lock. The shared DatafileState is replaced under lockState and pushed to managedFileManager
 * on every change. validate checks for a cleared cache, missing downloads and low disk space, then
 * restarts downloading.
 */
package com.obrera.library.model.manager.managedfiles

import android.content.SharedPreferences

import com.activeandroid.ActiveAndroid
import com.activeandroid.query.Delete
import com.activeandroid.query.Select
import com.activeandroid.query.Update
import com.activeandroid.util.SQLiteUtils
import com.obrera.common.utils.Dispatchers
import com.obrera.library.R
import com.obrera.library.application.Application
import com.obrera.library.model.Datafile
import com.obrera.library.model.ManagedFile
import com.obrera.library.model.User
import com.obrera.library.model.item.Item
import com.obrera.library.model.manager.DatabaseManager
import com.obrera.library.model.manager.InstallationManager
import com.obrera.library.model.manager.UserManager
import com.obrera.library.model.manager.builtin.BuiltInDataManager
import com.obrera.library.model.manager.builtin.DataManager
import com.obrera.library.model.manager.builtin.DatafileManager
import com.obrera.library.model.manager.builtin.HelperDataUpdate
import com.obrera.library.services.download.DownloadUri
import com.obrera.library.services.exceptions.ErrorMessageException
import com.obrera.library.services.utility.Formatter
import com.obrera.library.services.utility.System

import java.io.File
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.apache.commons.io.FileUtils

/**
 * Status codes used throughout: downloadStatus 0 is pending, 1 is being downloaded and 2 is
 * downloaded. storage 1 marks files fetched into the data directory through dataManager, while
 * in-catalog storage 0 files count as already on the device.
 */
class DatafileOperations(
        private val datafile: Datafile,
        private val application: Application,
        private val downloadManager: DownloadManager,
        private val builtInDataManager: BuiltInDataManager,
        private val userManager: UserManager,
        private val dataManager: DataManager,
        private val databaseManager: DatabaseManager,
        private val preferences: SharedPreferences,
        private val datafilesInitialization: DatafileInitializationRegistry,
        private val installationManager: InstallationManager,
        private val formatter: Formatter,
        private val managedFileManager: ManagedFileManager,
        private val helperDataUpdate: HelperDataUpdate,
        private val datafileManager: DatafileManager
) : DatafileOperationsInterface {

    /**
     * Guards the ManagedFile rows, maxPriority and waitForDownloadQueue; state itself is guarded
     * separately by lockState.
     */
    private val lock = Any()
    private val lockState = Any()
    private var lastValidation: Date? = null
    /**
     * True while initializeFromDatabase runs; getState and loadStatistics spin on it so they never
     * read a half-built table.
     */
    private val initializing = AtomicBoolean(false)

    /**
     * The datafile-wide download priority starts from the saved preference, defaulting to 1, and
     * the statistics start as null so the first getState loads them.
     */
    private var state = DatafileState(
            datafile,
            null,
            DownloadManager.DownloadState.IDLE,
            null,
            preferences.getInt(KEY_MANAGED_FILES_DOWNLOAD_PRIORITY, 1),
            arrayOf()
    )

    /**
     * Cache of the highest download_priority handed out; null until nextMaxPriority first queries
     * the table.
     */
    private var maxPriority: Int? = null

    /**
     * Holds "version:path" keys of on-demand requests; startDownloadOnDemand waits until its key
     * leaves this list.
     */
    private val waitForDownloadQueue = ArrayList<String>()

    init {
        // Publishes the initial state so the manager has a state for this datafile before any
        // download starts.
        managedFileManager.updateState(state!!)
    }

    /**
     * Builds the rows at most once per datafile as tracked by the registry. The statistics are
     * reloaded on every call that gets past the file check, even when no rows were rebuilt.
     */
    override fun initialize(database: File?) {
        if (database == null || !database.isFile)
            return

        synchronized(lock) {
            if (!datafilesInitialization.isInitialized(datafile)) {
                initializeFromDatabase(database)
            }
        }
        resetStatisticsCache()
    }

    /**
     * Deletes any existing rows for this version before inserting, so a rebuild never leaves
     * duplicates.
     */
    private fun initializeFromDatabase(database: File) {
        initializing.set(true)

        val loggedInUser = userManager.loggedIn
        val isPaid = userManager.getIsPaidFromAnySource(loggedInUser)

        try {
            DatabaseManager.connect(database).use { database ->
                val catalogItems = builtInDataManager.getCatalogItemIds(database).toSet()
                val catalogItemsUser = builtInDataManager.getCatalogItemNsIds(database, loggedInUser).toSet()

                Delete().from(ManagedFile::class.java).where("datafile_version = ?", datafile.version).execute<ManagedFile>()

                builtInDataManager.selectFiles(database).use {
                    val date = Date()
                    val columnHash = it.getColumnIndex("hash")
                    val columnPath = it.getColumnIndex("path")
                    val columnSize = it.getColumnIndex("size")

                    // Insert in batched transactions until the cursor is exhausted
                    while (true) {
                        // Each transaction holds up to 502 rows: count is tested before it is
                        // incremented, so the break comes after count reaches 501. The outer loop
                        // ends once a transaction inserts nothing, which means the cursor is
                        // exhausted.
                        ActiveAndroid.beginTransaction()
                        var count = 0
                        try {
                            while (it.moveToNext()) {
                                createManagedFile(
                                        it.getString(columnPath),
                                        it.getString(columnHash),
                                        it.getLong(columnSize),
                                        date, catalogItems, catalogItemsUser
                                )
                                if (count++ > 500)
                                    break
                            }
                            ActiveAndroid.setTransactionSuccessful()
                        } finally {
                            ActiveAndroid.endTransaction()
                        }
                        if (count <= 0)
                            break
                    }
                }
            }
            // Only marks the datafile initialized after every row is inserted; if an exception
            // escapes, the registry stays uninitialized and the next initialize retries.
            updateInitialization(loggedInUser, isPaid)
        } finally {
            initializing.set(false)
        }

        // Runs after the flag is cleared, so the user's ownership and paid status are rechecked
        // now that rows exist.
        resetPrioritiesIfNeeded(userManager.loggedIn)
    }

    private fun waitWhileInitializing() {
        while (initializing.get()) {
        }
    }

    /**
     * Returns false without touching the download manager when online-only was asked for and the
     * device is offline or timed out.
     */
    override suspend fun startDownload(onlyIfOnline: Boolean): Boolean {
        if (onlyIfOnline && !System.isOnLineAndNotTimedOut(application))
            return false

        downloadManager.start(this)
        return true
    }

    /**
     * Blocks the calling thread. It raises the file above every other priority, queues its key,
     * starts downloading and then yields until the file finishes or fails (key removed) or the
     * download manager goes idle. Files already downloaded or not requiring download return at
     * once.
     */
    override fun startDownloadOnDemand(path: String) {
        val key: String? = synchronized(lock) {
            val item = get(path)
            return@synchronized if (item != null && item.isDownloadRequired) {
                item.downloadPriority = nextMaxPriority()
                item.save()
                val key = getKeyForDownloadQueue(item)
                if (!waitForDownloadQueue.contains(key)) {
                    waitForDownloadQueue.add(key)
                }
                key
            } else {
                null
            }
        }

        if (key == null)
            return

        // If the download cannot start, the key is removed again so the queue does not keep a
        // request nobody will serve.
        val started = runBlocking { startDownload(true) }
        if (!started) {
            synchronized(lock) {
                waitForDownloadQueue.remove(key)
            }
            return
        }

        while (true) {
            synchronized(lock) {
                if (this.state.downloadState == DownloadManager.DownloadState.IDLE || !waitForDownloadQueue.contains(key))
                    return
            }
            Thread.yield()
        }
    }

    /**
     * Marks the file downloaded and recomputes its priority without user ownership, which lowers
     * type 1 files to 0. It then frees any on-demand waiter and adds the file's size to the
     * on-device statistics.
     */
    fun setDownloaded(file: ManagedFile) {
        synchronized(lock) {
            file.dateUpdated = Date()
            file.downloadStatus = 2
            file.downloadPriority = findDownloadPriority(file, false)
            file.save()
            setDownloadComplete(file)
        }
        updateState {
            it.mutate(it.statistics?.mutateAddFileOnDevice(file.size))
        }
    }

    /**
     * Puts the file back to pending with a recomputed priority and releases any on-demand waiter.
     * The statistics are left unchanged.
     */
    fun setDownloadFailed(file: ManagedFile) {
        synchronized(lock) {
            file.dateUpdated = Date()
            file.downloadStatus = 0
            file.downloadPriority = findDownloadPriority(file, false)
            file.save()
            setDownloadComplete(file)
        }
    }

    private fun setDownloadComplete(file: ManagedFile) {
        waitForDownloadQueue.remove(getKeyForDownloadQueue(file))
    }

    /**
     * Called when downloading begins: refreshes statistics and schedules a validation pass.
     */
    fun onDownloadStart() {
        resetStatisticsCache()
        validate()
    }

    /**
     * The first call reads MAX(download_priority) for this version, for example 2, and returns 3.
     * Later calls skip the query and return 4, 5, and so on, so each on-demand file outranks
     * earlier ones.
     */
    private fun nextMaxPriority(): Int {
        return (maxPriority ?: SQLiteUtils.intQuery(
                "SELECT MAX(download_priority) FROM " + databaseManager.getTableName(ManagedFile::class.java) + " WHERE datafile_version = ?",
                arrayOf(datafile.version))
                ).let {
            maxPriority = it + 1
            maxPriority!!
        }
    }

    private fun createManagedFile(path: String, hash: String, size: Long, date: Date, itemsCatalog: Set<String>,
                                  itemsForUser: Set<String>): Long {
        val file = ManagedFile()
        file.datafileVersion = datafile.version.toLong()
        file.hash = hash
        file.path = path
        file.size = size
        file.dateUpdated = date
        val itemId = file.catalogItemId
        // Files whose path yields no catalog item id are always treated as in the catalog.
        file.inCatalog = if (itemId != null) itemsCatalog.contains(itemId) else true
        file.storage = findStorage(file)
        file.downloadStatus = findDownloadStatus(file)
        file.downloadPriority = findDownloadPriority(file, itemsForUser)
        return file.save()
    }

    private fun updateInitialization(user: User?, paid: Boolean) {
        synchronized(lock) {
            datafilesInitialization.setInitialized(datafile, user, paid)
        }
    }

    /**
     * Ownership is true only when the file maps to a catalog item id that appears in the user's
     * item set.
     */
    private fun findDownloadPriority(file: ManagedFile, itemsForUser: Set<String>): Int {
        val itemId = file.catalogItemId
        return findDownloadPriority(file, itemId != null && itemsForUser.contains(itemId))
    }

    /**
     * Not in catalog gives 0. Type 1 files get 1 if the user owns the item and 0 otherwise. Every
     * other type gets 2.
     */
    private fun findDownloadPriority(file: ManagedFile, userOwnsItem: Boolean): Int {
        return if (!file.inCatalog)
            0
        else if (file.type == 1)
            if (userOwnsItem)
                1
            else
                0
        else
            2
    }

    /**
     * A file that is not type 1, or has no item id or an ItemNs id, gets storage 0 when
     * dataManager already has it as an asset, otherwise storage 1. Type 1 files with any other
     * item id get storage 0.
     */
    private fun findStorage(file: ManagedFile): Int {
        return if (file.type != 1 || file.catalogItemId.let { it == null || Item.isIdForItemNs(it) }) {
            if (dataManager.hasAsset(file.path, file.hash))
                0
            else
                1
        } else {
            0
        }
    }

    /**
     * Only storage 1 files already present in dataManager's cache start as downloaded; everything
     * else starts pending.
     */
    private fun findDownloadStatus(file: ManagedFile): Int {
        return if (file.storage != 1 || !dataManager.hasCachedFile(file.path, file.hash))
            0
        else
            2
    }

    /**
     * When no URI is known, the helper refreshes the URIs and the lookup is repeated once; the
     * result can still be empty.
     */
    suspend fun getDownloadUris(file: ManagedFile): Array<DownloadUri> {
        if (datafileManager.getUri(datafile, file).isEmpty())
            helperDataUpdate.updateDownloadUris()
        return datafileManager.getUri(datafile, file)
    }

    /**
     * Storage 0 files have no file in the data directory and give null.
     */
    fun getFileOnDevice(file: ManagedFile): File? {
        return if (file.storage == 1) dataManager.getFile(file.path) else null
    }

    override fun isDownloadable(path: String): Boolean {
        return get(path)?.isDownloadable ?: false
    }

    override fun isAvailable(path: String): Boolean {
        return get(path)?.isAvailable ?: false
    }

    /**
     * Rows are unique per version and path because initialization deletes the version's rows
     * before inserting.
     */
    fun get(path: String): ManagedFile? {
        return Select()
                .from(ManagedFile::class.java)
                .where("datafile_version = ? AND path = ?", datafile.version, path)
                .executeSingle()
    }

    private fun resetStatisticsCache() {
        updateState { it.mutate(loadStatistics()) }
    }

    /**
     * Runs asynchronously on the dedicated validation dispatcher, so callers never wait for the
     * disk checks.
     */
    override fun validate() {
        GlobalScope.launch(Dispatchers.backgroundManagedFileManagerValidation) {
            validateInternal()
        }
    }

    internal suspend fun validateInternal() {
        val cacheCreated = installationManager.externalCacheCreateDate

        // Skips the pass when the last validation ran after the cache was created and less than
        // one hour (3,600,000 ms) ago.
        lastValidation?.let {
            if (it.after(cacheCreated) && Date().time - it.time < 1000 * 60 * 60) {
                return
            }
        }

        var errors = ArrayList<String>()

        //Cache cleared date
        run {
            // If the cache directory was created more than 60 s after the first launch, it is
            // taken as recreated. Example: created 5 minutes after first launch gives 300,000 ms,
            // which is over 60,000, so an error is added.
            val launched = Math.max(0, cacheCreated.time - installationManager.launchFirst.time)
            if (launched > 1000 * 60) {
                errors.add(application.getString(R.string.error_cache_was_cleared_on_date, formatter.date(cacheCreated)))
            }
        }

        //Missing files in cache
        run {
            // Downloaded storage 1 rows whose file is gone are set back to pending, and priorities
            // are recomputed inside the same transaction so they can be fetched again.
            val filesMissing = ArrayList<Long>()
            val filesDownloaded = Select()
                    .from(ManagedFile::class.java)
                    .where("datafile_version = ? AND in_catalog = 1 AND storage = ? AND download_status = ?",
                            datafile.version,
                            1, 2
                    )
                    .execute<ManagedFile>()
            for (file in filesDownloaded) {
                val fileOnDevice = getFileOnDevice(file)
                if (fileOnDevice != null && !fileOnDevice.isFile) {
                    filesMissing.add(file.id)
                }
            }
            if (filesMissing.isNotEmpty()) {
                errors.add(application.getString(R.string.error_downloaded_files_missing, filesMissing.size))
                synchronized(lock) {
                    ActiveAndroid.beginTransaction()
                    try {
                        for (id in filesMissing) {
                            Update(ManagedFile::class.java)
                                    .set("download_status = ?", 0)
                                    .where("id = ?", id)
                                    .execute()
                        }
                        ActiveAndroid.setTransactionSuccessful()
                        resetPriorities(userManager.loggedIn)
                    } finally {
                        ActiveAndroid.endTransaction()
                    }
                }
                resetStatisticsCache()
            }
        }

        //Low space
        dataManager.directoryData?.parentFile?.let {
            try {
                val space = System.getFilesystemFreeSize(it)
                // The threshold is 64 MiB (67,108,864 bytes); failures reading free space are
                // ignored.
                if (space < 1024 * 1024 * 64)
                    errors.add(application.getString(R.string.error_low_free_space, FileUtils.byteCountToDisplaySize(space)))
            } catch (exception: Exception) {
                //ignore
            }
        }

        // The validation error is only set when errors were found; a clean pass leaves any earlier
        // error in place.
        if (errors.isNotEmpty()) {
            updateState { it.mutateValidationError(errors.toTypedArray()) }
        }

        lastValidation = Date()

        // Ends by restarting downloads when online, so files just reset to pending are picked up.
        startDownload(true)
    }

    /**
     * Waits for initialization and makes sure statistics are loaded before returning the current
     * snapshot.
     */
    override suspend fun getState(): DatafileState {
        waitWhileInitializing()
        getStatisticsCached()
        return synchronized(lockState) { state!! }
    }

    private fun getStatisticsCached(): DatafileStatistics? {
        return updateState {
            if (it.statistics == null) it.mutate(loadStatistics()) else it
        }.statistics
    }

    /**
     * On device means in-catalog storage 0 files plus downloaded storage 1 files. Downloadable
     * adds storage 1 files with priority above 0. Query failures leave the counts at zero.
     */
    private fun loadStatistics(): DatafileStatistics {
        waitWhileInitializing()

        val database = Application.getDatabase()
        //Files on device
        var itemsOnDeviceCount: Long = 0
        var itemsOnDeviceSize: Long = 0
        database.query(databaseManager.getTableName(ManagedFile::class.java),
                arrayOf("COUNT(id) AS total", "SUM(size) AS size"),
                "datafile_version = ? AND ((in_catalog = 1 AND storage = ?) OR (storage = ? AND download_status = ?))",
                arrayOf(datafile.version, 0.toString(), 1.toString(), 2.toString()), null, null, null, null).use {
            try {
                if (it.moveToNext()) {
                    itemsOnDeviceCount = it.getLong(0)
                    itemsOnDeviceSize = it.getLong(1)
                }
            } catch (e: Exception) {}
        }

        //Downloadable files
        var itemsDownloadableCount: Long = 0
        var itemsDownloadableSize: Long = 0
        database.query(databaseManager.getTableName(ManagedFile::class.java),
                arrayOf("COUNT(id) AS total", "SUM(size) AS size"), "datafile_version = ? AND ((in_catalog = 1 AND storage = ?) OR (storage = ? AND (download_status = ? OR download_priority > ?)))",
                arrayOf(datafile.version, 0.toString(), 1.toString(), 2.toString(),
                        0.toString()
                ), null, null, null, null).use {
            try {
                if (it.moveToNext()) {
                    itemsDownloadableCount = it.getLong(0)
                    itemsDownloadableSize = it.getLong(1)
                }
            } catch (e: Exception) {
            }
        }

        return DatafileStatistics(
                itemsDownloadableCount,
                itemsDownloadableSize,
                itemsOnDeviceCount,
                itemsOnDeviceSize
        )
    }

    /**
     * Picks one file and marks it as downloading. Any row left in status 1 from an interrupted run
     * goes back to pending first, so it can be picked again.
     */
    fun consumeNextToDownload(online: Int): ManagedFile? {
        val downloadPriority = synchronized(lockState) { state!!.downloadPriority }
        return synchronized(lock) {
            resetPrioritiesIfNeeded(userManager.loggedIn)

            Update(ManagedFile::class.java)
                    .set("download_status = ?", 0)
                    .where("download_status = ?", 1)
                    .execute()

            // Minimum item priority to pick, depending on the datafile priority and the connection
            val itemPriority = when {
                // With datafile priority 0 only files of priority 3 or more, such as on-demand
                // ones, qualify. Otherwise the minimum is 2 unless the datafile priority or online
                // is 2, in which case owned type 1 files (priority 1) qualify too.
                downloadPriority == 0 -> 3
                downloadPriority != 2 && online != 2 -> 2
                else -> 1
            }

            val item = Select()
                    .from(ManagedFile::class.java)
                    .where("datafile_version = ? AND storage = ? AND download_status = ? AND download_priority >= ?",
                            datafile.version,
                            1, 0, itemPriority
                    )
                    .orderBy("download_priority DESC")
                    .executeSingle<ManagedFile>()
            if (item != null) {
                item.downloadStatus = 1
                item.downloadStart = Date()
                item.save()
            }
            item
        }
    }

    /**
     * Does nothing before initialization; otherwise priorities are recomputed when the user or
     * paid status differs from what the registry last recorded.
     */
    private fun resetPrioritiesIfNeeded(user: User?) {
        if (!datafilesInitialization.isInitialized(datafile))
            return

        val isUserPaid = userManager.getIsPaidFromAnySource(user)
        if (!datafilesInitialization.isInitializedForUser(datafile, user, isUserPaid)) {
            resetPriorities(user)
        }
        updateInitialization(user, isUserPaid)
    }

    /**
     * Only pending in-catalog storage 1 rows under "models/" are re-evaluated. The cached
     * statistics are cleared first and reloaded at the end.
     */
    private fun resetPriorities(user: User?) {
        updateState { it.mutate(null) }
        val itemsNsForUser = builtInDataManager.getCatalogItemNsIds(datafile, user).toSet()
        val list = Select()
                .from(ManagedFile::class.java)
                .where("datafile_version = ? AND storage = ? AND in_catalog = 1 AND download_status = ? AND path LIKE ?",
                        datafile.version,
                        1,
                        0,
                        "models/%"
                )
                .execute<ManagedFile>()
        list.forEach {
            val priority = findDownloadPriority(it, itemsNsForUser)
            if (priority != it.downloadPriority) {
                it.downloadPriority = priority
                it.save()
            }
        }
        resetStatisticsCache()
    }

    /**
     * The mutator runs under lockState and its result is pushed to managedFileManager before being
     * stored, so observers receive states in the same order they are applied.
     */
    private fun updateState(mutator: (DatafileState) -> DatafileState): DatafileState {
        synchronized(lockState) {
            val state = mutator(state!!)
            managedFileManager.updateState(state)
            this@DatafileOperations.state = state
            return state
        }
    }

    fun setDownloadState(downloadState: DownloadManager.DownloadState, downloadError: ErrorMessageException?) {
        updateState { it.mutate(downloadState, downloadError) }
    }

    /**
     * Also saved to preferences, so the next instance starts with this priority.
     */
    override fun setDownloadPriority(priority: Int) {
        updateState { it.mutateDownloadPriority(priority) }
        preferences.edit().putInt(KEY_MANAGED_FILES_DOWNLOAD_PRIORITY, priority).apply()
    }

    /**
     * Lowers priority 2 to 1 in the state only; unlike setDownloadPriority, the saved preference
     * is left as it was.
     */
    fun fallbackToStandardDownloadPriority() {
        updateState {
            if (it.downloadPriority == 2)
                it.mutateDownloadPriority(1)
            else
                it
        }
    }

    /**
     * For example version 3 and path "models/a" give "3:models/a", so equal paths from different
     * versions never collide.
     */
    private fun getKeyForDownloadQueue(file: ManagedFile): String {
        return file.datafileVersion.toString() + ":" + file.path
    }

    companion object {
        const val KEY_MANAGED_FILES_DOWNLOAD_PRIORITY = "managed_files_download_priority"
    }
}
