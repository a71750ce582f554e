/*
 * Brings the user's paid state for each product type in line with a list of orders. updatePaid
 * walks the orders, noting each type that has a qualifying order, then calls
 * setNotPaidOnUserPaymentProvider for every type in TYPES that got none. setPaidForAnonymous
 * handles one order: it validates the order for a user and records it on that user's payment
 * provider, consuming the order if recording fails.
 */
package com.obrera.library.model.payments.paymentmethod

import android.app.Activity
import com.obrera.library.model.manager.UserManager
import com.obrera.library.model.payments.Order
import com.obrera.library.model.payments.ProductSku
import com.obrera.library.model.payments.ProductSkuType
import java.util.ArrayList

internal class PaymentMethodInAppPaidSetter(private val userManager: UserManager, private val paymentMethod: PaymentMethodInApp) {

    fun updatePaid(activity: Activity, valid: List<Order>) {
        val hasPaidForProvider = ArrayList<ProductSkuType>()
        for (order in valid) {
            // Any failure on one order, such as an unknown SKU, skips only that order and leaves
            // the others processed.
            try {
                if (order.isCanceledOrRefunded) {
                    continue
                }

                // A consumable catalog order counts as paid without validation; a non-consumable
                // one counts only if setPaidForAnonymous records it.
                if (order.sku.type == ProductSkuType.TYPE_CATALOG) {
                    if (!order.sku.isConsumable && !setPaidForAnonymous(activity, order)) {
                        continue
                    }
                    hasPaidForProvider.add(order.sku.type)
                    continue
                }

                if (order.sku.type == ProductSkuType.TYPE_SNAPSHOT) {
                    // Snapshot orders count only for Android-only SKUs that setPaidForAnonymous
                    // records.
                    if (order.sku.isAndroidOnly && setPaidForAnonymous(activity, order)) {
                        hasPaidForProvider.add(order.sku.type)
                    }
                }
            } catch (e: Throwable) {

            }
        }

        // types without a valid paid order are reset on the user's payment provider
        for (type in TYPES) {
            if (!hasPaidForProvider.contains(type)) {
                userManager.setNotPaidOnUserPaymentProvider(type)
            }
        }
    }

    fun setPaidForAnonymous(activity: Activity, order: Order): Boolean {
        try {
            if (order.sku.isConsumable) {
                return false
            }

            // When validation yields no user id nothing is recorded or consumed and the method
            // returns false.
            userManager.validateOrderForUser(activity, order, 0)?.let { userId ->
                if (userManager.setPaidOnUserPaymentProvider(order, userId)) {
                    return true
                }

                paymentMethod.consume(activity, order)
            }
        } catch (e: ProductSku.MissingSkuException) { }

        return false
    }

    companion object {
        private val TYPES = arrayOf(ProductSkuType.TYPE_CATALOG, ProductSkuType.TYPE_SNAPSHOT)
    }
}
