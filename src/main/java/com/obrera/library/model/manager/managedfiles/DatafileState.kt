/*
 * Holds an immutable snapshot of one datafile's statistics, download state and error, priority and
 * validation errors.
 */
package com.obrera.library.model.manager.managedfiles

import com.obrera.library.model.Datafile
import com.obrera.library.services.exceptions.ErrorMessageException

class DatafileState constructor(
    val datafile: Datafile,
    val statistics: DatafileStatistics?,
    val downloadState: DownloadManager.DownloadState,
    val downloadError: ErrorMessageException?,
    val downloadPriority: Int,
    val validationError: Array<String>,
) {
    /**
     * Each mutate method returns a copy with only the named fields replaced, so earlier snapshots
     * never change.
     */
    fun mutateDownloadPriority(downloadPriority: Int) = DatafileState(datafile, statistics, downloadState, downloadError, downloadPriority, validationError)
    fun mutate(statistics: DatafileStatistics?) = DatafileState(datafile, statistics, downloadState, downloadError, downloadPriority, validationError)
    /**
     * State and error change together, so passing a null error clears the previous one.
     */
    fun mutate(downloadState: DownloadManager.DownloadState, downloadError: ErrorMessageException?) = DatafileState(datafile, statistics, downloadState, downloadError, downloadPriority, validationError)
    fun mutateValidationError(validationError: Array<String>) = DatafileState(datafile, statistics, downloadState, downloadError, downloadPriority, validationError)
}
