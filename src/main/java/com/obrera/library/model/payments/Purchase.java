/*
 * Holds a store purchase as a signature, the raw JSON data string and a SKU name, with factories
 * for receipts, signature-checked data and bare transactions that carry only an order id. Other
 * details, such as the order id and the cancel state, are read by parsing data again on each call,
 * and unparseable data counts as an empty object. toJSON and the JSONObject constructor round-trip
 * the three fields, with the signature optional when reading.
 */
package com.obrera.library.model.payments;

import android.text.TextUtils;

import com.google.android.vending.licensing.util.Base64;

import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.SignatureSpi;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    /**
     * Returned by getOrderId when data has no orderId.
     */
    static final String ORDER_ID_INVALID = "?";

    public final String signature;
    public final String data;
    private final String sku;

    public static Purchase createForReceipt(String signature, JSONObject data, ProductSku productSku) {
        return new Purchase(signature, data.toString(), productSku.name);
    }

    public static Purchase createForData(String signature, String data, String key) {
        // Yields null when verification fails; the SKU is then taken from productId in data.
        return verify(signature, data, key) ? new Purchase(signature, data, null) : null;
    }

    public static Purchase createForTransaction(ProductSku productSku, String orderId) {
        final JSONObject json = new JSONObject();
        try {
            // A null orderId removes the key, so data becomes "{}" and getOrderId returns "?".
            json.put("orderId", orderId);
        } catch (JSONException ignored) {

        }
        return new Purchase(null, json.toString(), productSku.name);
    }

    public Purchase(JSONObject json) throws JSONException {
        // data and sku must be present, since getString throws; signature may be absent.
        this(json.has("signature") ? json.getString("signature") : null, json.getString("data"), json.getString("sku"));
    }

    private Purchase(String signature, String data, String sku) {
        this.signature = signature;
        this.data = data;
        // Without an explicit SKU, productId from data is used, or null if data has none.
        this.sku = sku != null ? sku : json(data).optString("productId", null);
    }

    // Unparseable data is treated as an empty object
    private static JSONObject json(String data) {
        try {
            return new JSONObject(data);
        } catch (JSONException exception) {
            return new JSONObject();
        }
    }

    JSONObject toJSON() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("signature", signature);
        json.put("data", data);
        json.put("sku", sku);
        return json;
    }

    public boolean getIsCanceledOrRefunded() {
        final JSONObject json = json(data);
        // A nonzero purchaseState means canceled or refunded; without that key the amazon_canceled
        // flag decides, so {"purchaseState":1} is true and {} is false.
        return json.has("purchaseState") ? json.optInt("purchaseState", 0) != 0 : json.optBoolean("amazon_canceled", false);
    }

    public String getOrderId() {
        return json(data).optString("orderId", ORDER_ID_INVALID);
    }

    public ProductSku getSku() {
        return ProductSku.get(sku);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Purchase) {
            final Purchase purchase = ((Purchase) other);
            // StringUtils.equals treats two nulls as equal, so purchases that both have no
            // signature can match.
            return StringUtils.equals(signature, purchase.signature) && StringUtils.equals(data, purchase.data) && StringUtils.equals(sku, purchase.sku);
        }
        return false;
    }

    private static boolean verify(String signature, String data, String key) {
        // Any empty input fails verification without touching the crypto APIs.
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(key) || TextUtils.isEmpty(signature)) {
            return false;
        }

        try {
            final Signature verify = Signature.getInstance("SHA1withRSA");
            // The key is Base64 of an X.509 public key, and the data bytes are checked with
            // SHA1withRSA.
            verify.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key.getBytes()))));
            verify.update(data.getBytes());
            final Method engineVerify = SignatureSpi.class.getDeclaredMethod("engineVerify", byte[].class);
            engineVerify.setAccessible(true);
            // The result comes from invoking engineVerify by reflection with the decoded
            // signature; any exception along the way yields false.
            return (Boolean) engineVerify.invoke(verify, Base64.decode(signature));
        } catch (Exception exception) {
            return false;
        }
    }
}
