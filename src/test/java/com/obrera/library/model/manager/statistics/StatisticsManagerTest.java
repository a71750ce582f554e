/*
 * Fires two events through the app's event factories and checks which of them each analytics SDK
 * recorded. The app under test is KeysApplication, whose resources answer the AppsFlyer and
 * DevToDev key string ids with fixed non-empty values. Counts taken before the events let the test
 * compare only what the events added.
 */
package com.obrera.library.model.manager.statistics;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.appsflyer.AppsFlyerLib;
import com.devtodev.core.DevToDev;
import com.obrera.library.R;
import com.obrera.library.application.HomePlannerApplication;
import com.obrera.library.model.manager.statistics.events.StatisticsEventGeneric;
import com.obrera.library.model.manager.statistics.events.StatisticsEventProjects;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Events tracked through the app's event factories reach the backends StatisticsManager gets from
 * the graph's StatisticsBackendFactory. The app ships without analytics keys, so this app has
 * keys for AppsFlyer and DevToDev; Facebook stays off (the configuration disables its logger).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StatisticsManagerTest.KeysApplication.class)
public class StatisticsManagerTest {

    @Test
    public void eventReachesTheEnabledBackendsAndOnlyListedOnesReachAppsFlyer() {
        // Events recorded during app start-up are counted first, so the check covers only the two
        // fired below.
        final int devToDevBefore = DevToDev.getCustomEvents().size();
        final int appsFlyerBefore = AppsFlyerLib.getInstance().getTrackedEvents().size();

        StatisticsEventGeneric.INSTANCE.landing();
        StatisticsEventProjects.INSTANCE.projectCreated(StatisticsEventProjects.ProjectCreatedMethod.from_scratch);

        // Both events reach DevToDev in the order they were fired. Only project_created reaches
        // AppsFlyer.
        assertEquals(Arrays.asList("landing", "project_created"), after(DevToDev.getCustomEvents(), devToDevBefore));
        assertEquals(Arrays.asList("project_created"), after(AppsFlyerLib.getInstance().getTrackedEvents(), appsFlyerBefore));
    }

    /**
     * Returns the events recorded since the count was taken, in order. subList is a view of the
     * given list.
     */
    private static List<String> after(List<String> events, int before) {
        return events.subList(before, events.size());
    }

    /**
     * The app with keys for the two analytics services.
     */
    public static class KeysApplication extends HomePlannerApplication {
        /**
         * Built on the first getResources call and returned on every later call.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                final Resources base = super.getResources();
                // Uses the same assets, display metrics and configuration as the base, so every
                // other resource resolves as it would without this override.
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public CharSequence getText(int id) {
                        // Only the two key ids are answered here. Every other id goes to the
                        // normal lookup.
                        if (id == R.string.appsflyer_key) {
                            return "appsflyer-key";
                        }
                        if (id == R.string.devtodev_app_key) {
                            return "devtodev-key";
                        }
                        return super.getText(id);
                    }
                };
            }
            return resources;
        }
    }
}
