/*
 * Carries billing failure details as colon-joined strings after a fixed prefix in the exception
 * message, so they can be rebuilt from the message text alone. create gathers seven fields from
 * Play services state, the activity result code and the result intent; parse reverses this by
 * splitting everything after the prefix on colons.
 */
package com.obrera.library.model.payments.paymentmethod.googleplayinapp

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.GoogleApiAvailability
import com.obrera.library.model.payments.ProductSku
import com.obrera.library.services.utility.System

internal class GooglePlayInAppException private constructor(vararg data: String?) : Exception("$SUFFIX${data.joinToString(":")}") {

    private val data = data
    /**
     * Index 6 is the intent's RESPONSE_CODE in create's field order; a missing field, or a null
     * one that was joined as the text null, gives null.
     */
    val responseCode: Int?
        get() = try { data[6]?.toInt() } catch (e: Throwable) { null }
    val isUserCanceled: Boolean
        get() = responseCode == 1
    val isAlreadyOwned: Boolean
        get() = responseCode == 7

    companion object {

        private const val SUFFIX = "payment failed - "

        fun parse(message: String?): GooglePlayInAppException? {
            // Returns null for a null message or one lacking the prefix; the remaining text is
            // split on every colon.
            return message?.indexOf(SUFFIX).takeIf { it != -1 }?.let { message!!.substring(it!! + SUFFIX.length).trim().split(":").toTypedArray() }?.let { GooglePlayInAppException(*it) }
        }

        fun create(context: Context, intent: Intent?,
                   resultCode: Int, sku: ProductSku?): GooglePlayInAppException {
            val gmsAvailableCode = System.isGooglePlayServicesAvailableCode(context)
            val gmsVersion = try { context.packageManager.getPackageInfo("com.google.android.gms", 0).versionCode } catch (e: Throwable) { null }
            val apiAvailableVersion = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE
            val response = intent?.takeIf { it.hasExtra("RESPONSE_CODE") }?.getIntExtra("RESPONSE_CODE", -1)

            return GooglePlayInAppException(
                sku?.name,
                gmsAvailableCode?.toString(),
                gmsVersion?.toString(),
                apiAvailableVersion.toString(),
                resultCode.toString(),
                intent?.let { "1" },
                response?.toString()
            )
        }
    }
}
