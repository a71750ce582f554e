/*
 * Holds no shared mutable format. Each date call builds a fresh SimpleDateFormat in Locale.US,
 * numbers follow the default locale, and user-facing dates follow the context's first configured
 * locale.
 */
package com.obrera.library.services.utility;

import android.content.Context;
import android.graphics.Color;

import androidx.core.os.ConfigurationCompat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formats and parses the values exchanged with the server and shown to the user. Server dates use
 * "yyyy-MM-dd HH:mm:ss".
 */
@Singleton
public class Formatter {

    /**
     * Used for both writing and parsing; Locale.US keeps the digits ASCII whatever the device
     * language.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final FormatterJsonParser jsonParser = new FormatterJsonParser();

    @Inject
    public Formatter() {
    }

    public String date(Date date) {
        return date == null ? "" : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * Returns null for a missing or unparsable date.
     */
    public Date date(String date) {
        if (date == null) return null;
        try {
            // Parsed in the device's default time zone, unlike timestampUtc; text after a valid
            // date is ignored, because parsing stops once the pattern is matched.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public String dateForCurrentLanguage(Context context, Date date) {
        if (date == null) return "";
        // Medium date style with short time style, in the user's locale; a null date gives the
        // empty string.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, getLocale(context)).format(date);
    }

    /**
     * Milliseconds of a server date read as UTC, or null when it cannot be parsed.
     */
    public Long timestampUtc(String date) {
        if (date == null) return null;
        final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Same text as date(String), but read as UTC, so the milliseconds do not depend on the
            // device time zone.
            return format.parse(date).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    public JSONObject json(String json) throws JSONException {
        // Encoded as UTF-8 bytes and handed to the stream parser; a null string throws
        // NullPointerException.
        return json(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    public JSONObject json(InputStream inputStream) throws JSONException {
        try {
            return jsonParser.convert(inputStream);
        } catch (IOException e) {
            // Read errors are rethrown as JSONException, so callers catch a single exception type.
            throw new JSONException(e.getMessage());
        }
    }

    public String number(int value) {
        // Grouped by the default locale, e.g. 12345 becomes 12,345 in English.
        return NumberFormat.getIntegerInstance().format(value);
    }

    public String number(long value) {
        return NumberFormat.getIntegerInstance().format(value);
    }

    public String number(float value) {
        return number((double) value);
    }

    public String number(double value) {
        // At most two fraction digits, e.g. 3.14159 becomes 3.14, while 1.5 stays 1.5.
        final NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);
        return format.format(value);
    }

    /**
     * Parses "#RRGGBB", "RRGGBB" or "#AARRGGBB" and multiplies its alpha by the given one (0 to 1);
     * null when the text is not a color.
     */
    public Integer color(String color, double alpha) {
        if (color == null) return null;
        try {
            // A missing # is added first; Color.parseColor throws IllegalArgumentException for
            // text it cannot read, which gives null below.
            final int value = Color.parseColor(color.startsWith("#") ? color : "#" + color);
            // Alpha is clamped to 0..1 and then scaled: #80FF0000 with alpha 0.5 gives round(128 *
            // 0.5) = 64.
            return Color.argb((int) Math.round(Color.alpha(value) * Math.max(0, Math.min(1, alpha))), Color.red(value), Color.green(value), Color.blue(value));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String color(int color) {
        // Alpha is dropped and RGB is written as six uppercase hex digits, e.g. 0x80FF8800 becomes
        // #FF8800.
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }

    private static Locale getLocale(Context context) {
        // With no context the default locale is used; otherwise the first locale of the context's
        // configuration.
        return context == null ? Locale.getDefault() : ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
    }
}
