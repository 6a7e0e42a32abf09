/*
 * ACRA report sender that adds the current navigation state to a report's custom data, then
 * forwards the report through an HttpSender. The HttpSender takes its method and report type from
 * ACRA's global config. On each send, extras is rebuilt and written as "key = value" lines after
 * any custom data already in the report.
 */
package app.report;

import android.content.Context;

import app.fragments.NavigationManager;

import java.util.HashMap;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.HttpSender;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class NavigationReportSender implements ReportSender {

    public HashMap<String, String> extras;
    public final ReportSender delegate;

    public NavigationReportSender() {
        org.acra.sender.HttpSender sender = new org.acra.sender.HttpSender(
                ACRA.getConfig().httpMethod(), ACRA.getConfig().reportType(),
                null
        );
        delegate = sender;
    }

    @Override
    public void send(Context ctx, CrashReportData report) throws ReportSenderException {
        extras = new HashMap<>();
        String nav = NavigationManager.INSTANCE.describeState();
        extras.put("navigation", nav);

        String data = report.get(ReportField.CUSTOM_DATA);
        StringBuilder sb = new StringBuilder();
        for (String key : extras.keySet()) {
            String val = extras.get(key);
            sb.append(key).append(" = ");
            // Newlines inside a value become a literal backslash-n, so each value stays on its own
            // line.
            sb.append(val != null ? val.replaceAll("\n", "\\\\n") : val);
            sb.append("\n");
        }
        String srep = sb.toString();
        // Existing custom data comes first; the new lines are appended after it.
        if (data != null)
            srep = data + srep;

        report.put(ReportField.CUSTOM_DATA, srep);
        delegate.send(ctx, report);
    }
}
