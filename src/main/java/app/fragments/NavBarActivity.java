/*
 * Shows a routes list above a navigation tab bar, with a centered title in the action bar.
 * Subclasses supply the title and the routes. onCreate registers the activity with
 * NavigationManager.INSTANCE, adds both fragments on a fresh start and swaps the standard title
 * for a custom view. Back presses are handed to the same navigator.
 */
package app.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;

import app.route.SavedRoute;

import java.util.ArrayList;
import java.util.List;

import ua.com.telbevio.R;

/**
 * A list of routes with the tab bar below it and a centered title.
 */
public abstract class NavBarActivity extends BaseActivity {

    public abstract String getTitleText();

    public abstract List<SavedRoute> getRoutes();

    @Override
    public void onBackPressed() {
        // Back goes through the shared navigator, and super.onBackPressed is not called.
        NavigationManager.INSTANCE.goBack(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_with_navbar);
        NavigationManager navigator = NavigationManager.INSTANCE;
        // The activity registers with the navigator before any fragment is added, passing the
        // navigator's current activeTab back in.
        navigator.setActivity(this, navigator.activeTab, true);

        // After a restore the fragments already exist.
        if (savedInstanceState == null) {
            RoutesFragment routes = new RoutesFragment();
            Bundle args = new Bundle();
            // The routes are copied into an ArrayList because putParcelableArrayList takes one.
            // getRoutes is called only on a fresh start.
            args.putParcelableArrayList("routes", new ArrayList<>(getRoutes()));
            routes.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frg_content, routes)
                    .add(R.id.frg_navigation, new NavigationManager.NavigationTabsFragment())
                    .commit();
        }

        ActionBar actionBar = getSupportActionBar();
        // DISPLAY_SHOW_TITLE is left out, so the standard title is hidden and the centered view
        // below takes its place.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar));
        // The view is inflated with a null parent, so its layout params come from setCustomView
        // below.
        TextView titleView = (TextView) LayoutInflater.from(this).inflate(R.layout.actionbar_title_centered, null);
        titleView.setText(getTitleText());
        actionBar.setCustomView(titleView, new ActionBar.LayoutParams(Gravity.LEFT | Gravity.CENTER_VERTICAL));
    }
}
