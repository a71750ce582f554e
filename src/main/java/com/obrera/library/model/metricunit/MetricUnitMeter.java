/*
 * Formats metre values as they are, adding the meter title's length label or, for areas, its area
 * label.
 */
package com.obrera.library.model.metricunit;

import android.content.Context;

import com.obrera.library.R;
import com.obrera.library.services.utility.Formatter;

public class MetricUnitMeter extends MetricUnit {

    public MetricUnitMeter(Context context, Formatter formatter) {
        super(context, formatter, R.string.metric_unit_meter);
    }

    @Override
    public String format(float value) {
        return super.format(value, getPrefix(0));
    }

    @Override
    public String formatSquared(float value) {
        return super.format(value, getPrefix(1));
    }

    @Override
    public String formatWithSmall(float value) {
        // There is no smaller unit to split into, so this is the same as format.
        return format(value);
    }
}
