package com.obrera.library.services

import android.content.Context
import java.io.File

object Migration {

    /**
     * A file in the external cache directory; null when there is no such directory.
     */
    fun externalFile(context: Context, name: String): File? {
        // Only the path is built; the file need not exist.
        return ContextCache[context].directoryExternalCache?.let { File(it, name) }
    }
}
