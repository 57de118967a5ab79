/*
 * Returns a Context whose configuration uses a requested language. wrap reads the current locale
 * through the accessor for the running API level. If the language is non-empty and differs, it
 * sets the process default locale and the configuration locale. It then builds a new configuration
 * context on API 17 and above, or updates the resources in place on older versions. Either way the
 * result is returned inside an SMContextWrapper.
 */
package com.miravex.infocamp.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public class SMContextWrapper extends ContextWrapper {
    public SMContextWrapper(Context base) {
        super(base);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getSystemLocale(Configuration config) {
        return config.getLocales().get(0);
    }

    public static Locale getSystemLocaleLegacy(Configuration config) {
        return config.locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static void setSystemLocale(Configuration config, Locale locale) {
        config.setLocale(locale);
    }

    public static void setSystemLocaleLegacy(Configuration config, Locale locale) {
        config.locale = locale;
    }

    public static ContextWrapper wrap(Context context, String language) {
        Configuration config = context.getResources().getConfiguration();
        Locale sysLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sysLocale = getSystemLocale(config);
        } else {
            sysLocale = getSystemLocaleLegacy(config);
        }
        // An empty language, or one the configuration already uses, returns the context unchanged
        // inside a wrapper.
        if (!language.equals("") && !sysLocale.getLanguage().equals(language)) {
            Locale locale = new Locale(language);
            // Changes the default Locale for the whole process, which affects formatting elsewhere
            // that passes no locale, such as Global.getDateFromTimeStamp.
            Locale.setDefault(locale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setSystemLocale(config, locale);
            } else {
                setSystemLocaleLegacy(config, locale);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // createConfigurationContext returns a new context instead of changing the one
                // passed in, so the new context must be the one returned.
                context = context.createConfigurationContext(config);
            } else {
                context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
            }
        }
        return new SMContextWrapper(context);
    }
}
