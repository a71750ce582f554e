/*
 * Turns each purchase dialog step (page shown, item chosen, completed, failed, closed) into a
 * StatisticsEventPurchase call. Reports are filtered through getType, so only snapshot and catalog
 * product types are reported. The one exception is a completed catalog item, which is reported as
 * an unlock. Product names come from skuName, which falls back to the catalog item id. Errors are
 * sorted into a PurchaseError category before they are reported.
 */
package com.obrera.library.activity.fragment.dialog.purchase

import android.app.Application

import com.obrera.library.R
import com.obrera.library.model.manager.statistics.events.StatisticsEventPurchase
import com.obrera.library.model.manager.statistics.events.StatisticsEventPurchase.PurchaseError
import com.obrera.library.model.payments.Product
import com.obrera.library.model.payments.ProductSkuType
import com.obrera.library.model.payments.paymentmethod.googleplayinapp.GooglePlayInAppException
import com.obrera.library.services.exceptions.ErrorMessageException
import com.obrera.library.services.utility.System

import javax.inject.Inject
import javax.inject.Singleton

/**
 * A single injected instance; the Application is used to build error messages and to check whether
 * the device is online.
 */
@Singleton
class PurchaseDialogStatistics @Inject constructor(private val application: Application) {
    /**
     * Every completion and error event is tagged with this payment method.
     */
    val method: StatisticsEventPurchase.Method = StatisticsEventPurchase.Method.google

    /**
     * A type that getType does not map is dropped without any event.
     */
    fun eventPage(type: ProductSkuType) {
        getType(type)?.let { StatisticsEventPurchase.purchasePage(it) }
    }

    /**
     * A store product chosen; types that getType does not map are not reported.
     */
    fun eventItem(skuType: ProductSkuType, product: Product) {
        // With no name there is nothing to report, so the function returns before any event is
        // sent.
        val sku = product.skuName ?: return
        getType(skuType)?.let { StatisticsEventPurchase.purchaseItem(it, sku) }
    }

    fun eventComplete(skuType: ProductSkuType, product: Product?, pending: Boolean) {
        // Catalog items skip getType, which does not map TYPE_CATALOG_ITEM, and report an unlock
        // keyed by catalog item id instead.
        val isCatalog = skuType == ProductSkuType.TYPE_CATALOG_ITEM

        if (isCatalog) {
            StatisticsEventPurchase.purchaseCompletedUnlock(product?.catalogItemId)
        } else {
            getType(skuType)?.let { eventType ->
                StatisticsEventPurchase.purchaseCompleted(method, eventType, product?.skuName, pending)
            }
        }
    }

    fun eventError(skuType: ProductSkuType, product: Product?, throwable: Throwable) {
        val type = getType(skuType)
        if (type != null) {
            // The message is built once and used both for parsing Google Play errors and as the
            // text in the report.
            val errorMessage = ErrorMessageException.get(application, throwable)

            // Checks run in order: the authentication code, then the validation code, then the
            // Google Play parse. Any case left unmatched falls to the ?: branch. For example, an
            // unrecognised error while offline reports network, and the same error while online
            // reports other.
            val result = when {
                ErrorMessageException.isWithCode(throwable, R.string.purchase_requires_authentication) -> PurchaseError.sign_in_required
                ErrorMessageException.isWithCode(throwable, R.string.error_purchase_validation_failed) -> PurchaseError.validation

                else -> {
                    val errorInGooglePlay = GooglePlayInAppException.parse(errorMessage)
                    when {
                        errorInGooglePlay == null -> null
                        errorInGooglePlay.isAlreadyOwned -> PurchaseError.already_owned
                        errorInGooglePlay.isUserCanceled -> PurchaseError.user_canceled
                        else -> null
                    }
                }
            } ?: when {
                System.isOnline(application) -> PurchaseError.other
                else -> PurchaseError.network
            }

            StatisticsEventPurchase.purchaseError(method, type, product?.skuName, result, errorMessage)
        }
    }

    /**
     * A null state counts as start. Failed is checked before finished, so a state that is both
     * reports failed. A state with a product but no outcome reports sku.
     */
    fun eventClosed(state: PurchasePaymentState?) {
        val stage: StatisticsEventPurchase.Stage = when {
            state?.isFailed == true -> StatisticsEventPurchase.Stage.failed
            state?.isFinished == true -> StatisticsEventPurchase.Stage.complete
            state?.product != null -> StatisticsEventPurchase.Stage.sku
            else -> StatisticsEventPurchase.Stage.start
        }

        StatisticsEventPurchase.purchaseClosed(stage)
    }

    /**
     * Reading sku.name can throw, and any throwable falls back to catalogItemId, which may itself
     * be null.
     */
    private val Product.skuName: String?
        get() = try {
            this.sku.name
        } catch (e: Throwable) {
            this.catalogItemId
        }

    /**
     * Only snapshot and catalog types map; every other type returns null, which suppresses the
     * event.
     */
    private fun getType(skuType: ProductSkuType): StatisticsEventPurchase.Type? = when (skuType) {
        ProductSkuType.TYPE_SNAPSHOT -> StatisticsEventPurchase.Type.snapshots
        ProductSkuType.TYPE_CATALOG -> StatisticsEventPurchase.Type.catalog
        else -> null
    }
}
