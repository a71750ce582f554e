package com.obrera.library.model.manager.builtin;

import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONObject;

import rx.Observable;

/**
 * Keeps the materials datafile (version, hash and download addresses of the materials
 * description) that the server names, and brings the local copy up to date.
 */
@Singleton
public class HelperMaterials {

    private static final String KEY_MATERIALS_DATAFILE = "materials_datafile";

    private final SharedPreferences preferences;

    @Inject
    public HelperMaterials(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public Observable<Void> update() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setMaterialsDatafile(JSONObject datafile) {
        preferences.edit().putString(KEY_MATERIALS_DATAFILE, datafile.toString()).apply();
    }
}
