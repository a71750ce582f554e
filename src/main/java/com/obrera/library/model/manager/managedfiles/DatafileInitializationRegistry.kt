/*
 * Records, per datafile version, which user and paid status a datafile was initialized for,
 * persisted as one JSON object in shared preferences and loaded lazily on first use.
 */
package com.obrera.library.model.manager.managedfiles

import android.content.SharedPreferences

import com.obrera.library.model.Datafile
import com.obrera.library.model.User

import org.json.JSONObject

class DatafileInitializationRegistry(private val preferences: SharedPreferences) {


    private val state: JSONObject by lazy { JSONObject(preferences.getString(KEY_INITIALIZED, "{}") ?: "{}") }

    fun isInitialized(datafile: Datafile) = synchronized(state) {
        state.has(datafile.version)
    }

    fun setInitialized(datafile: Datafile, user: User?, paid: Boolean) = synchronized(state) {
        // Stores "userId;paidFlag", e.g. user 42 paid gives "42;1" and no user unpaid gives ";0".
        state.put(datafile.version, "${user?.id ?: ""};${if (paid) 1 else 0}")
        preferences.edit().putString(KEY_INITIALIZED, state.toString()).apply()
    }

    fun isInitializedForUser(datafile: Datafile, user: User?, paid: Boolean) = synchronized(state) {
        state.getString(datafile.version)?.let { value ->
            if (value.isEmpty()) return@let null
            value.split(";").let { items ->
                val forUserId = items[0].let {
                    if (it.isEmpty()) null else it.toLong()
                }
                val forPaidUser = if (items.size == 2) items[1].toInt() == 1 else null
                // True only when both match: ";0" matches a null user with paid false, while
                // "42;1" fails for an unpaid user 42.
                forUserId == user?.id && forPaidUser != null && forPaidUser == paid
            }
        } ?: false
    }

    companion object {
        const val KEY_INITIALIZED = "datafiles_initialized"
    }

}
