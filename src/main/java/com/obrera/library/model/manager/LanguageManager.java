/*
 * Maps the device locale onto one of the languages the app's data is translated into. The chosen
 * code picks the localized column from a cursor and the matching Language row from
 * BuiltInDataManager. Every lookup goes through getLanguage, which falls back to the first entry
 * of LANGUAGES when the locale is not in the list.
 */
package com.obrera.library.model.manager;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;

import com.obrera.library.model.Language;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import dagger.Lazy;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LanguageManager extends Manager {

    /**
     * The codes double as column-name suffixes, for example name_zh_hans, and the first entry is
     * the default.
     */
    private static final String[] LANGUAGES = new String[]{"en", "ru", "de", "es", "fr", "pt", "it", "zh_hans", "zh_hant", "ja", "ar"};
    private final Lazy<BuiltInDataManager> builtInDataManager;

    @Inject
    public LanguageManager(final Lazy<BuiltInDataManager> builtInDataManager) {
        this.builtInDataManager = builtInDataManager;
    }

    public Locale getLocale(final Context context) {
        final Configuration config = context.getResources().getConfiguration();
        // Before API 24 only the single configuration locale exists; from API 24 on, the first
        // locale of the list is used.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? config.locale : config.getLocales().get(0);
    }

    public Integer getLanguageId(final Context context) {
        return getLanguageModel(context).id;
    }

    public String getLanguage(final Context context) {
        final Locale locale = getLocale(context);
        String language = locale.getLanguage();
        // Chinese is split by country: TW, HK and MO give zh_hant, and any other country,
        // including none, gives zh_hans. Example: zh-CN gives zh_hans, and pt-BR gives pt because
        // only the language part is compared.
        if ("zh".equals(language)) {
            switch (locale.getCountry()) {
                case "TW": // Chinese (Traditional) / Taiwan
                case "HK": // Chinese (Traditional) / Hong Kong
                case "MO": // Chinese (Traditional) / Macao
                    language = language + "_hant";
                    break;
                default:
                    language = language + "_hans";
                    break;
            }
        }

        for (final String l : LANGUAGES) {
            if (l.equals(language)) return language;
        }

        return getLanguageDefault();
    }

    public String getLanguageDefault() {
        return LANGUAGES[0];
    }

    public Map<String, String> getValueTranslations(final String column, final Context context, final Cursor cursor){
        final Map<String, String> map = new HashMap<>();
        // Because getColumnIndex falls back to the default column, a language without its own
        // column still gets an entry, holding the default-language value.
        for (final String language : LANGUAGES) {
            final int index = getColumnIndex(column, language, cursor);
            if (index != -1) {
                map.put(language, cursor.getString(index));
            }
        }
        return map;
    }

    public int getColumnIndex(final String column, final Context context, final Cursor cursor) {
        return getColumnIndex(column, getLanguage(context), cursor);
    }

    private String getColumnName(final String column, final String language) {
        return column + "_" + language;
    }

    private int getColumnIndex(final String column, final String language, final Cursor cursor) {
        final int index = cursor.getColumnIndex(getColumnName(column, language));
        // -1 from both lookups means that neither the localized column nor the default column
        // exists.
        return index == -1 ? cursor.getColumnIndex(getColumnName(column, getLanguageDefault())) : index;
    }

    private Language getLanguageModel(final Context context) {
        final Language language = builtInDataManager.get().getLanguage(getLanguage(context));
        // If the data has no row for the chosen code, the default language's row is used, and
        // getLanguageId reads its id from that row.
        return language == null ? builtInDataManager.get().getLanguage(getLanguageDefault()) : language;
    }
}
