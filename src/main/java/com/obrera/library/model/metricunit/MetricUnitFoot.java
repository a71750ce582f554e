/*
 * Shows metre values in imperial units: format divides by metres per foot, formatSquared by square
 * metres per square foot. formatWithSmall writes whole feet and remaining inches. Unit labels come
 * from the foot title string through getPrefix.
 */
package com.obrera.library.model.metricunit;

import android.content.Context;

import com.obrera.library.R;
import com.obrera.library.services.utility.Formatter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MetricUnitFoot extends MetricUnit {

    private static final float METERS_IN_FOOT = 0.3048f;
    private static final float METERS_IN_FOOT_SQUARE = 0.09290304f;

    private static final long INCH_IN_FOOT = 12;


    private final Context context;

    public MetricUnitFoot(Context context, Formatter formatter) {
        super(context, formatter, R.string.metric_unit_foot);
        this.context = context;
    }

    @Override
    public String format(float value) {
        return super.format(value / METERS_IN_FOOT, getPrefix(0));
    }

    @Override
    public String formatSquared(float value) {
        return super.format(value / METERS_IN_FOOT_SQUARE, getPrefix(1));
    }

    @Override
    public String formatWithSmall(float value) {
        try {
            // Example: 1.0 m gives 1 / 0.3048 × 12 ≈ 39.37 inches, rounded to 39, shown as 3'3".
            // HALF_UP rounds halves away from zero, so -1.0 m gives -39, which becomes -3'3". NaN
            // or an infinite value makes BigDecimal throw, and the catch rethrows with the value.
            long inches = new BigDecimal(value / METERS_IN_FOOT * INCH_IN_FOOT).setScale(0, RoundingMode.HALF_UP).longValue();
            // In right-to-left layouts the inch mark moves to the front so the marks read
            // correctly in that direction.
            return String.format(com.obrera.library.services.utility.System.isRTL(context) ? "\"%s'%s" : "%s'%s\"", formatter.number(inches / INCH_IN_FOOT), formatter.number(Math.abs(inches % INCH_IN_FOOT)));

        } catch (NumberFormatException error) {
            throw new NumberFormatException("Invalid number for format: " + value);
        }
    }
}
