package com.obrera.library.api.synchronization;

import com.obrera.library.model.SynchronizedModel;
import com.obrera.library.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills a synchronized model of the user from its server JSON.
 */
public interface Manager<T extends SynchronizedModel> {
    /**
     * Writes into model in place, using the given user's data.
     */
    void fromJSONObject(User user, T model, JSONObject object) throws JSONException;
}
