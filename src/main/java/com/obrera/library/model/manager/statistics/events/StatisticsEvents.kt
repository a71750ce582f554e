/*
 * Holds one list of event names as plain strings; "purchase", "purchase_item" and
 * "purchase_completed" match names tracked in StatisticsEventPurchase.
 */
package com.obrera.library.model.manager.statistics.events

object StatisticsEvents {
    val facebookAndAppsFlyer: List<String> = listOf(
            "authentication_sign_up_new",

            "editor",
            "editor_item_add",

            "project_created",

            "purchase",
            "purchase_item",
            "purchase_completed"
    )
}
