package com.obrera.library.model.manager;

import com.obrera.library.activity.helper.event.content.ContentRequest;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Remembers the content request shown last, so a new screen can name it as the one back returns
 * to.
 */
@Singleton
public class MenuManager {

    /**
     * Volatile because bus events and readers may run on different threads.
     */
    private volatile ContentRequest activeEvent = null;

    @Inject
    public MenuManager(Bus bus) {
        // Registering in the constructor means requests are tracked from the moment Dagger builds
        // the manager.
        bus.register(this);
    }

    @Subscribe
    public void onContentRequest(ContentRequest request) {
        activeEvent = request;
    }

    /**
     * Null until the first screen is requested.
     */
    public ContentRequest getActiveEvent() {
        return activeEvent;
    }
}
