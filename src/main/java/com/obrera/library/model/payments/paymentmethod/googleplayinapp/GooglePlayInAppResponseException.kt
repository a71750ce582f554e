/*
 * Turns a BillingResult into an error whose message is the error_payments string resource
 * formatted with readable text for the response code. A null result gets its own text, and
 * unlisted codes include the result's debug message.
 */
package com.obrera.library.model.payments.paymentmethod.googleplayinapp

import com.android.billingclient.api.BillingResult
import com.obrera.library.R
import com.obrera.library.services.exceptions.ErrorMessageException

class GooglePlayInAppResponseException(response: BillingResult?) : ErrorMessageException(R.string.error_payments, *arrayOf(when (response?.responseCode) {
    0x1 -> "canceled by user"
    0x2 -> "service unavailable (probably network issue)"
    0x3 -> "billing unavailable"
    0x4 -> "item is not available"
    0x5 -> "dev error"
    0x6 -> "unknown error"
    0x7 -> "item already owned"
    0x8 -> "item is not owned"
    -0x1 -> "service disconnected"
    -0x2 -> "feature not supported"
    -0x3 -> "service timeout (probably network issue or device is lagging)"
    /**
     * Zero is the OK code, reached when an OK result is thrown.
     */
    0 -> "unknown ok error"
    null -> "Empty billing response"
    else -> "unknown ${response?.debugMessage}"
}))
