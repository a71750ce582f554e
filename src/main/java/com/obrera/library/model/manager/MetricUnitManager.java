package com.obrera.library.model.manager;

import android.content.SharedPreferences;

import com.obrera.library.application.Application;
import com.obrera.library.model.metricunit.MetricUnit;
import com.obrera.library.model.metricunit.MetricUnitFoot;
import com.obrera.library.model.metricunit.MetricUnitMeter;
import com.obrera.library.services.utility.Formatter;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the unit chosen for lengths and areas; the choice is kept in the preferences. The instance
 * made by Dagger is also reachable through getInstance.
 */
@Singleton
public class MetricUnitManager {

    private static final String KEY_METRIC_UNIT = "metric_unit";
    private static final String VALUE_FOOT = "foot";
    private static final String VALUE_METER = "meter";
    private static final double CENTIMETERS_IN_INCH = 2.54;

    private static volatile MetricUnitManager instance = null;

    private final SharedPreferences preferences;
    private final Formatter formatter;
    private final MetricUnit meter;
    private final MetricUnit foot;
    private MetricUnit active;

    @Inject
    public MetricUnitManager(Application application, SharedPreferences preferences, Formatter formatter) {
        this.preferences = preferences;
        this.formatter = formatter;
        this.meter = new MetricUnitMeter(application, formatter);
        this.foot = new MetricUnitFoot(application, formatter);
        // Any stored value other than "foot", and a missing value, gives meters.
        this.active = VALUE_FOOT.equals(preferences.getString(KEY_METRIC_UNIT, VALUE_METER)) ? foot : meter;
        // Set last, so getInstance never returns a manager whose fields are still unset.
        instance = this;
    }

    /**
     * Null until Dagger has built the manager.
     */
    public static MetricUnitManager getInstance() {
        return instance;
    }

    public synchronized MetricUnit get() {
        return active;
    }

    public synchronized void set(MetricUnit metricUnit) {
        active = metricUnit;
        // apply writes in the background. Only the foot class counts as feet; any other unit is
        // stored as meters.
        preferences.edit().putString(KEY_METRIC_UNIT, metricUnit instanceof MetricUnitFoot ? VALUE_FOOT : VALUE_METER).apply();
    }

    /**
     * A length in centimeters written in the small unit of the given unit: centimeters for meters,
     * inches for feet. The unit's title for sizes names it.
     */
    public String fromCentimeters(double value, MetricUnit metricUnit) {
        // For example, 254 cm in feet units gives 100 (inches); in meters units the value stays
        // 254 (centimeters).
        return formatter.number((float) (metricUnit instanceof MetricUnitFoot ? value / CENTIMETERS_IN_INCH : value));
    }
}
