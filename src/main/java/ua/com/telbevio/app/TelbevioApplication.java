package ua.com.telbevio.app;

import android.app.Application;
import android.content.Context;

import app.db.AppDatabaseHelper;
import app.report.NavigationReportSender;
import app.settings.AppSettings;
import app.settings.Settings;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.acra.util.HttpsSocketFactoryFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Holds the process-wide instance and database helper; crash reports go out through
 * NavigationReportSender. The report leaves out BUILD: ACRA reads every public field of
 * android.os.Build as static, and one that isn't would stop the collection before CUSTOM_DATA.
 */
@ReportsCrashes(formUri = "https://booking.example/crash_report", customReportContent = {
        ReportField.REPORT_ID, ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.PACKAGE_NAME,
        ReportField.PHONE_MODEL, ReportField.BRAND, ReportField.PRODUCT, ReportField.ANDROID_VERSION,
        ReportField.TOTAL_MEM_SIZE, ReportField.AVAILABLE_MEM_SIZE, ReportField.CUSTOM_DATA, ReportField.IS_SILENT,
        ReportField.STACK_TRACE, ReportField.INITIAL_CONFIGURATION, ReportField.CRASH_CONFIGURATION, ReportField.DISPLAY,
        ReportField.USER_APP_START_DATE, ReportField.USER_CRASH_DATE, ReportField.INSTALLATION_ID })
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
