/*
 * Reads and writes a data file descriptor in JSON: a version, a hash and a list of root URIs.
 * Input may carry either a "uris" array or a single "uri" string, while output always uses the
 * "uris" array.
 */
package com.obrera.library.model.manager.builtin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Datafile {

    public final String hash;
    public final String version;

    final String[] uris;

    /**
     * JSON nulls and empty strings are dropped, so the result can be empty, for example when
     * neither key is present.
     */
    private static String[] getUris(JSONObject json) throws JSONException {

        List<String> uris = new ArrayList<>();

        if (json.has("uris")) {

            JSONArray uriArray = json.getJSONArray("uris");

            for (int i = 0; i < uriArray.length(); i ++) {
                uris.add(uriArray.isNull(i) ? null : uriArray.getString(i));
            }

        } else {

            uris.add(json.has("uri") && !json.isNull("uri") ? json.getString("uri") : null);
        }

        for (Iterator<String> i = uris.iterator(); i.hasNext(); ) {
            String uri = i.next();
            if (uri == null || uri.isEmpty()) {
                i.remove();
            }
        }

        return uris.toArray(new String[0]);
    }

    /**
     * A missing or JSON-null version or hash becomes a Java null.
     */
    Datafile(JSONObject json) throws JSONException {
        this(
                json.has("version") && !json.isNull("version") ? json.getString("version") : null,
                getUris(json),
                json.has("hash") && !json.isNull("hash") ? json.getString("hash") : null
        );
    }

    Datafile(String version, String[] uris, String hash) {
        this.version = version;
        this.hash = hash;
        this.uris = uris;
    }

    JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("version", version);
        object.put("hash", hash);
        JSONArray urisArray = new JSONArray();
        // The roots written here were already filtered when read, so reading this object back
        // yields the same list.
        for (String uri : uris) {
            urisArray.put(uri);
        }
        object.put("uris", urisArray);
        return object;
    }
}
