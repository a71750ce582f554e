/*
 * Collects the injected backends into a list and wraps it in a single StatisticsBackends, so
 * callers deal with one StatisticsBackend.
 */
package com.obrera.library.model.manager.statistics;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StatisticsBackendFactory {

    @Inject
    protected StatisticsBackendDevToDev backendDevToDev;
    @Inject
    protected StatisticsBackendFacebook backendFacebook;
    @Inject
    protected StatisticsBackendAppsflyer backendAppsflyer;

    public StatisticsBackend factory () {

        ArrayList<StatisticsBackend> backends = new ArrayList<>();

        addBackends(backends);

        return new StatisticsBackends(backends);
    }

    /**
     * Adds in a fixed order, DevToDev, Facebook, then Appsflyer; a subclass can override this to
     * change the list.
     */
    protected void addBackends(List<StatisticsBackend> backends) {

        backends.add(backendDevToDev);
        backends.add(backendFacebook);
        backends.add(backendAppsflyer);
    }
}
