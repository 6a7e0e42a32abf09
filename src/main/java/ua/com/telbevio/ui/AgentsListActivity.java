/*
 * Hosts the agents list on the agent tab of the navigation bar. On first creation it adds an
 * AgentsListFragment and the navigation tabs fragment. On every creation it sets a centered custom
 * action-bar title. Back navigation is delegated to NavigationManager.
 */
package ua.com.telbevio.ui;

import android.support.v7.app.ActionBar;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;

import app.fragments.AgentsListFragment;
import app.fragments.BaseActivity;
import app.fragments.NavigationManager;

import ua.com.telbevio.R;

public class AgentsListActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.content_with_navbar);

		NavigationManager.INSTANCE.setActivity(this, NavigationManager.Tab.BILET_AGENT, true);

		AgentsListFragment agentsFragment;
		FragmentManager fm = getSupportFragmentManager();
		// The list and tabs are added only when frg_content is empty, so a recreated activity
		// reuses the fragments restored by the manager instead of stacking copies.
		if ((agentsFragment = (AgentsListFragment) fm.findFragmentById(R.id.frg_content)) == null) {
			agentsFragment = new AgentsListFragment();
			fm.beginTransaction()
                    .add(R.id.frg_content, agentsFragment)
                    .add(R.id.frg_navigation, new NavigationManager.NavigationTabsFragment())
                    .commit();
		}

        final String title = getString(R.string.title_agent);
        final ActionBar actionBar = getSupportActionBar();
        // show home and custom view
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);

		Drawable divider = getResources().getDrawable(R.drawable.bg_action_bar);
		actionBar.setBackgroundDrawable(divider);
		
		// standard navigation mode
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		final TextView customView =
		        (TextView) LayoutInflater.from(this).inflate(R.layout.actionbar_title_centered, null);
		// Set on a custom centered TextView rather than the standard title, matching the other
		// agent screens.
		customView.setText(title);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		actionBar.setCustomView(customView, layoutParams);
	}

	@Override
	public void onBackPressed() {
		// Back follows NavigationManager's history instead of the default finish, keeping tab
		// navigation consistent.
		NavigationManager.INSTANCE.goBack(this);
	}

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
