/*
 * Holds one eagerly built AppSettings whose settings read from the application object, so
 * TelbevioApplication.instance must be non-null when this class loads.
 */
package app.settings;

import ua.com.telbevio.app.TelbevioApplication;

public class AppSettings {
	public static final AppSettings instance = new AppSettings();
	public final Settings settings;

	public static synchronized AppSettings getInstance() {
		return instance;
	}

	public AppSettings() {
		settings = new PreferencesSettings(TelbevioApplication.instance);
	}
}
