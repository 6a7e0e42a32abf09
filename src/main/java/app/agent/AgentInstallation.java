/*
 * Identifies this installation to the agents server. getInstallationId lazily loads a random UUID
 * from the backup_prefs preferences, creating and storing one on first use, and caches it in a
 * static field. getHash derives a salted double MD5 of that id, which is sent alongside it as the
 * hash parameter.
 */
package app.agent;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import ua.com.telbevio.app.TelbevioApplication;

public class AgentInstallation {
    public static final Uri BASE_URI = Uri.parse("https://tickets.example/agents/");
    private final static String HASH_SALT = "<hash-salt>";
    public static String installationId = null;

    /**
     * The result is md5(salt + md5(salt + id)), with each step producing 32 lowercase hex
     * characters.
     */
    public static String getHash() {
        String hashOne = md5Hex(HASH_SALT + getInstallationId());

        return md5Hex(HASH_SALT + hashOne);
    }

    public static String getInstallationId() {
        if (installationId == null) {
            Context context = TelbevioApplication.instance;

            SharedPreferences prefs = context.getSharedPreferences("backup_prefs",
                    Context.MODE_PRIVATE);
            installationId = prefs.getString("installationId", null);

            if (installationId == null) {
                installationId = UUID.randomUUID().toString();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("installationId", installationId);
                // commit() writes before returning. dataChanged() then tells Android's backup
                // service that the preferences changed, so it schedules a backup.
                editor.commit();

                BackupManager mgr = new BackupManager(context);
                mgr.dataChanged();
            }
        }

        return installationId;
    }

    public static String md5Hex(String value) {
        // UTF-8 and MD5 support are required of every Java platform, so both checked failures
        // below are rethrown as AssertionError.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes;
            try {
                bytes = value.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError(e);
            }
            digest.update(bytes);
            return com.google.common.io.BaseEncoding.base16().lowerCase().encode(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}
