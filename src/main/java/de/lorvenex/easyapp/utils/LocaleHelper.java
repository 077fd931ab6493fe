/*
 * Keeps one language tag in the default shared preferences and applies it both as the JVM default
 * locale and as the locale of a new configuration context. onAttach reads the stored tag, falling
 * back to the device default's tag, while setLocale stores the tag first; both return a new
 * context that the caller must use, because the context passed in keeps its old configuration.
 */
package de.lorvenex.easyapp.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Keeps the chosen language (a Language's tag) and puts it on the contexts the app creates.
 */
public class LocaleHelper {
    private static final String SELECTED_LANGUAGE = "Application.Locale.Language";

    public static Context onAttach(Context context) {
        return updateResources(context, getStoredLanguage(context));
    }

    public static String getStoredLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SELECTED_LANGUAGE, Locale.getDefault().toLanguageTag());
    }

    public static Context setLocale(Context context, String languageTag) {
        // The new context is built from languageTag directly, so it does not wait for apply's
        // asynchronous write.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SELECTED_LANGUAGE, languageTag).apply();
        return updateResources(context, languageTag);
    }

    private static Context updateResources(Context context, String languageTag) {
        Locale locale = Locale.forLanguageTag(languageTag);
        Locale.setDefault(locale);
        // The configuration is copied first, so the passed context's own configuration object is
        // never modified.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
