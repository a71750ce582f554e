/*
 * Fetches one mirror URI; a thrown error lets the manager decide about the next mirror.
 */
package com.obrera.library.services.download

interface DownloadUriLoader<T> {
    @Throws(Throwable::class)
    fun load(uri: DownloadUri): T
}
