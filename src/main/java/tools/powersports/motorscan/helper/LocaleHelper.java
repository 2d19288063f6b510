/*
 * Switches both the JVM default locale and the resource configuration of the given context to the
 * given language code. onCreate only forwards its arguments to setLocale.
 */
package tools.powersports.motorscan.helper;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleHelper {

    public static void onCreate(Context context, String defaultLanguage) {
        setLocale(context, defaultLanguage);
    }

    public static void setLocale(Context context, String language) {
        // Built from the language alone, so "de" gives a locale with no country.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }
}
