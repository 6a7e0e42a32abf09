/*
 * Marker interfaces for settings and their editor, which declare no methods.
 */
package app.settings;

public interface Settings {
	interface Editor {
	}
}
