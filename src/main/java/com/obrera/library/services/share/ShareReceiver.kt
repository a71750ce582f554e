/*
 * Records which app the user picked in the system share chooser. createIntentSender registers this
 * single receiver on the Application for an app-scoped action and returns an IntentSender whose
 * intent carries the share type. The chooser fires that intent with the chosen component, and
 * onReceive unregisters at once. It then logs a project or snapshot share event and a generic
 * event naming the method, while the registration state is guarded by one lock.
 */
package com.obrera.library.services.share

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.os.Build
import android.os.Bundle
import com.obrera.library.model.manager.statistics.events.StatisticsEvent
import com.obrera.library.model.manager.statistics.events.StatisticsEventGeneric
import com.obrera.library.model.manager.statistics.events.StatisticsEventProjects
import com.obrera.library.model.manager.statistics.events.StatisticsEventSnapshots
import java.util.Locale

object ShareReceiver : BroadcastReceiver() {

    private val lock = Any()

    /**
     * Application currently holding the registration, or null; changed only under lock so
     * concurrent register and unregister calls stay consistent.
     */
    private var registered: Application? = null

    override fun onReceive(context: Context, intent: Intent?) {

        // Unregisters before any check, so each registration serves one broadcast even when the
        // intent is null or has no chosen component.
        unregister()

        // EXTRA_CHOSEN_COMPONENT is delivered only from API 22 (LOLLIPOP_MR1); on older devices
        // nothing is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && intent != null) {

            val extras = intent.extras?.takeIf { it.containsKey(Intent.EXTRA_CHOSEN_COMPONENT) }
            val target = extras?.get(Intent.EXTRA_CHOSEN_COMPONENT)?.toString()

            if (target != null) {

                // valueOf throws IllegalArgumentException for a name matching no ShareType
                // constant; createIntentSender stores type.name, so the round trip matches.
                val type = intent.getStringExtra("shared_type")?.let { StatisticsEventGeneric.ShareType.valueOf(it) }

                if (type != null) {

                    if (type == StatisticsEventGeneric.ShareType.project) {
                        StatisticsEventProjects.projectsProjectAction(StatisticsEventProjects.ProjectAction.share, StatisticsEvent.Factory.FormState.success)
                    } else if (type == StatisticsEventGeneric.ShareType.snapshot) {
                        StatisticsEventSnapshots.snapshotsSnapshotAction(StatisticsEventSnapshots.Action.share, StatisticsEvent.Factory.FormState.success)
                    }

                    // the chosen component name tells which share method was picked
                    val method = target.lowercase(Locale.ENGLISH).run {
                        // Branches are tested in order, so a component containing both "facebook"
                        // and "email" counts as facebook.
                        when {
                            contains("facebook") -> StatisticsEventGeneric.ShareMethod.facebook
                            contains("sendtexttoclipboardactivity") -> StatisticsEventGeneric.ShareMethod.copy
                            contains("email") -> StatisticsEventGeneric.ShareMethod.email
                            else -> StatisticsEventGeneric.ShareMethod.other
                        }
                    }

                    StatisticsEventGeneric.shared(type, method, target)
                }
            }
        }
    }

    private fun unregister() = synchronized(lock) {
        registered?.unregisterReceiver(this)
        registered = null
    }

    /**
     * Drops any earlier registration first so at most one Application holds the receiver; the
     * nested unregister reuses the lock because synchronized is reentrant.
     */
    private fun register(activity: Activity) = synchronized(lock) {

        unregister()

        activity.application.also {
            it.registerReceiver(this, IntentFilter(getAction(activity)))
            registered = it
        }
    }

    private fun getAction(activity: Activity): String {
        // Yields "<package>/com.obrera.library.services.share.ShareReceiver_ACTION", tying the
        // action to this app.
        return activity.application.packageName + "/" + ShareReceiver::class.java.name + "_ACTION"
    }

    fun createIntentSender(activity: Activity, type: StatisticsEventGeneric.ShareType): IntentSender {

        val requestCode = 6

        val intent = Intent(getAction(activity)).apply {
            putExtra("shared_type", type.name)
            `package` = activity.packageName
        }

        register(activity)

        // With a fixed request code and FLAG_UPDATE_CURRENT, a repeat call reuses the same
        // PendingIntent and replaces its extras, so the latest shared_type arrives.
        return PendingIntent
            .getBroadcast(activity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            .intentSender
    }
}
