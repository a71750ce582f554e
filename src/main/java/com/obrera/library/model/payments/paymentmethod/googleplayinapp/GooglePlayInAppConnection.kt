/*
 * Keeps one BillingClient built with the given purchases listener and hands it out only after a
 * billing setup has reported OK. connect reuses the setup result stored in lastResult; when there
 * is none or it wasn't OK, it starts a new connection and spins until either the setup or the
 * disconnect callback fires, then checks the stored result again. get retries connect once if the
 * first attempt throws.
 */
package com.obrera.library.model.payments.paymentmethod.googleplayinapp

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class GooglePlayInAppConnection(
        context: Context,
        listener: PurchasesUpdatedListener) {

    private val client: BillingClient

    /**
     * Written only by onBillingSetupFinished, so a disconnect callback leaves the previous result,
     * possibly null, in place.
     */
    var lastResult = AtomicReference<BillingResult?>(null)

    init {
        client = BillingClient.newBuilder(context)
                .setListener(listener)
                .enablePendingPurchases()
                .build()
    }

    fun get(): BillingClient {
        try {
            return connect()
        } catch (e: GooglePlayInAppResponseException) {
            return connect()
        }
    }

    private fun connect(): BillingClient {
        var result = lastResult.get()

        if (result == null || result.responseCode != BillingClient.BillingResponseCode.OK) {
            val ab = AtomicBoolean(false)
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    lastResult.set(result)
                    ab.set(true)
                }

                override fun onBillingServiceDisconnected() {
                    ab.set(true)
                }
            })
            // block until the billing setup callback arrives
            while (!ab.get()) { }
            result = lastResult.get()
        }

        // A disconnect before any setup finished leaves result null, which also throws here.
        if (result == null || result.responseCode != BillingClient.BillingResponseCode.OK)
            throw GooglePlayInAppResponseException(result)

        return client
    }
}
