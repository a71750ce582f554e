/*
 * Helpers for putting HTML and links into TextViews. They turn resource HTML into spanned text,
 * replace its URL spans with spans that report clicks to a listener, strip clickable spans, and
 * add email and web links to plain text. setTextWithLinks sets up the TextView so the prepared
 * spans respond to taps.
 */
package com.obrera.library.services.textspan;

import android.app.Activity;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

import com.obrera.library.services.utility.StringUtils;
import com.obrera.library.widget.openlink.OpenLink;

public class SpanUtils {

    private SpanUtils() {
    }

    public static void setHtmlWithLinks(Activity activity, TextView textView, final OpenLink openLink, int resourceId) {
        setHtmlWithLinks(activity, textView, openLink, resourceId, false);
    }

    /**
     * The resource string goes through the String overload, so it is parsed as HTML before its
     * links are rewired to open through openLink.
     */
    public static void setHtmlWithLinks(Activity activity, TextView textView, final OpenLink openLink, int resourceId, boolean appOnly) {
        final CharSequence text = setClickListenersOnLinks(
                textView.getContext().getString(resourceId),
                link -> openLink.open(activity, link),
                null, appOnly, false
        );
        setTextWithLinks(textView, text);
    }

    public static void setTextWithLinks(TextView textView, CharSequence... sequences) {
        textView.setLinksClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // Clearing the auto-link mask keeps the TextView from adding its own links on setText, so
        // only the caller's spans stay clickable.
        textView.setAutoLinkMask(0);
        if (sequences.length <= 1) {
            // No sequences clears the text; a single one is set as is, keeping its spans.
            textView.setText(sequences.length == 0 ? null : sequences[0]);
        } else {
            final SpannableStringBuilder builder = new SpannableStringBuilder();
            for (CharSequence sequence : sequences) {
                builder.append(sequence);
            }
            textView.setText(builder);
        }
    }

    public static CharSequence removeLinks(CharSequence text) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        // URLSpan is a ClickableSpan, so this strips plain and listener links alike while keeping
        // the text.
        ClickableSpan[] spans = spannable.getSpans(0, text.length(), ClickableSpan.class);
        for (ClickableSpan span : spans) {
            spannable.removeSpan(span);
        }
        return spannable;
    }

    public static CharSequence setClickListenersOnLinks(CharSequence sequence, UrlSpanWithListener.OnClickListener listener, Integer color, boolean appOnly) {
        return setClickListenersOnLinks(sequence, listener, color, appOnly, false);
    }

    /**
     * Unlike the CharSequence overloads, the String overloads parse the text as HTML first.
     */
    public static CharSequence setClickListenersOnLinks(String sequence, UrlSpanWithListener.OnClickListener listener, Integer color, boolean appOnly) {
        return setClickListenersOnLinks(sequence, listener, color, appOnly, false);
    }

    public static CharSequence setClickListenersOnLinks(String sequence, UrlSpanWithListener.OnClickListener listener, Integer color, boolean appOnly, boolean includeColorAsText) {
        return setClickListenersOnLinks(StringUtils.fromHtml(sequence), listener, color, appOnly, includeColorAsText);
    }

    public static CharSequence setClickListenersOnLinks(CharSequence sequence, UrlSpanWithListener.OnClickListener listener, Integer color, boolean appOnly, boolean includeColorAsText) {

        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Spans are collected first and the builder changed afterwards, so each replacement works
        // on a known list.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            String url = span.getURL();
            if (appOnly && (url == null || !url.startsWith("p5d://"))) {
                continue;
            }
            // The new span is set before the old one is removed, because a span's start, end and
            // flags can no longer be read once it is gone.
            strBuilder.setSpan(new UrlSpanWithListener(span.getURL(), listener, color, includeColorAsText), strBuilder.getSpanStart(span), strBuilder.getSpanEnd(span), strBuilder.getSpanFlags(span));
            strBuilder.removeSpan(span);
        }
        return strBuilder;
    }

    public static CharSequence addWebAndMailToLinks(CharSequence text) {
        SpannableString spanText = new SpannableString(text);

        // Email addresses are linked first, then web URLs are linked through a filter.
        Linkify.addLinks(spanText, Linkify.EMAIL_ADDRESSES);

        // Rejects a match made of exactly two dot-separated parts whose second part, ignoring
        // case, is in the list; "photo.png" is skipped while "a.b.png" still becomes a link.
        Linkify.addLinks(spanText, Patterns.WEB_URL, null, new Linkify.MatchFilter() {
            private final String[] ignorePrefixes = new String[] { "png", "jpg", "sh", "sub", "guess" };

            @Override
            public boolean acceptMatch(CharSequence s, int start, int end) {
                String[] parts = s.subSequence(start, end).toString().split("\\.");
                if (parts.length == 2) {
                    for (String prefix : ignorePrefixes) {
                        //noinspection SimplifiableIfStatement
                        if (prefix.equals(parts[1].toLowerCase())) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }, null);

        return spanText;
    }
}
