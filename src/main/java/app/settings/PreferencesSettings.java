/*
 * Reads the chosen language from the "user_settings" preferences as an ordinal index and keeps it
 * in a volatile field for other threads to read.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import app.locale.Language;

public class PreferencesSettings implements Settings {
	public volatile Language language;
	public final SharedPreferences prefs;

	public PreferencesSettings(Context context) {
		prefs = context.getSharedPreferences("user_settings", 0);
		loadLanguage();
	}

	public void loadLanguage() {
		int languageValue = prefs.getInt("language", -1);
		Language[] languages = Language.values();
		// Only an index inside the enum's range maps to a language, so -1 or a stale index such as
		// 5 with three constants both give null.
		if (languageValue >= 0 && languageValue < languages.length) {
			language = languages[languageValue];
		} else {
			language = null;
		}
	}
}
