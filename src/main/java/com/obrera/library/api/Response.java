/*
 * Holds a server reply as a JSON object plus an error code and message, or a local failure with
 * code 100001 and the throwable's text.
 */
package com.obrera.library.api;

import com.obrera.library.model.manager.UserManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {

    public final int error;
    public final String errorMessage;
    public final JSONObject object;

    public Response(Throwable throwable) {
        this.object = new JSONObject();
        this.error = 100001;
        this.errorMessage = throwable.toString();
    }

    public Response(JSONObject object) throws JSONException {
        this.object = object;
        if (this.object.has("error")) {
            // getInt throws JSONException if "error" is not a number, so construction fails.
            error = this.object.getInt("error");
            errorMessage = this.object.has("errorMessage") ? this.object.getString("errorMessage") : null;
        } else {
            error = 0;
            errorMessage = null;
        }
    }

    public boolean hasError() {
        // Zero or a negative code counts as success.
        return error > 0;
    }

    public boolean hasErrorAccessDenied(UserManager userManager) {
        // Needs a logged-in user, code 403 and a message containing "Forbidden".
        return userManager.getIsLoggedIn() &&
                hasError() && error == 403 && errorMessage != null && errorMessage.contains("Forbidden");
    }
}
