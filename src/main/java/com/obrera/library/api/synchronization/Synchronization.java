package com.obrera.library.api.synchronization;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exchanges the signed-in user's folders, projects and snapshots with the server.
 */
@Singleton
public class Synchronization {

    @Inject
    public Synchronization() {
    }

    public void synchronize() {
        throw new UnsupportedOperationException("not written yet");
    }
}
