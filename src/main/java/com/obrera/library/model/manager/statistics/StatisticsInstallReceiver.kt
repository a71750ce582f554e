/*
 * Handles an install broadcast. It passes the context and intent first to Google's
 * conversion-tracking InstallReceiver, and then to the application's StatisticsManager.
 */
package com.obrera.library.model.manager.statistics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.ads.conversiontracking.InstallReceiver
import com.obrera.library.application.Application

class StatisticsInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        InstallReceiver().onReceive(context, intent)

        Application.get(StatisticsManager::class.java).onInstall(context, intent)
    }
}
