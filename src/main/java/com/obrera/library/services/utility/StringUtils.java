/*
 * Small helpers for showing HTML text and for joining floats into one string.
 */
package com.obrera.library.services.utility;

import android.content.Context;
import android.text.Spanned;

import androidx.core.text.HtmlCompat;

public class StringUtils {

    private StringUtils() {
    }

    public static Spanned fromHtml(String html) {
        // Null is read as empty text; legacy mode separates block elements with blank lines.
        return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    public static Spanned fromHtml(Context context, int resource) {
        return fromHtml(context.getString(resource));
    }

    public static String join(float[] values, char separator) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) builder.append(separator);
            // Uses Float's default text, e.g. {1, 2.5} with ',' gives 1.0,2.5.
            builder.append(values[i]);
        }
        return builder.toString();
    }
}
