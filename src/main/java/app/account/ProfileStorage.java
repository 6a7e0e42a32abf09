/*
 * Keeps the four UserProfile strings in the private preferences file named profile, writing them
 * together in save and reading them back in load. A stored email is what marks a login, both for
 * load and for isLoggedIn.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Logic for storing/loading profile information in shared
 * preferences.
 */
public class ProfileStorage implements ProfileStore {
    public final SharedPreferences prefs;

    public ProfileStorage(Context context) {
        this.prefs = context.getSharedPreferences("profile", 0);
    }

    public void save(UserProfile profile) {
        // commit writes before returning; a null field passed to putString removes that key, so it
        // reads back as null.
        prefs.edit()
            .putString("email", profile.email)
            .putString("name",  profile.name)
            .putString("phone", profile.phone)
            .putString("token", profile.authKey)
            .commit();
    }

    public UserProfile load() {
        UserProfile out = new UserProfile();
        out.email = prefs.getString("email", null);
        out.name  = prefs.getString("name",  null);
        out.phone = prefs.getString("phone", null);
        out.authKey = prefs.getString("token", null);
        // Without an email the whole profile counts as absent, even if the other keys still hold
        // values.
        return out.email == null ? null : out;
    }

    public boolean isLoggedIn() {
        return prefs.getString("email", null) != null;
    }
}
