/*
 * Shows, refreshes and removes one download notification, driven by calls to setDownloading. Each
 * accepted call records whether a download is running and any error. updateNotification then reads
 * the managed-file state on a background dispatcher and builds the notification on the UI
 * dispatcher. It shows either byte progress or a red error message. notificationLastUpdate and
 * notificationError carry state between these steps, and tapping the notification leads through
 * Main to onNewIntent, which opens Settings.
 */
package com.obrera.library.services.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.obrera.common.utils.Dispatchers
import com.obrera.library.R
import com.obrera.library.activity.Main
import com.obrera.library.activity.fragment.Settings
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder
import com.obrera.library.application.Application
import com.obrera.library.model.manager.MenuManager
import com.obrera.library.model.manager.managedfiles.ManagedFileManager
import com.obrera.library.services.exceptions.ErrorMessageException
import dagger.Lazy
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.io.FileUtils

@Singleton
class DownloadNotification @Inject constructor(
        private val application: Application,
        private val managedFileManager: Lazy<ManagedFileManager>,
        private val menuManager: MenuManager) {

    /**
     * Compat wrapper used for every notify and cancel of NOTIFICATION_ID.
     */
    private val notificationManager: NotificationManagerCompat

    /**
     * Null while no download runs; otherwise the time in milliseconds of the last accepted update,
     * which also makes the notification ongoing.
     */
    private var notificationLastUpdate: Long? = null
    /**
     * Error for the next rebuild only; updateNotification reads it and clears it, so each error is
     * shown once.
     */
    private var notificationError: ErrorMessageException? = null

    init {
        // Notification channels exist only from API 26; below that the builder's own priority,
        // sound and light settings apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = ContextCompat.getSystemService(application, NotificationManager::class.java)
            if (notificationManager != null){
                val mChannel = NotificationChannel(CHANNEL_ID, application.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
                // A null sound keeps frequent progress updates silent on this channel.
                mChannel.setSound(null, null);
                mChannel.description = application.getString(R.string.download)
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        notificationManager = NotificationManagerCompat.from(application)
    }

    /**
     * Example while downloading: calls at 0, 1000 and 3500 ms show updates at 0 and 3500 only. A
     * call with downloading false passes at once because the state changed, and resets the time to
     * null. An error passed with a skipped call is dropped.
     */
    fun setDownloading(downloading: Boolean, error: ErrorMessageException?){
        val notificationLastUpdate = this.notificationLastUpdate
        val downloadingPrevious = notificationLastUpdate != null
        val timeMillis = System.currentTimeMillis()
        // throttle progress updates while the downloading state stays the same
        if (notificationLastUpdate == null || downloadingPrevious != downloading || timeMillis - notificationLastUpdate > 3000) {
            this.notificationLastUpdate = if (downloading) timeMillis else null
            this.notificationError = error
            updateNotification()
        }
    }

    private fun updateNotification(){
        GlobalScope.launch(Dispatchers.UI) {
            // getState runs off the UI thread; the rest of the block runs on the UI dispatcher.
            val state = withContext(Dispatchers.background) { managedFileManager.get().getState() }
            val error = notificationError
            // Cleared before use so a later rebuild does not show the same error again.
            notificationError = null

            // Nothing to show without state, or when idle with no error; an error arriving after
            // the download stopped still gets a notification.
            if (state == null || (notificationLastUpdate == null && error == null)){
                notificationManager.cancel(NOTIFICATION_ID)
                return@launch
            }

            val builder = NotificationCompat.Builder(application, CHANNEL_ID)
                    .setContentIntent(PendingIntent.getActivity(application, 0, Intent(application, Main::class.java).apply {
                        // SINGLE_TOP delivers the tap to an existing Main on top, and the extra
                        // lets onNewIntent below recognise it.
                        this.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        this.putExtra(DOWNLOAD_NOTIFICATION, true)
                    }, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setOnlyAlertOnce(true)
                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                    .setSmallIcon(R.mipmap.logo_notification_small)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setSound(null, 0)
                    .setOngoing(notificationLastUpdate != null)
                    .setLights(
                            if(error == null) Color.GREEN else Color.RED,
                            1000, 2*1000
                    );

            if (error == null) {
                val statistics = state.statistics
                if(statistics != null) {
                    // progress is a fraction, so 0.42 gives 42 of 100.
                    builder.setProgress(100, (100 * statistics.progress).toInt(), false)
                }
                // Without statistics the title shows zero sizes and 0 percent.
                builder.setContentTitle(application.getString(
                        R.string.managed_files_download_progress,
                        FileUtils.byteCountToDisplaySize(statistics?.filesOnDeviceSize ?: 0L),
                        FileUtils.byteCountToDisplaySize(statistics?.filesSize ?: 0L),
                        Math.round(100 * (statistics?.progress ?: 0f))))
            } else {
                builder.setContentTitle(application.getString(R.string.error_managed_files_download))
                // The whole message is coloured with R.color.error.
                builder.setContentText(SpannableString(ErrorMessageException.get(application, error)).apply {
                    setSpan(ForegroundColorSpan(ContextCompat.getColor(application, R.color.error)), 0, this.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                })
            }

            notificationManager.notify(NOTIFICATION_ID, builder.build())
        }
    }

    /**
     * When no download is running the tap also clears any pending error and removes the
     * notification; either way Settings is opened with the same extra.
     */
    fun onNewIntent(intent: Intent?){
        if (intent?.hasExtra(DOWNLOAD_NOTIFICATION) == true) {

            if (notificationLastUpdate == null) {
                notificationError = null
                notificationManager.cancel(NOTIFICATION_ID)
            }

            val extra = Bundle()
            extra.putBoolean(DOWNLOAD_NOTIFICATION, true)

            ContentRequestBuilder(Settings::class.java, extra)
                    .setPrevious(menuManager.activeEvent?.let {
                        if (Settings::class.java.isAssignableFrom(it.content.fragmentClass)) it.previous else it
                    })
                    .request()
        }
    }

    companion object {
        private const val CHANNEL_ID = "downloading"
        /**
         * A fixed id, so each notify replaces the last one.
         */
        private const val NOTIFICATION_ID = 6
        const val DOWNLOAD_NOTIFICATION = "downloadNotification"
    }
}
