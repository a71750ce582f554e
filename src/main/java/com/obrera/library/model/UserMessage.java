/*
 * Holds a message shown to the user, either an update prompt or a general message, with text from
 * a string resource or from a map of language codes to HTML. Instances come only from the three
 * factory methods. getContent resolves the text for the current language, and getUri picks the
 * store link for updates or the stored link otherwise.
 */
package com.obrera.library.model;

import android.content.Context;
import android.net.Uri;

import com.obrera.library.R;
import com.obrera.library.model.manager.LanguageManager;
import com.obrera.library.services.utility.AndroidApplication;
import com.obrera.library.services.utility.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class UserMessage {

    public final long id;

    private final boolean update;
    private final boolean closeable;
    private final Map<String, String> content;
    private final int contentResource;
    private final String uri;

    private UserMessage(long id, Map<String, String> content, int contentResource, String uri, boolean update, boolean closeable) {
        this.id = id;
        // The map is copied, so later changes to the caller's map don't reach the message.
        this.content = new HashMap<>(content);
        this.contentResource = contentResource;
        this.uri = uri;
        this.update = update;
        this.closeable = closeable;
    }

    public boolean isUpdate() {
        return update;
    }

    public boolean isCloseable() {
        return closeable;
    }

    /**
     * A message is sticky when it is an update or can be closed.
     */
    public boolean isSticky() {
        return update || closeable;
    }

    public CharSequence getContent(Context context, LanguageManager languageManager) {
        String contentRaw = getContentRaw(context, languageManager);
        return contentRaw == null ? null : StringUtils.fromHtml(contentRaw);
    }

    private String getContentRaw(Context context, LanguageManager languageManager) {
        // A positive resource id takes precedence over the map, and the resource is formatted with
        // the full app name as its argument.
        if (contentResource > 0) {
            return context.getString(contentResource, context.getString(R.string.app_name_full));
        }

        String contentLanguage;

        // Falls back from the current language to the default language, then to whichever entry
        // the map's iterator yields first, which for a HashMap follows no fixed order; an empty
        // map gives null.
        contentLanguage = languageManager.getLanguage(context);
        if (!content.containsKey(contentLanguage)) {
            contentLanguage = languageManager.getLanguageDefault();
            if (!content.containsKey(contentLanguage)) {
                return content.isEmpty() ? null : content.get(content.keySet().iterator().next());
            }
        }

        return content.get(contentLanguage);
    }

    public Uri getUri(Context context) {
        // Updates always point at the store and ignore the stored uri; other messages parse the
        // stored string, or give null without one.
        return update ? AndroidApplication.getStoreUri(context) : uri == null ? null : Uri.parse(uri);
    }

    public static UserMessage update(long id, boolean closable) {
        // Uses the built-in update text; the empty map is never read because the resource id is
        // positive.
        return new UserMessage(id, new HashMap<String, String>(), R.string.please_update_app, null, true, closable);
    }

    public static UserMessage update(long id, boolean closable, Map<String, String> content) {
        return new UserMessage(id, content, 0, null, true, closable);
    }

    public static UserMessage message(long id, boolean closable, Map<String, String> content, String uri) {
        return new UserMessage(id, content, 0, uri, false, closable);
    }
}
