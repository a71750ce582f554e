/*
 * Records purchase-flow analytics events through the track builder inherited from
 * StatisticsEvent.Factory, each method sending one fixed event name with its own property set.
 * Enum arguments are stored by their constant names, so Source.locked_item is recorded as
 * "locked_item", and renaming a constant changes the recorded value. Nullable arguments such as
 * sku and errorRaw are passed to put as they are.
 */
package com.obrera.library.model.manager.statistics.events

object StatisticsEventPurchase : StatisticsEvent.Factory() {

    fun purchase(source: Source, sourceItem: String?) {
        track("purchase") {
            put("source", source.name)
            put("source_item", sourceItem)
        }
    }

    fun purchasePage(type: Type) {
        track("purchase_page") {
            put("type", type.name)
        }
    }

    fun purchaseItem(type: Type, sku: String) {
        track("purchase_item") {
            put("type", type.name)
            put("sku", sku)
            // The "tos" property is always sent as the constant false on purchase_item events.
            put("tos", false)
        }
    }

    fun purchaseError(method: Method, type: Type, sku: String?, error: PurchaseError, errorRaw: String?) {
        track("purchase_error") {
            put("method", method.name)
            put("type", type.name)
            put("sku", sku)
            put("error", error.name)
            // The free-form errorRaw string is sent next to the PurchaseError name, so each error
            // event carries both the enum category and the raw value.
            put("error_raw", errorRaw)
        }
    }

    fun purchaseCompleted(method: Method, type: Type, sku: String?, pending: Boolean) {
        track("purchase_completed") {
            put("method", method.name)
            put("type", type.name)
            put("sku", sku)
            put("pending", pending)
        }
    }

    fun purchaseCompletedUnlock(item: String?) {
        track("purchase_completed_unlock") {
            put("item", item)
        }
    }

    fun purchaseClosed(stage: Stage) {
        track("purchase_closed") {
            // The stage name is stored under the key "state", not "stage".
            put("state", stage.name)
        }
    }

    enum class Stage { start, sku, processing, failed, complete }
    enum class Source { locked_item, locked_edit, locked_save, menu_catalog, menu_snapshots, snapshot }
    enum class Type { catalog, snapshots, textures, unlock_item }
    enum class Method { google }
    enum class PurchaseError { network, other, user_canceled, validation, sign_in_required, already_owned }
}
