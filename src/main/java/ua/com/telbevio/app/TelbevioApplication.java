package ua.com.telbevio.app;

import android.app.Application;

import app.db.AppDatabaseHelper;
import app.report.NavigationReportSender;
import app.settings.AppSettings;
import app.settings.Settings;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Holds the process-wide instance and database helper; crash reports go out through
 * NavigationReportSender.
 */
@ReportsCrashes(formUri = "https://booking.example/crash_report")
public class TelbevioApplication extends Application {
    public static TelbevioApplication instance;
    public static AppDatabaseHelper databaseHelper;

    public static TelbevioApplication getInstance() {
        return instance;
    }

    public static Settings getConfig() {
        return AppSettings.getInstance().settings;
    }

    public AppDatabaseHelper getHelper() {
        return databaseHelper;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        databaseHelper = new AppDatabaseHelper(this);
        ACRA.init(this);
        ACRA.getErrorReporter().setReportSender(new NavigationReportSender());
    }
}
