/*
 * Reports the JVM default locale in underscore form and the device's preferred languages as
 * comma-joined BCP 47 tags.
 */
package com.drarovex;

import android.os.LocaleList;

/** The device's locale and languages as the native runtime reads them. */
public class Locale {
    /** The device locale, e.g. "en_US" or "zh_CN". */
    public static String getDefault() {
        return java.util.Locale.getDefault().toString();
    }

    /** The user's preferred languages, most preferred first, e.g. "en-US,fr-FR". */
    public static String languages() {
        return LocaleList.getDefault().toLanguageTags();
    }
}
