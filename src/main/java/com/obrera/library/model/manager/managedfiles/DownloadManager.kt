/*
 * Runs one background download loop at a time for the files that a DatafileOperations object hands
 * out, and tracks its state under a single lock. start launches a coroutine that calls
 * download(operations, timeout, last) again and again. That method takes files one by one through
 * consumeNextToDownload and passes each to the file client. stop only sets a cancel flag, which is
 * checked after a file finishes. After the first failure the loop runs the datafile step and keeps
 * going, and any later failure ends the run with an error. State changes are passed on to
 * operations.setDownloadState.
 */
package com.obrera.library.model.manager.managedfiles

import com.obrera.common.utils.Dispatchers
import com.obrera.library.R
import com.obrera.library.application.Application
import com.obrera.library.model.ManagedFile
import com.obrera.library.model.manager.builtin.HelperDataUpdate
import com.obrera.library.services.download.DownloadNotification
import com.obrera.library.services.exceptions.ErrorMessageException
import com.obrera.library.services.filedownloader.BackgroundExecutorFileClient
import com.obrera.library.services.utility.System

import dagger.Lazy

import java.util.concurrent.atomic.AtomicBoolean

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Singleton
class DownloadManager @Inject constructor(
        private val application: Application,
        private val downloader: BackgroundExecutorFileClient,
        private val helperDataUpdate: Lazy<HelperDataUpdate>,
        private val downloadNotification: DownloadNotification) {

    /**
     * Only IDLE lets start begin a run; CHANGING_STATE covers the gap after start or stop until a
     * file is taken or the run ends.
     */
    enum class DownloadState {
        DOWNLOADING,
        CHANGING_STATE,
        IDLE
    }

    private val lock = Any()
    /**
     * stop sets it and download clears it with getAndSet, so one request is used up by one check.
     */
    private var cancelRequested = AtomicBoolean(false)
    private var state = DownloadState.IDLE
    /**
     * Holds the operations last passed to updateState, which stop needs in order to report
     * CHANGING_STATE.
     */
    private var stateDatafileOperations: DatafileOperations? = null

    /**
     * Does nothing while idle; otherwise the run stops only after the file in progress completes.
     */
    fun stop() {
        synchronized (lock) {
            if (state != DownloadState.IDLE) {
                stateDatafileOperations?.also { updateState(it, DownloadState.CHANGING_STATE) }
                cancelRequested.set(true)
            }
        }
    }

    /**
     * Also called while lock is already held; JVM monitors are reentrant, so the nesting does not
     * block, and setDownloadState runs under the lock.
     */
    private fun updateState(operations: DatafileOperations, state: DownloadState, error: ErrorMessageException? = null) {
        synchronized (lock) {
            this.state = state
            this.stateDatafileOperations = operations
            operations.setDownloadState(state, error)
        }
    }

    suspend fun start(operations: DatafileOperations) {

        // The state is set to CHANGING_STATE before the coroutine launches, so a second start call
        // returns at once.
        synchronized (lock) {
            if (state != DownloadState.IDLE) {
                return
            }

            updateState(operations, DownloadState.CHANGING_STATE)
        }

        GlobalScope.launch(Dispatchers.background) {
            var datafileUpdated = false
            var downloadingCount = 0

            operations.onDownloadStart()

            while (true) {
                try {

                    // Per-file timeout is 120000 ms at first and 300000 ms once the datafile step
                    // has run.
                    val measureTime = if (datafileUpdated) 5 * 60_000L else 2 * 60_000L
                    // last becomes true after 51 rounds in a row with no file; the next empty
                    // round then ends the run, about 52 polls spaced 100 ms apart.
                    val downloadCount = download(operations, measureTime, downloadingCount > 50)

                    // download has already set IDLE, either on cancel or on an empty queue with
                    // last, so no error is passed.
                    if (downloadCount == null) {
                        finishDownload(operations, null)

                        System.notifyNetworkTimeoutChange(false)
                        return@launch
                    }

                    // Any downloaded file resets the run of empty rounds.
                    downloadingCount = if (downloadCount > 0) 0 else downloadingCount + 1

                } catch (e: Throwable) {
                    if (ErrorMessageException.isNetworkTimeout(application, e)) {
                        System.notifyNetworkTimeoutChange(true)
                    }

                    // A failure after the datafile step ends the run with that error.
                    if (datafileUpdated) {
                        finishDownload(operations, createDownloadError(e))
                        return@launch
                    }

                    // updateDatafile returns quietly unless the message contains "corrupted", so
                    // the loop retries with the longer timeout either way.
                    try {
                        updateDatafile(e)
                        datafileUpdated = true
                    } catch (e2: Throwable) {
                        finishDownload(operations, createDownloadError(e2))
                        return@launch
                    }
                }

                delay(100)
            }
        }
    }

    /**
     * With a null error the state is left unchanged; this path is only reached after download set
     * IDLE.
     */
    private fun finishDownload(operations: DatafileOperations, error: ErrorMessageException?) {

        if (error != null) {
            updateState(operations, DownloadState.IDLE, error)
        }

        downloadNotification.setDownloading(false, error)
        operations.fallbackToStandardDownloadPriority()
    }

    private fun createDownloadError(error: Throwable): ErrorMessageException {
        // The out-of-space check comes first, before an existing ErrorMessageException; any other
        // throwable is wrapped with its message.
        return if (ErrorMessageException.isOutOfFreeSpace(application, error)) {
            ErrorMessageException(R.string.error_not_enough_space)
        } else if (error is ErrorMessageException) {
            error
        } else {
            ErrorMessageException(R.string.error_file_download_failed, error.message)
        }
    }

    private fun updateDatafile(error: Throwable) {

        // Only ErrorMessageException text is examined, and the "corrupted" match is
        // case-sensitive.
        val errorMessage = if (error is ErrorMessageException) ErrorMessageException.get(application, error) else null

        if (errorMessage?.contains("corrupted", false) == true) {
            try {
                helperDataUpdate.get().updateBlocking()
            } catch (e: ErrorMessageException) {
                throw e
            } catch (e: Throwable) {
                throw ErrorMessageException(R.string.error_file_download_failed, e.message + ", " + errorMessage)
            }
        }
    }

    /**
     * Returns how many files this call downloaded once the queue is empty, or null after setting
     * IDLE; a lost connection throws.
     */
    suspend fun download(operations: DatafileOperations, timeout: Long, last: Boolean): Int? {

        var downloadingCount = 0
        // A cancel request is checked after each downloaded file
        var unlock = false

        while (true) {

            // The cancel flag is checked only after a file completes, not before the first one.
            if (unlock) {
                unlock = false

                if (cancelRequested.getAndSet(false)) {
                    synchronized (lock) {
                        updateState(operations, DownloadState.IDLE, null)
                    }

                    return null
                }
            }

            val networkState = System.getOnlineState(application)

            // 0 means there is no connection
            if (networkState == 0) {
                throw ErrorMessageException(R.string.error_network, " - " + application.getString(R.string.offline))
            }

            // Taking the next file and changing state under one lock keeps stop from interleaving
            // with them.
            val next = synchronized (lock) {

                val next = operations.consumeNextToDownload(networkState)

                // Nothing is left to download
                if (next == null) {
                    if (last) {
                        updateState(operations, DownloadState.IDLE, null)
                        return null
                    }

                    return downloadingCount
                }

                downloadingCount++

                if (state == DownloadState.CHANGING_STATE) {
                    updateState(operations, DownloadState.DOWNLOADING, null)
                }

                return@synchronized next
            }

            download(operations, next, timeout)
            unlock = true
        }
    }

    /**
     * A missing device file marks the download failed without throwing; any other failure marks it
     * failed and rethrows to the loop in start.
     */
    suspend fun download(operations: DatafileOperations, file: ManagedFile, timeout: Long) {

        try {
            val fileOnDevice = operations.getFileOnDevice(file)

            if (fileOnDevice == null) {
                return operations.setDownloadFailed(file)
            }

            downloadNotification.setDownloading(true, null)
            val uris = operations.getDownloadUris(file)
            downloader.load(uris, fileOnDevice, file.hash, timeout)
            operations.setDownloaded(file)
        } catch (e: Throwable) {
            operations.setDownloadFailed(file)
            throw e
        }
    }
}
