/*
 * Writes settings through a SharedPreferences editor and, on save, commits and reloads the
 * language into the owning PreferencesSettings so readers see the new value.
 */
package app.settings;

import android.content.SharedPreferences;

import app.locale.Language;

public class PreferencesEditor implements Settings.Editor {
	public final PreferencesSettings settings;
	public final SharedPreferences.Editor editor;

	public PreferencesEditor(PreferencesSettings settings) {
		this.settings = settings;
		editor = settings.prefs.edit();
	}

	public Settings.Editor putLanguage(Language phoneLanguage) {
		// A null language is stored as -1, which loadLanguage reads back as null.
		editor.putInt("language", phoneLanguage == null ? -1 : phoneLanguage.ordinal());
		return this;
	}

	public void save() {
		editor.commit();
		settings.loadLanguage();
	}
}
