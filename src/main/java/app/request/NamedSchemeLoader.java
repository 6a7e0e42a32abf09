/*
 * Loads a named scheme JSON from the schemes base URL, first returning a copy cached in that
 * scheme's own preferences file if its save time is within the last day. Otherwise it uses the
 * network request with three-second timeouts.
 */
package app.request;

import android.content.Context;
import android.content.SharedPreferences;

import app.time.CalendarUtils;

public class NamedSchemeLoader extends StringRequest {
	public final String schemeName;

    public NamedSchemeLoader(Context context, String schemeName) {
        // The URL path is built from the name; for example, "seat" appends "seat.json" to
        // schemesBase.
        super(context, ApiUrls.schemesBase.buildUpon().appendPath(schemeName + ".json").build());
        this.schemeName = schemeName;
    }

	@Override
	public StringResult loadInBackground() {
        Context appContext = getContext().getApplicationContext();

		// One preferences file per scheme, so each scheme's cache and timestamp are kept
		// separately.
		SharedPreferences timePrefs =
			appContext.getSharedPreferences("scheme_" + schemeName, Context.MODE_PRIVATE);
		// A scheme that was never saved gives 0, so it is always fetched from the network.
		long timeLastUpdate = timePrefs.getLong("save_time", 0);

		// Reuse the cached scheme if it was saved less than a day ago
		if (CalendarUtils.currentTimeMillis() < timeLastUpdate + 24 * 3600 * 1000) {
			SharedPreferences prefs =
                appContext.getSharedPreferences("scheme_" + schemeName, Context.MODE_PRIVATE);
			String defScheme = prefs.getString("def", null);

			// A recent timestamp with no "def" entry still falls through to super.loadInBackground().
			if (defScheme != null) {
				return new StringResult(defScheme);
			}
		}

		return super.loadInBackground();
	}

    @Override
    public int getConnectTimeout() {
        // Three-second connect and read limits, as in DefaultSchemeLoader.
        return 3000;
    }

    @Override
    public int getReadTimeout() {
        return 3000;
    }
}
