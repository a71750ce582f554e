/*
 * Declares what can be done with a datafile's files; only state lookup and starting a full
 * download are suspend functions.
 */
package com.obrera.library.model.manager.managedfiles

import java.io.File

interface DatafileOperationsInterface {
    suspend fun getState(): DatafileState?
    suspend fun startDownload(onlyIfOnline: Boolean): Boolean
    fun startDownloadOnDemand(path: String)
    fun initialize(database: File?)
    fun setDownloadPriority(priority: Int)
    fun validate()

    fun isAvailable(path: String): Boolean
    fun isDownloadable(path: String): Boolean
}
