/*
 * Tracks known datafiles by version, which one is current and which matches the built-in database,
 * and persists them as one JSON string in shared preferences. Every public method except the
 * path-based getUri first runs initialize, which on its first call loads the saved record, or a
 * legacy single record, then adds an entry for the built-in database. Changes to the map or either
 * selection happen under the map's lock and are followed by save, which rewrites the whole record.
 */
package com.obrera.library.model.manager.builtin

import android.content.SharedPreferences

import com.obrera.library.model.Datafile
import com.obrera.library.model.ManagedFile
import com.obrera.library.services.Crypt
import com.obrera.library.services.download.DownloadUri
import com.obrera.library.services.download.DownloadUriManager
import com.obrera.library.services.rx.RxSubscriberEmpty

import javax.inject.Inject
import javax.inject.Singleton

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Singleton
class DatafileManager @Inject constructor(
    private val builtInDataManager: BuiltInDataManager,
    private val dataManager: DataManager,
    private val preferences: SharedPreferences
) {

    /**
     * Keyed by version, so storing a datafile replaces any earlier one with the same version.
     */
    private val datafiles: MutableMap<String, Datafile> = mutableMapOf()
    private var datafile: Datafile? = null
    private var datafileBuiltIn: Datafile? = null

    fun setCurrentDatafile(datafile: Datafile) {
        initialize()
        synchronized(datafiles) {
            this.datafiles[datafile.version] = datafile
            this.datafile = datafile

            // Keeps the built-in reference pointing at the newest instance of that version, so
            // both selections share one object.
            if (datafile.version == datafileBuiltIn?.version) datafileBuiltIn = datafile
        }
        save()

        // The result of reconnecting is discarded through an empty subscriber.
        builtInDataManager.reconnect().subscribe(RxSubscriberEmpty())
    }

    fun getCurrentDatafile(): Datafile? {
        initialize()
        return synchronized(datafiles) {
            // Falls back to the built-in datafile when none was chosen or restored.
            this.datafile ?: this.datafileBuiltIn
        }
    }

    fun getBuiltInDatafile(): Datafile? {
        initialize()
        return this.datafileBuiltIn
    }

    fun getUri(datafile: Datafile, file: ManagedFile): Array<DownloadUri> {
        return getUri(datafile, dataManager.getAssetPath(file.path))
    }


    fun getUri(datafile: Datafile, path: String): Array<DownloadUri> {
        // Uses the stored instance of that version rather than the argument; an unknown version
        // yields an empty array.
        val datafile = synchronized(datafiles) { datafiles[datafile.version] }
        datafile?.let { datafile ->
            return DownloadUriManager.get(datafile, path) ?: emptyArray()
        }
        return emptyArray()
    }

    /**
     * Replaces the stored entry and either matching selection, without changing which version is
     * current.
     */
    fun update(datafile: Datafile) {
        initialize()
        synchronized(datafiles) {
            this.datafiles[datafile.version] = datafile

            if (datafile.version == this.datafile?.version) this.datafile = datafile
            if (datafile.version == this.datafileBuiltIn?.version) this.datafileBuiltIn = datafile
        }
        save()
    }

    private fun initialize() {
        if (!initialized) {
            // Any exception while reading is swallowed, leaving whatever was loaded before it.
            try {
                if (preferences.contains(KEY_DATAFILES)) {
                    load()
                } else {
                    loadFromOldVersionRecord()?.let { datafile ->
                        synchronized(datafiles) {
                            this.datafiles[datafile.version] = datafile
                            this.datafile = datafile
                        }
                    }
                }
            } catch (ignore: Exception) { }
            try {
                val databaseId = builtInDataManager.getDatabaseVersion(true)
                datafileBuiltIn = databaseId?.let {
                    synchronized(datafiles) {
                        if (datafiles[it] == null) {
                            // A missing entry is created with no uris and the hash of the built-in
                            // database file; an existing stored entry is reused as is.
                            datafiles[it] = Datafile(databaseId, emptyArray(), Crypt.hash(builtInDataManager.getDatabaseFile(true)))
                        }
                        datafiles[it]
                    }
                }
            } catch (ignore: Exception) { }
            // Set even after failures, so loading is never retried; the following save writes the
            // new format, which moves a legacy record into the datafiles key.
            initialized = true
            save()
        }
    }

    private var initialized = false

    private fun save() {
        // Produces an object whose datafiles array holds each entry's JSON and whose current field
        // holds the chosen datafile's version.
        val o = JSONObject()
        try {
            synchronized(datafiles) {
                val a = JSONArray()
                for ((_, datafile) in datafiles.entries) {
                    a.put(datafile.toJson())
                }
                o.put(KEY_DATAFILES, a)
                o.put(KEY_CURRENT, datafile?.version)
            }
            preferences.edit().putString(KEY_DATAFILES, o.toString()).apply()
        } catch (ignore: JSONException) {
        }
    }

    private fun load() {
        // Only reached when the key exists; malformed JSON throws and initialize absorbs it.
        val o = JSONObject(preferences.getString(KEY_DATAFILES, null))
        synchronized(datafiles) {
            val a = o.getJSONArray(KEY_DATAFILES)
            for (i in 0 until a.length()) {
                val datafile = Datafile(a.getJSONObject(i))
                datafiles[datafile.version] = datafile
            }
            o.getString(KEY_CURRENT)?.let { current ->
                datafiles[current]?.let {
                    this.datafile = it
                }
            }
        }
    }

    private fun loadFromOldVersionRecord(): Datafile? {
        val json = preferences.getString("database_current", null)
        if (json != null) {
            return Datafile(JSONObject(json))
        }
        return null
    }

    companion object {
        private const val KEY_DATAFILES = "datafiles"
        private const val KEY_CURRENT = "current"
    }
}
