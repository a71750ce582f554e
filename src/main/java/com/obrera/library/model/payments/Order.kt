/*
 * Wraps one purchase record: a JSON string of purchase data plus an optional signature and product
 * code, with the product, order id, token and purchase state parsed from that JSON once at
 * construction. Orders are made either by the first create, which keeps the record only if its RSA
 * signature over the raw data checks out against the given Base64 key, or by the second create,
 * which restores what toJSON wrote without any check. Missing keys or bad JSON fall back to null,
 * "?" or false instead of throwing.
 */
package com.obrera.library.model.payments

import android.text.TextUtils
import com.google.android.vending.licensing.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.SignatureSpi
import java.security.spec.X509EncodedKeySpec
import org.json.JSONException
import org.json.JSONObject

class Order(@JvmField val signature: String?, @JvmField val data: String, sku: String?) {
    /**
     * A passed-in sku takes priority; otherwise productId is read from the data, giving null when
     * the key is missing or the data isn't JSON.
     */
    private val skuName: String? = sku ?: try { JSONObject(data).getString("productId") } catch (e: JSONException) { null }
    
    private val orderId: String? = try { JSONObject(data).getString("orderId") } catch (e: JSONException) { ORDER_ID_JSON_ERROR }
    val purchaseToken: String? = try { JSONObject(data).getString("purchaseToken") } catch (e: JSONException) { null }
    /**
     * Any purchaseState other than 0 counts as canceled or refunded; a missing key or unparsable
     * data counts as neither.
     */
    val isCanceledOrRefunded: Boolean = try { val data = JSONObject(data); data.has("purchaseState") && data.getInt("purchaseState") != 0 } catch (e: JSONException) { false }

    /**
     * Looked up again on every read, so callers must be ready for MissingSkuException each time.
     */
    val sku: ProductSku @Throws(ProductSku.MissingSkuException::class) get() = ProductSku.get(skuName)
    /**
     * A null or empty order id is shown to the user as ORDER_ID_INVALID.
     */
    val orderIdForUser: String? get() = if (orderId.isNullOrEmpty()) ORDER_ID_INVALID else orderId

    fun toJSON() = JSONObject().apply { put("signature", signature); put("data", data); put("sku", skuName) }

    override fun equals(other: Any?): Boolean {
        if (other is Order) {
            // Equal purchase tokens alone make two orders equal, including when both tokens are
            // null; otherwise signature, data and sku must all match.
            return purchaseToken == other.purchaseToken || signature == other.signature && data == other.data && skuName == other.skuName
        }
        return false
    }

    companion object {

        private const val ORDER_ID_JSON_ERROR = "?"
        const val ORDER_ID_INVALID = "?"

        fun create(signature: String, data: String, publicKey: String) = if (verify(signature, data, publicKey)) Order(signature, data, null) else null

        /**
         * Signature may be absent, but data and sku must both be present or getString throws
         * JSONException.
         */
        fun create(json: JSONObject) = Order(if (json.has("signature")) json.getString("signature") else null, json.getString("data"), json.getString("sku"))

        /**
         * Returns true only when all three inputs are non-empty and the signature verifies; empty
         * input raises IllegalArgumentException, which the catch turns into false along with any
         * key, encoding or verification error.
         */
        private fun verify(signature: String?, signedData: String?, base64PublicKey: String?): Boolean {
            try {
                if (signedData == null || TextUtils.isEmpty(signedData) || base64PublicKey == null || TextUtils.isEmpty(base64PublicKey) ||
                        signature == null || TextUtils.isEmpty(signature))
                    throw IllegalArgumentException()

                val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey.toByteArray())))
                val sig = Signature.getInstance("SHA1withRSA")
                sig.initVerify(key)
                sig.update(signedData.toByteArray())

                // verification is invoked through the SPI method rather than Signature.verify
                val engineVerify = SignatureSpi::class.java.getDeclaredMethod("engineVerify", ByteArray::class.java)
                engineVerify.isAccessible = true
                return engineVerify.invoke(sig, Base64.decode(signature)) as Boolean
            } catch (e: Exception) {
            }

            return false
        }
    }
}
