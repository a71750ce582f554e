/*
 * Renders the download status of on-device managed files. update reads a DatafileState and sets
 * the button, download mode line, title, progress bar, warnings and error in one pass. The start
 * and stop listeners stored by setDownloadListeners are attached only when update runs. Listeners
 * set later therefore take effect on the next update.
 */
package com.obrera.library.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obrera.library.R
import com.obrera.library.model.manager.managedfiles.DatafileState
import com.obrera.library.model.manager.managedfiles.DownloadManager
import com.obrera.library.services.exceptions.ErrorMessageException
import org.apache.commons.io.FileUtils
import kotlin.math.floor

class ManagedFilesSettings @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val title : TextView
    private val download : ProgressBar
    private val button : Button
    private val downloadMode : TextView
    private val errorMessage : TextView
    private val warningMessage : TextView

    private var listenerStart: View.OnClickListener? = null
    private var listenerStop: View.OnClickListener? = null

    init {
        View.inflate(context, R.layout.view_settings_managed_files, this)

        orientation = VERTICAL

        button = findViewById(R.id.button)
        download = findViewById(R.id.bar)
        title = findViewById(R.id.title)
        downloadMode = findViewById(R.id.download_mode)
        errorMessage = findViewById(R.id.error_message)
        warningMessage = findViewById(R.id.warning_message)
    }

    fun update(state: DatafileState) {

        // While downloading the button stops the download. Otherwise it shows the start text but
        // gets a listener only in IDLE, leaving it with no click action in other states.
        val (buttonText, buttonListener) = if (state.downloadState == DownloadManager.DownloadState.DOWNLOADING) {
            Pair(R.string.download_stop, listenerStop)
        } else {
            Pair(R.string.download_start, listenerStart.takeIf { state.downloadState == DownloadManager.DownloadState.IDLE })
        }

        val statistics = state.statistics

        button.run {
            setOnClickListener(buttonListener)
            setText(buttonText)
            // Enabled only when statistics are known, files are still missing and no state change
            // is underway; the text color then follows isEnabled.
            isEnabled = statistics != null && statistics.isFullyDownloaded().not() && state.downloadState != DownloadManager.DownloadState.CHANGING_STATE
            setTextColor(ContextCompat.getColor(context, if (isEnabled) R.color.main_theme_color else R.color.button_disabled))
        }

        downloadMode.text = context.getString(R.string.download_mode, context.getString(
            when (state.downloadPriority) {
                0 -> R.string.download_mode_on_demand
                2 -> R.string.download_mode_on_wifi_or_mobile
                else -> R.string.download_mode_on_wifi
            }
        ))

        val titleText = context.getString(R.string.files_on_device).let { title ->
            if (statistics == null) {
                // Without statistics the bar is indeterminate and the title ends with the updating
                // text.
                download.progress = 0
                download.isIndeterminate = true
                "$title - ${context.getString(R.string.updating)}"
            } else {
                download.isIndeterminate = false
                // progress is used as a fraction: 0.456 with max 100 gives a bar value of 45 and a
                // label of 45%, both rounded down.
                download.progress = (download.max * statistics.progress).toInt()
                title + String.format(" - %1\$s / %2\$s (%3\$d%%)",
                    FileUtils.byteCountToDisplaySize(statistics.filesOnDeviceSize),
                    FileUtils.byteCountToDisplaySize(statistics.filesSize),
                    floor(100.0 * statistics.progress).toInt()
                )
            }
        }

        title.text = titleText

        // An empty validation list counts as no warning; otherwise each error becomes one line of
        // the warning text.
        state.validationError.ifEmpty { null }.also {

            if (it == null) {
                warningMessage.visibility = View.GONE
            } else {
                warningMessage.text = it.map { ErrorMessageException.getWarning(context, it) }.joinToString("\n")
                warningMessage.visibility = View.VISIBLE
            }
        }

        state.downloadError.also {
            if (it == null) {
                errorMessage.visibility = View.GONE
            } else {
                errorMessage.text = ErrorMessageException.get(context, it)
                errorMessage.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Call before update so the button for the current state gets a listener.
     */
    fun setDownloadListeners(start: OnClickListener, stop: OnClickListener) {
        listenerStart = start
        listenerStop = stop
    }
}
