/*
 * Builds per-mirror download URIs and loads from them in order, returning the first success. Roots
 * whose failure ErrorMessageException.isNetworkBehindGreatWall accepts are skipped for 15 minutes.
 * The skip times live in a process-wide map guarded by synchronized. Any other error ends the load
 * at once.
 */
package com.obrera.library.services.download

import android.content.Context
import com.obrera.library.model.Datafile
import com.obrera.library.services.exceptions.ErrorMessageException

object DownloadUriManager {

    private val disabledRoots = mutableMapOf<String, Long>()

    operator fun get(datafile: Datafile?, path: String?): Array<DownloadUri>? {
        return get(datafile, path, null)
    }

    operator fun get(datafile: Datafile?, path: String?, urisDefault: Array<String>?): Array<DownloadUri>? {
        // The datafile's own mirrors take precedence; urisDefault is used only when datafile or
        // its uris is null.
        return get(datafile?.uris ?: urisDefault, path)
    }

    private operator fun get(uris: Array<String>?, path: String?): Array<DownloadUri>? {
        // Null when path is missing or no roots exist; passing that to load throws
        // DownloadUriErrorEmpty.
        return if (path != null && !uris.isNullOrEmpty())
            Array(uris.size){ DownloadUri(uris[it], path) }
        else
            null
    }

    private fun setDisabled(root: String){
        synchronized(disabledRoots){
            disabledRoots[root] = System.currentTimeMillis()
        }
    }

    private fun isDisabled(root: String): Boolean {
        val time = synchronized(disabledRoots) { disabledRoots[root] }
        // Example: a root disabled 10 minutes ago is still skipped, and after 15 minutes (900000
        // ms) it is tried again. Entries are overwritten, never removed.
        return time != null && System.currentTimeMillis() - time < 15*60*1000
    }

    @Throws(Throwable::class)
    fun <T>load(context: Context, uris: Array<DownloadUri>?, loader: DownloadUriLoader<T>): T {
        if(uris.isNullOrEmpty()) {
            throw DownloadUriErrorEmpty()
        }
        var lastError: Throwable? = null
        for(uri in uris){
            try {
                // Skipping leaves lastError untouched, so if every root is disabled the result is
                // DownloadUriErrorNoValidMirrors.
                if (isDisabled(uri.root)){
                    continue
                }

                return loader.load(uri)
            } catch (error: Throwable) {
                lastError = error
                // Only this kind of error disables the root and moves on to the next mirror.
                if (ErrorMessageException.isNetworkBehindGreatWall(context, error)){
                    setDisabled(uri.root)
                } else {
                    throw error
                }
            }
        }
        throw if(lastError == null) DownloadUriErrorNoValidMirrors() else DownloadUriError(lastError)
    }
}
