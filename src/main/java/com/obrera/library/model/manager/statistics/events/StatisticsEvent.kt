/*
 * Builds named statistics events and passes each to the StatisticsManager returned by
 * Application.get. Event objects extend the nested Factory and call track with a builder lambda
 * that fills the parameters. Form events share the state and error keys that putForm writes.
 */
package com.obrera.library.model.manager.statistics.events

import com.obrera.library.application.Application
import com.obrera.library.model.manager.statistics.StatisticsManager

open class StatisticsEvent protected constructor(val name: String, val parameters: Map<String, Any?>) {
    open class Factory {
        protected fun track(name: String, parameters: (MutableMap<String, Any?>.()->Unit)? = null) {
            val manager = Application.get(StatisticsManager::class.java)
            // LinkedHashMap keeps the parameters in the order the builder inserts them.
            val map = LinkedHashMap<String, Any?>()
            // With no builder, the event is sent with an empty map.
            parameters?.invoke(map)
            manager.trackEvent(StatisticsEvent(name, map))
        }

        protected fun trackForm(name: String, state: FormState, error: FormError?) = track(name) { putForm(this, state, error) }

        protected fun putForm(map: MutableMap<String, Any?>, state: FormState?, error: FormError?, putError: Boolean = true) {
            // A null state writes neither key. With putError false, only state is written.
            // Otherwise error is stored as given, so a null error still adds the key.
            if (state != null) {
                map["state"] = state.name
                if (putError) map["error"] = error
            }
        }

        enum class FormError {
            network,
            other
        }

        enum class FormState {
            open,
            submit,
            success,
            error
        }
    }
}
