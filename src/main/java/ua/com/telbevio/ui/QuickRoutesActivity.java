/*
 * Lists the built-in quick routes under the quick routes title, leaving the screen itself to
 * NavBarActivity.
 */
package ua.com.telbevio.ui;

import com.google.common.collect.Lists;

import app.route.DefaultRoutes;
import app.route.SavedRoute;
import app.fragments.NavBarActivity;

import java.util.List;

import ua.com.telbevio.R;

/**
 * {@code Activity} that displays the default quick routes.
 */
public class QuickRoutesActivity extends NavBarActivity {

	@Override
	public String getTitleText() {
		return getString(R.string.txt_quickroutes);
	}

	@Override
	public List<SavedRoute> getRoutes() {
		// A new list is returned each time, so changes by the caller leave DefaultRoutes.ROUTES
		// untouched.
		return Lists.newArrayList(DefaultRoutes.ROUTES);
	}

}
