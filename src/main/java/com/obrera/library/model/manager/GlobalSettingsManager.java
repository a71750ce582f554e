package com.obrera.library.model.manager;

import android.content.SharedPreferences;

import com.obrera.library.widget.editor.editor3d.shadows.ShadowMapBatch;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Settings that apply to every project, kept in the default preferences.
 */
@Singleton
public class GlobalSettingsManager {

    private static final String KEY_SHADOW_TYPE = "global_shadow_type";

    private final SharedPreferences preferences;

    @Inject
    public GlobalSettingsManager(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * One of the ShadowMapBatch shadow types; simple shadows until another type is chosen.
     */
    @ShadowMapBatch.ShadowType
    public String getShadowType() {
        // Simple shadows apply until another type is stored.
        return preferences.getString(KEY_SHADOW_TYPE, ShadowMapBatch.SHADOW_TYPE_SIMPLE);
    }
}
