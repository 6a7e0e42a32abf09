package app.account;

/**
 * Marker interface for profile storage.
 */
public interface ProfileStore {
    void save(UserProfile profile);

    UserProfile load();
}
