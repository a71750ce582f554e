/*
 * Wraps Google Play Billing client calls for in-app products and subscriptions: looking up SKU
 * details, launching a purchase, listing, consuming and acknowledging purchases, and reporting
 * supported billing types. Every client call goes through execute, which takes the connection's
 * monitor and then the shared lock, so calls from different threads run one at a time.
 * Asynchronous client calls are made blocking: each callback fills a local list or flag and then
 * sets an AtomicBoolean, and the caller loops until that flag is true. Public list methods query
 * INAPP first, then SUBS, and concatenate the results.
 */
package com.obrera.library.model.payments.paymentmethod.googleplayinapp

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

class GooglePlayInAppRequests internal constructor(private val connection: GooglePlayInAppConnection, private val lock: Any) {

    /**
     * Purchase tokens that Play confirmed as acknowledged; acknowledge returns true for these
     * without calling the client again. Entries are only added, never removed.
     */
    private val acknowledgeCache: MutableList<String> = mutableListOf()

    // Holds the connection while the client is obtained, then runs the handler under the shared lock
    @Throws(GooglePlayInAppResponseException::class)
    private fun <T>execute(handler: (BillingClient) -> T): T = synchronized(this.connection) {
        val client = this.connection.get()
        synchronized(this.lock) {
            handler(client)
        }
    }

    /**
     * Searches both purchase types for an exact sku and signature match; any exception, including
     * a failed query, yields null.
     */
    fun find(sku: String, signature: String): Purchase? = runCatching {
        return queryPurchases().find { it.sku == sku && it.signature == signature }
    }.getOrNull()

    @Throws(IOException::class, Throwable::class)
    fun purchase(activity: Activity, sku: String) {
        // The sku is looked up as INAPP first and then as SUBS, so an INAPP entry wins; if neither
        // type knows it, an IOException is thrown before any billing flow starts.
        val details = getSkuDetails(listOf(sku)).firstOrNull() ?: throw IOException("Missing $sku")
        this.execute {
            it.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build())
        }
    }

    fun consume(data: String, signature: String): Boolean = runCatching {
        // Purchase parses data as the purchase JSON, so malformed data throws here and the method
        // returns false through getOrDefault.
        val purchase = Purchase(data, signature)
        val consumeSuccess = AtomicBoolean(false)
        val consumeReady = AtomicBoolean(false)
        this.execute {
            it.consumeAsync(
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .setDeveloperPayload(purchase.developerPayload)
                            .build(),
                    { response, purchaseToken ->
                        consumeSuccess.set(response.responseCode == BillingClient.BillingResponseCode.OK && purchaseToken == purchase.purchaseToken)
                        // Set after consumeSuccess so the waiting loop reads the final success
                        // value.
                        consumeReady.set(true)
                    }
            )
        }
        // wait for the asynchronous callback
        while (!consumeReady.get()) {}
        return consumeSuccess.get()
    }.getOrDefault(false)

    @Throws(GooglePlayInAppResponseException::class)
    fun getSkuDetails(listSku: List<String>): List<SkuDetails> {
        // For example, with ["a"] known only as a subscription, the INAPP query adds nothing and
        // the result holds the single SUBS entry.
        return getSkuDetails(listSku, BillingClient.SkuType.INAPP) + getSkuDetails(listSku, BillingClient.SkuType.SUBS)
    }

    @Throws(GooglePlayInAppResponseException::class)
    private fun getSkuDetails(listSku: List<String>, type: String): List<SkuDetails> {
        val list: MutableList<SkuDetails> = mutableListOf()
        val result = AtomicBoolean(false)
        this.execute {
            it.querySkuDetailsAsync(
                    SkuDetailsParams.newBuilder()
                            .setSkusList(listSku)
                            .setType(type)
                            .build()
            ) { response, skuDetailsList ->
                if (response != null && response.responseCode == 0) {
                    list.addAll(skuDetailsList)
                }
                // Set on every path so the waiting loop below always ends once the callback runs.
                result.set(true)
            }
        }
        // wait for the asynchronous callback
        while (!result.get()) {}
        return list
    }

    @Throws(GooglePlayInAppResponseException::class)
    fun queryPurchases(): List<Purchase> = queryPurchases(BillingClient.SkuType.INAPP) + queryPurchases(BillingClient.SkuType.SUBS)

    @Throws(GooglePlayInAppResponseException::class)
    private fun queryPurchases(type: String): List<Purchase> = this.execute {
        val result = it.queryPurchases(type)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            // Unlike the SKU and history queries, a non-OK result here raises an exception.
            throw GooglePlayInAppResponseException(result.billingResult)
        }
        // A null purchasesList makes the non-null assertion throw a NullPointerException.
        result.purchasesList
    }!!

    @Throws(GooglePlayInAppResponseException::class)
    fun queryPurchasesUnCached(): List<PurchaseHistoryRecord> {
        // Uses queryPurchaseHistoryAsync, which returns history records rather than Purchase
        // objects, INAPP records before SUBS records.
        return queryPurchasesUnCached(BillingClient.SkuType.INAPP) + queryPurchasesUnCached(BillingClient.SkuType.SUBS)
    }

    @Throws(GooglePlayInAppResponseException::class)
    private fun queryPurchasesUnCached(type: String): List<PurchaseHistoryRecord> {

        val list: MutableList<PurchaseHistoryRecord> = mutableListOf()
        val result = AtomicBoolean(false)

        this.execute {
            it.queryPurchaseHistoryAsync(
                    type,
            ) { response, records ->
                if (response.responseCode == BillingClient.BillingResponseCode.OK) {
                    list.addAll(records as Collection<PurchaseHistoryRecord>)
                }
                result.set(true)
            }
        }

        // wait for the asynchronous callback
        while (!result.get()) Thread.yield()

        return list
    }

    @Throws(GooglePlayInAppResponseException::class)
    fun getSupportedBillingTypes(): Array<String> = ArrayList<String>().apply {
        try {
            this@GooglePlayInAppRequests.execute {
                // INAPP support is inferred from the client being ready, with no separate feature
                // query.
                if (it.isReady) {
                    add(BillingClient.SkuType.INAPP)
                }
                val setupResult = it.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                // For example, a ready client without subscription support gives an array holding
                // only INAPP; a connection failure gives an empty array.
                if (setupResult != null && setupResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    add(BillingClient.SkuType.SUBS)
                }
            }
        } catch (e: GooglePlayInAppResponseException) {
            // no connection: report no supported types
        }
    }.toTypedArray()

    @Throws(GooglePlayInAppResponseException::class)
    fun acknowledge(purchase: Purchase, developerPayload: String): Boolean {
        // Cached tokens short-circuit, so repeated calls for one purchase reach Play at most until
        // the first success.
        if (purchase.purchaseToken in this.acknowledgeCache) {
            return true
        }

        val result = AtomicBoolean(false)
        val success = AtomicBoolean(false)

        try {
            this@GooglePlayInAppRequests.execute {
                it.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .setDeveloperPayload(developerPayload)
                        .build(),
                ) {
                    if (it.responseCode == BillingClient.BillingResponseCode.OK) {
                        success.set(true)
                        // Only confirmed tokens are cached, so a failed acknowledgement is
                        // attempted again on the next call.
                        this.acknowledgeCache.add(purchase.purchaseToken)
                    }
                    result.set(true)
                }
            }

            // wait for the asynchronous callback
            while (!result.get()) {}
        } catch (e: GooglePlayInAppResponseException) {
            // not acknowledged
        }

        // False when the connection could not be obtained or Play answered with a non-OK code.
        return success.get()
    }
}
