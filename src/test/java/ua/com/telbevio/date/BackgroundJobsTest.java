package ua.com.telbevio.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.fragments.NavigationManager;
import app.report.NavigationReportSender;
import app.util.AppContainer;

import java.util.Map;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.ReplacementServer;

/** The clock-offset sync and the crash reports, against the replacement. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private static ReplacementServer server;

    @BeforeClass
    public static void startReplacement() throws Exception {
        server = ReplacementServer.start();
    }

    @Test
    public void clockOffsetComesFromTheTimeServer() {
        server.clockOffset = 90000;
        try {
            Intent sync = new Intent(RuntimeEnvironment.getApplication(), SntpService.class)
                    .setAction("ua.com.telbevio.date.action.ACTION_QUERY_SNTP");
            Robolectric.buildService(SntpService.class, sync).create().get().onHandleIntent(sync);
        } finally {
            server.clockOffset = 0;
        }
        long ahead = AppContainer.serverTimeMillis() - System.currentTimeMillis();
        assertEquals(90000, ahead, 1000);
    }

    @Test
    public void crashReportReachesTheServerWithNavigation() throws Exception {
        CrashReportData report = new CrashReportData();
        report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: test");
        report.put(ReportField.CUSTOM_DATA, "apiUri = https://booking.example/rail/search\n");
        new NavigationReportSender().send(RuntimeEnvironment.getApplication(), report);

        Map<String, String> received = server.reports.get(server.reports.size() - 1);
        assertTrue(received.get("STACK_TRACE").contains("IllegalStateException"));
        String custom = received.get("CUSTOM_DATA");
        assertTrue(custom.startsWith("apiUri = https://booking.example/rail/search\n"));
        assertTrue(custom.contains("navigation = " + NavigationManager.INSTANCE.describeState()));
    }
}
