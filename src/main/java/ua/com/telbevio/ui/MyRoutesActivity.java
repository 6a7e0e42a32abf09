/*
 * Supplies NavBarActivity with its title and the list of recent routes read from RecentRoutesStore
 * on each call.
 */
package ua.com.telbevio.ui;

import app.route.SavedRoute;
import app.route.RecentRoutesStore;
import app.fragments.NavBarActivity;

import java.util.List;

import ua.com.telbevio.R;

public class MyRoutesActivity extends NavBarActivity {
    @Override
    public String getTitleText() {
        return getString(R.string.title_my_routes);
    }

    @Override
    public List<SavedRoute> getRoutes() {
        return new RecentRoutesStore(this).loadRecentRoutes();
    }
}
