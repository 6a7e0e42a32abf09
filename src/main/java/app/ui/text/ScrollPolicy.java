/*
 * Enumerates three scroll settings; no behavior is attached to the constants here.
 */
package app.ui.text;

public enum ScrollPolicy {
    ALWAYS,

    IF_CONTENT_SCROLLS,

    NEVER
}
