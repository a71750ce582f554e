/*
 * Immutable file and byte counts for a datafile, with derived progress.
 */
package com.obrera.library.model.manager.managedfiles

import kotlin.math.min

class DatafileStatistics constructor(
    val files: Long,
    val filesSize: Long,
    val filesOnDevice: Long,
    val filesOnDeviceSize: Long
) {
    /**
     * Size ratio unless all files are present, e.g. 50 of 200 bytes gives 0.25.
     */
    val progress: Float = if (isFullyDownloaded()) 1f else filesOnDeviceSize.toFloat() / filesSize
    /**
     * Counts are capped at the totals.
     */
    fun mutateAddFileOnDevice(size: Long) = DatafileStatistics(
        files = files,
        filesSize = filesSize,
        filesOnDevice = min(filesOnDevice + 1, files),
        filesOnDeviceSize = min(filesOnDeviceSize + size, filesSize)
    )

    fun isFullyDownloaded(): Boolean = files == filesOnDevice
}
