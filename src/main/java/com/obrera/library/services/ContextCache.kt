package com.obrera.library.services

import android.content.Context
import java.io.File

/**
 * Directories of the application context, looked up once (each lookup touches the disk).
 */
class ContextCache private constructor(context: Context) {

    /**
     * The external cache directory, or the internal one when external storage is not available.
     */
    val directoryExternalCache: File? = context.externalCacheDir ?: context.cacheDir

    companion object {

        @Volatile
        private var instance: ContextCache? = null

        @JvmStatic
        operator fun get(context: Context): ContextCache {
            // Double-checked: instance is volatile, so a reader outside the lock sees a fully
            // built cache.
            return instance ?: synchronized(this) {
                // The application context is kept so no activity is held; the first call's
                // directories serve the whole process.
                instance ?: ContextCache(context.applicationContext ?: context).also { instance = it }
            }
        }
    }
}
