/*
 * Verifies a license response by sending the signed data and signature to the server's payments
 * call, together with app and device details. The reply's "crypted" field is decrypted with Crypt
 * and parsed by the Formatter. The response is accepted only when the parsed success field is the
 * string "true".
 */
package com.obrera.library.services.licensing;

import android.app.Activity;

import com.google.android.vending.licensing.SignatureValidator;
import com.obrera.library.R;
import com.obrera.library.api.ObreRa;
import com.obrera.library.api.Response;
import com.obrera.library.services.Crypt;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.services.utility.AndroidApplication;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.System;

import org.json.JSONObject;

public class LicenseSignatureValidator implements SignatureValidator {

    private final ObreRa api;
    private final String packageName;
    private final int version;
    private final String deviceId;
    private final Formatter formatter;

    /**
     * Package name and version code are read once here, and each later verify call reuses them.
     */
    public LicenseSignatureValidator(Activity activity, String deviceId, ObreRa api, Formatter formatter) {
        this.packageName = activity.getPackageName();
        this.version = AndroidApplication.getApplicationVersionCode(activity);
        this.deviceId = deviceId;
        this.api = api;
        this.formatter = formatter;
    }

    @Override
    public boolean verify(String signedData, String signature) throws Throwable {
        // Describes the app and device; it is sent nested under "info" in the request body.
        JSONObject info = new JSONObject();
        info.put("application", packageName);
        info.put("application_version", version);
        info.put("operating_system", System.android());
        info.put("device", System.device());
        info.put("device_id", deviceId);

        JSONObject data = new JSONObject();
        data.put("os", "android");
        data.put("signature", signature);
        data.put("data", signedData);
        data.put("packageName", packageName);
        data.put("info", info);

        try {
            Response response = api.payments(data);

            // An error response, a missing "crypted" field or an empty decryption result all fall
            // through to false.
            if (response.hasError() == false && response.object.has("crypted")) {
                String crypted = Crypt.decrypt(response.object.getString("crypted"));
                if(crypted.isEmpty() == false) {
                    JSONObject cryptedObject = formatter.json(crypted);
                    return cryptedObject.has("success") && "true".equals(cryptedObject.getString("success"));
                }
            }
        } catch (ErrorMessageException e) {
            //Network errors are passed on to the caller
            if (ErrorMessageException.isWithCode(e, R.string.error_network)) {
                throw e;
            }
        } catch (Throwable ignore) {}
        // Other ErrorMessageExceptions and any other failures, such as JSON or decryption errors,
        // are swallowed and count as not verified.
        return false;
    }
}
