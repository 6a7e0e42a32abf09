package app.agent;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backs up the preferences that keep the installation id (see AgentInstallation), so the agents
 * stay this device's after a reinstall.
 */
public class InstallationBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        addHelper("backup_prefs", new SharedPreferencesBackupHelper(this, "backup_prefs"));
    }
}
