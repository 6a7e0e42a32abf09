/*
 * Loads the default rules JSON, first returning a copy cached in the "schemerules" preferences if
 * its save time is within the last day. Otherwise it falls back to the network request with
 * three-second timeouts. This loader only reads the "save_time" and "def" entries.
 */
package app.request;

import android.content.Context;
import android.content.SharedPreferences;

import app.time.CalendarUtils;

public class DefaultSchemeLoader extends StringRequest {

    public DefaultSchemeLoader(Context context) {
        super(context, ApiUrls.rulesJson);
    }

    @Override
    public StringResult loadInBackground() {
        Context appContext = getContext().getApplicationContext();

        SharedPreferences timePrefs = appContext.getSharedPreferences("schemerules", Context.MODE_PRIVATE);
        // If nothing was ever saved, the value is 0 and the freshness check fails, so the request
        // goes to the network.
        long timeLastUpdate = timePrefs.getLong("save_time", 0);

        // Reuse the cached rules if they were saved less than a day ago
        if (CalendarUtils.currentTimeMillis() < timeLastUpdate + 24 * 3600 * 1000) {
            SharedPreferences prefs = appContext.getSharedPreferences("schemerules", Context.MODE_PRIVATE);
            String defScheme = prefs.getString("def", null);

            // A recent timestamp without a "def" value still goes to the network.
            if (defScheme != null) {
                return new StringResult(defScheme);
            }
        }

        return super.loadInBackground();
    }

    @Override
    public int getConnectTimeout() {
        // Three seconds, much shorter than the 30 seconds GatewayLoader uses.
        return 3000;
    }

    @Override
    public int getReadTimeout() {
        return 3000;
    }
}
