/*
 * Combines several statistics backends into one: each lifecycle, tracking, clear and install call
 * is passed on unchanged to every wrapped backend that was enabled when this object was built.
 * Every override sends its call through execute, which keeps the constructor's list order, so
 * backends always see calls in the same sequence.
 */
package com.obrera.library.model.manager.statistics

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.obrera.library.model.manager.statistics.events.StatisticsEvent
import com.obrera.library.model.payments.Product

class StatisticsBackends(backends: List<StatisticsBackend>) : StatisticsBackend {
    /**
     * Set once in init. A backend that becomes disabled later still receives calls, and one
     * enabled later never does.
     */
    private val backends: Array<StatisticsBackend>

    /**
     * Returns true even when no backends are wrapped, so this combined object passes any isEnabled
     * filter, including its own.
     */
    override fun isEnabled(): Boolean {
        return true
    }

    override fun onCreate(activity: Activity) {
        execute { listener -> listener.onCreate(activity) }
    }

    override fun onNewIntent(intent: Intent) {
        execute { listener -> listener.onNewIntent(intent) }
    }

    override fun onStart() {
        execute { listener -> listener.onStart() }
    }

    override fun onResume(activity: Activity) {
        execute { listener -> listener.onResume(activity) }
    }

    override fun onPause(activity: Activity) {
        execute { listener -> listener.onPause(activity) }
    }

    override fun onStop() {
        execute { obj -> obj.onStop() }
    }

    override fun trackPurchase(activity: Activity, model: Product, transactionId: String?) {
        execute { listener -> listener.trackPurchase(activity, model, transactionId) }
    }

    override fun trackScreen(screenName: String) {
        execute { listener -> listener.trackScreen(screenName) }
    }

    override fun trackPurchaseUnlock(id: String, action: String) {
        execute { listener -> listener.trackPurchaseUnlock(id, action) }
    }

    override fun trackEvent(event: StatisticsEvent) {
        execute { listener -> listener.trackEvent(event) }
    }

    override fun clear() {
        execute { obj -> obj.clear() }
    }

    override fun onInstall(context: Context?, intent: Intent?) {
        execute { listener -> listener.onInstall(context, intent) }
    }

    /**
     * If one backend throws, the loop ends, so the backends after it miss that call.
     */
    private fun execute(function: (StatisticsBackend) -> Unit) {
        for (backend in backends) {
            function(backend)
        }
    }

    init {
        // only backends enabled at construction time receive calls
        this.backends = backends.filter { it.isEnabled() }.toTypedArray()
    }
}
