/*
 * Describes a downloadable data file by version, hash and a list of source URIs, and converts it
 * to and from JSON. The JSON constructor accepts either a "uris" array or a single "uri" string.
 * toJson always writes the array form, so a written object reads back the same way.
 */
package com.obrera.library.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Datafile {
    public final String version;
    public final String   hash;
    public final String[] uris;

    public Datafile(JSONObject json) throws JSONException {
        this(
                json.has("version") && !json.isNull ("version")? json.getString("version") : null,
                parseUris(json),
                json.has("hash") && !json.isNull ("hash") ? json.getString("hash") : null
        );
    }

    public Datafile(String version, String[] uris, String hash) {
        this.version = version;
        this.hash = hash;
        this.uris = uris;
    }

    /**
     * uris must be non-null here; arrays built by the JSON constructor always are.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("version", version);
        json.put("hash", hash);

        JSONArray array = new JSONArray();

        for (String uri : uris) {
            array.put(uri);
        }

        json.put("uris", array);

        return json;
    }

    /**
     * Uses "uris" whenever that key exists and ignores "uri". Null and empty entries are then
     * dropped, so {"uris":[null,"","b"]} gives ["b"], and a missing key gives an empty array
     * rather than null.
     */
    private static String[] parseUris(JSONObject json) throws JSONException {
        List<String> list = new ArrayList<>();

        if (json.has("uris")) {
            JSONArray array = json.getJSONArray("uris");
            for (int i = 0; i < array.length(); i++) {
                if (!array.isNull(i)) {
                    list.add(array.getString(i));
                }
            }
        } else if (json.has("uri") && !json.isNull ("uri")) {
            list.add(json.getString("uri"));
        }

        for (Iterator<String> item = list.iterator(); item.hasNext(); ) {
            String url = item.next();
            if (url == null || url.isEmpty()) {
                item.remove();
            }
        }

        return list.toArray(new String[0]);
    }
}
