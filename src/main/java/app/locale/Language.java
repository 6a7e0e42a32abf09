/*
 * Lists the three selectable languages, each with its name in that language and the language and
 * country codes. A Locale is built from those codes the first time it is asked for.
 */
package app.locale;

import java.util.Locale;

public enum Language {

    UKRAINIAN("Українська", "uk", "UA"), RUSSIAN("Русский", "ru", "RU"), ENGLISH("English", "en",
            "US");

    public final String displayName;
    public final String languageCode;
    public final String countryCode;
    public Locale locale;

    private Language(final String displayName, final String languageCode, final String countryCode) {
        this.displayName = displayName;
        this.languageCode = languageCode;
        this.countryCode = countryCode;
    }

    /**
     * Builds the Locale on the first call and stores it in the field, so later calls return the
     * same object; for example, ENGLISH yields en_US.
     */
    public Locale getLocale() {
        if (locale == null) {
            locale = new Locale(languageCode, countryCode);
        }

        return locale;
    }

}
