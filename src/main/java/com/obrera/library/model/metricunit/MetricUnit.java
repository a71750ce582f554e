/*
 * Base for length units that turn a metre value into text. Subclasses convert the value and pick a
 * unit label from the localized title string, which getPrefix splits into pieces. formatWithSmall
 * defaults to plain format unless a subclass splits the value into a larger and a smaller unit.
 */
package com.obrera.library.model.metricunit;

import android.content.Context;
import android.text.TextUtils;

import com.obrera.library.R;
import com.obrera.library.services.utility.Formatter;

public abstract class MetricUnit {

    protected final Formatter formatter;

    private final int title;
    private final Context context;

    protected MetricUnit(Context context, Formatter formatter, int title) {
        this.title = title;
        // Holding the application context keeps a passed Activity from being retained.
        this.context = context.getApplicationContext();
        this.formatter = formatter;
    }

    public String formatWithSmall(float value) {
        return format(value);
    }

    public abstract String format(float value);

    public abstract String formatSquared(float value);

    protected String format(float value, final String prefix) {
        return formatter.number(value) + " " + prefix;
    }

    public String getTitle() {
        return context.getString(title);
    }

    public String getTitleForSize() {
        return getPrefix(2);
    }

    protected String getPrefix(int index) {
        // Spaces are removed, then the title is split on the separator resource, which
        // TextUtils.split treats as a regex; index 0 is the length label, 1 the area label and 2
        // the size label, and a missing piece throws ArrayIndexOutOfBoundsException.
        return TextUtils.split(getTitle().replace(" ", ""), context.getString(R.string.metric_unit_separator))[index];
    }
}
