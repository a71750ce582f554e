/*
 * A URL span that draws underlined in a chosen color and hands the URL to a listener on click
 * instead of opening it.
 */
package com.obrera.library.services.textspan;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

public class UrlSpanWithListener extends URLSpan {

    private final boolean linkColorAsText;
    private final OnClickListener listener;
    private final Integer linkColor;

    public interface OnClickListener {
        void onClick(String url);
    }

    public UrlSpanWithListener(String u, OnClickListener listener, Integer color, boolean includeColorAsText) {
        super(u);
        linkColorAsText = includeColorAsText;
        this.listener = listener;
        linkColor = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(true); // set to false to remove underline
        // An explicit color wins; otherwise the paint's link color is used unless
        // includeColorAsText is set, in which case the current text color is kept.
        if (linkColor != null) {
            ds.setColor(linkColor);
        } else if (!linkColorAsText) {
            ds.setColor(ds.linkColor);
        }
    }

    @Override
    public void onClick(View widget) {
        // The superclass handler is not called, so a span without a listener does nothing when
        // tapped.
        if (listener != null) {
            listener.onClick(getURL());
        }
    }
}
