/*
 * Shows the More screen: a MoreFragment with the navigation bar below it and a centered title in
 * the action bar. Fragments are added only when none is found in the content slot, so a re-created
 * activity keeps the ones the fragment manager restored. Back is delegated to the navigation
 * manager, and the activity registers under whichever tab is already active.
 */
package ua.com.telbevio.ui;

import android.support.v7.app.ActionBar;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;

import app.fragments.BaseActivity;
import app.fragments.MoreFragment;
import app.fragments.NavigationManager;

import ua.com.telbevio.R;

public class MoreActivity extends BaseActivity {
    @Override
    public void onBackPressed() {
        NavigationManager.INSTANCE.goBack(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_with_navbar);
        NavigationManager tabNavigator = NavigationManager.INSTANCE;
        tabNavigator.setActivity(this, tabNavigator.activeTab, true);

        MoreFragment moreFragment = (MoreFragment) getSupportFragmentManager().findFragmentById(R.id.frg_content);

        // Null only on the first creation; after a re-creation the restored fragments already fill
        // both slots and adding again would stack duplicates.
        if (moreFragment == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frg_content, new MoreFragment())
                    .add(R.id.frg_navigation, new NavigationManager.NavigationTabsFragment())
                    .commit();
        }

        CharSequence title = getString(R.string.title_more);

        ActionBar actionBar = getSupportActionBar();
        // show home and custom view
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar));

        // A freshly inflated centered title view replaces any earlier custom view in the action
        // bar.
        TextView titleView = (TextView) LayoutInflater.from(MoreActivity.this).inflate(
                R.layout.actionbar_title_centered, null);
        titleView.setText(title);
        actionBar.setCustomView(titleView, new ActionBar.LayoutParams(Gravity.LEFT | Gravity.CENTER_VERTICAL));

        String logMessage = "onCreate " + MoreActivity.class.getSimpleName();

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String logMessage = "onNewIntent " + MoreActivity.class.getSimpleName();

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
