package app.report;

import android.content.Context;

import app.fragments.TabNavigator;

import f.a.q.b_2;

import java.util.HashMap;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.sender.HttpSender;

public class NavigationReportSender implements b_2 {

    public HashMap<String, String> extras;
    public final b_2 delegate;

    public NavigationReportSender() {
        org.acra.sender.HttpSender sender = new org.acra.sender.HttpSender(
                ACRA.getConfig().httpMethod(), ACRA.getConfig().reportType(),
                null
        );
        delegate = sender;
    }

    /**
     * Adds the current navigation state to the custom data, then hands the report to the HTTP
     * sender.
     */
    @Override
    public void a(Context ctx, f.a.n.b_2 report) {
        extras = new HashMap<>();
        String nav = TabNavigator.INSTANCE.describeState();
        extras.put("navigation", nav);

        String data = report.get(ReportField.CUSTOM_DATA);
        StringBuilder sb = new StringBuilder();
        for (String key : extras.keySet()) {
            String val = extras.get(key);
            sb.append(key).append(" = ");
            // Newlines are escaped so each value stays on one key = value line.
            sb.append(val != null ? val.replaceAll("\n", "\\\\n") : val);
            sb.append("\n");
        }
        String srep = sb.toString();
        // Existing custom data is kept ahead of the appended lines.
        if (data != null)
            srep = data + srep;

        report.put(ReportField.CUSTOM_DATA, srep);
        delegate.a(ctx, report);
    }
}
