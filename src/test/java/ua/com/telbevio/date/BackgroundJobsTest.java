/*
 * Two tests drive background work of the app against the replacement server, which is kept in the
 * static server field. The first sets the server's clock offset, runs SntpService's onHandleIntent
 * directly on the test thread and compares the app's server time with the device clock. The second
 * raises a silent crash report. It then polls the server's report list until a new entry arrives
 * and checks the stack trace and the custom data fields.
 */
package ua.com.telbevio.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import app.fragments.NavigationManager;
import app.locale.Language;
import app.request.ApiRequest;
import app.util.AppContainer;

import java.util.Map;

import org.acra.ACRA;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.ReplacementServer;
import ua.com.telbevio.ui.AccountJobTest;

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
        // 90000 ms puts the server 90 seconds ahead. The finally block sets it back to 0 so later
        // tests see matching clocks.
        server.clockOffset = 90000;
        try {
            Intent sync = new Intent(RuntimeEnvironment.getApplication(), SntpService.class)
                    .setAction("ua.com.telbevio.date.action.ACTION_QUERY_SNTP");
            Robolectric.buildService(SntpService.class, sync).create().get().onHandleIntent(sync);
        } finally {
            server.clockOffset = 0;
        }
        // One second either way is allowed. For example, a measured 89600 ms passes and 88900 ms
        // fails.
        long ahead = AppContainer.serverTimeMillis() - System.currentTimeMillis();
        assertEquals(90000, ahead, 1000);
    }

    @Test
    public void crashReportReachesTheServerWithTheAppsDataAndNavigation() throws Exception {
        // The search request records its URI for crash reports.
        new ApiRequest(RuntimeEnvironment.getApplication(), ApiRequest.ApiEndpoint.SEARCH_TRAINS, new Bundle(), Language.ENGLISH);
        // The count is taken first so that only a report added after this point ends the wait
        // below.
        final int before = server.reports.size();
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("test"));

        Map<String, String> received = AccountJobTest.await(() -> {
            // Locks the same list object that holds the server's reports, so the size and the last
            // entry are read together.
            synchronized (server.reports) {
                return server.reports.size() > before ? server.reports.get(server.reports.size() - 1) : null;
            }
        });
        assertTrue(received.get("STACK_TRACE").contains("IllegalStateException"));
        String custom = received.get("CUSTOM_DATA");
        // custom is passed as the message, so a failure prints all of the custom data.
        assertTrue(custom, custom.contains("apiUri = https://booking.example/rail/search?"));
        assertTrue(custom.contains("navigation = " + NavigationManager.INSTANCE.describeState()));
    }
}
