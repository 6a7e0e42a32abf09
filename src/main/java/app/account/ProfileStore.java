package app.account;

/**
 * Marker interface for profile storage.
 */
public interface ProfileStore {
}
