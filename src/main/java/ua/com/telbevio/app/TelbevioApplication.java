package ua.com.telbevio.app;

import android.app.Application;
import android.content.Context;

import app.db.AppDatabaseHelper;
import app.report.NavigationReportSender;
import app.settings.AppSettings;
import app.settings.Settings;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.util.HttpsSocketFactoryFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;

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
        // Crash reports go out over the same verifying TLS socket factory as the app's own requests.
        ACRA.getConfig().setHttpsSocketFactoryFactory(new HttpsSocketFactoryFactory() {
            @Override
            public SocketFactory create(Context context) {
                return SSLSocketFactory.getSocketFactory();
            }
        });
        ACRA.getErrorReporter().setReportSender(new NavigationReportSender());
    }
}
