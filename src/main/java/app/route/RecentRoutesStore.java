/*
 * Reads recent routes from the private "recent_routes" SharedPreferences file. Each route sits
 * under a numeric key from "1" to "20" as a "departure,arrival" string, and the slot number
 * becomes the route's id.
 */
package app.route;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The RecentRoutesStore class loads the most recently used routes
 * from preferences.  */

public class RecentRoutesStore implements RouteHistory {

    public final Context context;

    public RecentRoutesStore(Context context) {
        // Keeps the application context rather than the one passed in, so the store does not hold
        // a shorter-lived context such as an activity.
        this.context = context.getApplicationContext();
    }

    public List<SavedRoute> loadRecentRoutes() {
        final SharedPreferences prefs = getPrefs();
        final Map<String, ?> data = prefs.getAll();
        List<SavedRoute> result = new ArrayList<>();
        // Slots are visited in order and missing keys are skipped; e.g. only keys "1" and "3" give
        // two routes with ids 1 and 3.
        for (int i = 1; i <= RECENT_ROUTES_RESERVED_COUNT; i++) {
            SavedRoute entry = null;
            final String savedEntry = (String) data.get(String.valueOf(i));
            if (savedEntry != null) {
                // A value like "12,34" gives departure 12 and arrival 34; text after a second
                // comma is ignored.
                final Iterator<String> it = Splitter.on(',').split(savedEntry).iterator();
                final int departure = Integer.valueOf(it.next());
                final int arrival = Integer.valueOf(it.next());
                entry = new SavedRoute(i, departure, arrival);
            }
            if (entry != null) {
                result.add(entry);
            }
        }
        return result;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("recent_routes", 0);
    }

    private static final int RECENT_ROUTES_RESERVED_COUNT = 20;
}
