/*
 * Stands in where no real datafile operations exist: it reports no state, never starts a download,
 * ignores initialize, priority and validation calls, and treats every path as unavailable but
 * downloadable.
 */
package com.obrera.library.model.manager.managedfiles

import java.io.File

object DatafileOperationsDummy: DatafileOperationsInterface {

    override suspend fun getState(): DatafileState? = null

    override suspend fun startDownload(onlyIfOnline: Boolean): Boolean {
        return false
    }

    override fun startDownloadOnDemand(path: String) = Unit
    override fun initialize(database: File?) = Unit
    override fun setDownloadPriority(priority: Int) = Unit
    override fun validate() = Unit

    override fun isAvailable(path: String) = false
    override fun isDownloadable(path: String) = true


}
