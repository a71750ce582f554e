package com.obrera.library.model.manager;

import com.obrera.library.application.ApplicationConfiguration;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Where realistic renders are made is settled only by the app's configuration.
 */
@Singleton
public class SnapshotManager {

    private final ApplicationConfiguration configuration;

    @Inject
    public SnapshotManager(ApplicationConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Realistic renders are made on the server only when the app enables cloud rendering.
     */
    public boolean canRenderOnServer() {
        return configuration.enableRenderOnCloud();
    }
}
