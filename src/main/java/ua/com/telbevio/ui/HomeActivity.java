/*
 * Hosts the ticket search screen under the BUY_TICKETS tab. onCreate sets the locale from the
 * preferences before inflating the layout, registers with the navigation manager and shows the
 * search form, then starts GCM registration and an SNTP sync. onNewIntent makes the new intent
 * current, clears that tab's back stack and rebuilds the form through showSearch with no default
 * date.
 */
package ua.com.telbevio.ui;

import android.support.v7.app.ActionBar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import app.booking2.UserSelection;
import app.settings.AppSettings;
import app.settings.PreferencesSettings;
import app.fragments.BaseActivity;
import app.fragments.SearchSelectionFragment;
import app.fragments.NavigationManager;
import app.time.CalendarUtils;
import app.util.DensityUtils;

import ua.com.telbevio.R;
import ua.com.telbevio.agent.gcm.GcmRegistrator;
import ua.com.telbevio.date.SntpService;

public class HomeActivity extends BaseActivity {

    /**
     * Uses the intent's UserSelection if present, once. Otherwise the default is tomorrow's date on
     * first creation, or UserSelection.NO_DATE when a new intent arrives.
     */
    public final void showSearch(boolean restoreState) {
        Intent intent = getIntent();
        UserSelection userSelection = intent.getParcelableExtra("UserSelection");
        // Taken once: going back to this intent later shows the stored selection, not the route.
        intent.removeExtra("UserSelection");
        if (userSelection == null) {
            userSelection = UserSelection.forDate(restoreState
                    ? CalendarUtils.tomorrow()
                    : UserSelection.NO_DATE);
        }

        FragmentManager fm = getSupportFragmentManager();
        SearchSelectionFragment searchSelection = (SearchSelectionFragment) fm.findFragmentById(
                R.id.lay_search_main);
        // On the first call the search fragment and the navigation bar are added together. Later
        // calls only replace the search fragment, and a date picker found under tag date is
        // retargeted at the new fragment so its result, with request code 2, reaches a live one.
        if (searchSelection == null) {
            searchSelection = SearchSelectionFragment.newInstance(userSelection);
            fm.beginTransaction()
                    .add(R.id.lay_search_main, searchSelection)
                    .add(R.id.frg_navigation, new NavigationManager.NavigationTabsFragment())
                    .commit();
        } else {
            Fragment newShearch = SearchSelectionFragment.newInstance(userSelection);

            fm.beginTransaction()
                    .replace(R.id.lay_search_main, newShearch)
                    .commit();

            Fragment datePicker = fm.findFragmentByTag("date");
            if (datePicker != null) {
                datePicker.setTargetFragment(newShearch, 2);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes instead of calling NavigationManager.goBack, so back from the search screen
        // leaves the activity.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale is applied before setContentView so the layout inflates with strings in the
        // chosen language.
        DensityUtils.setLocale(this, ((PreferencesSettings) AppSettings.getInstance().settings).language.languageCode);
        setContentView(R.layout.activity_telbevio);
        NavigationManager.INSTANCE.setActivity(this, NavigationManager.Tab.BUY_TICKETS, true);

        showSearch(true);

        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();


        // Start GCM registrator.
        new GcmRegistrator(this).register();

        // Start Sntp service
        SntpService.requestSync();

        String logMessage = "onCreate " + HomeActivity.class.getSimpleName();

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first because showSearch reads its UserSelection from getIntent.
        setIntent(intent);
        NavigationManager tabNavigator = NavigationManager.INSTANCE;
        tabNavigator.setActivity(this, NavigationManager.Tab.BUY_TICKETS, true);
        // Clears the back stack of the tab just made active, so back navigation starts over from
        // this screen.
        tabNavigator.clearBackstack(tabNavigator.activeTab);
        showSearch(false);

        String logMessage = "onNewIntent " + HomeActivity.class.getSimpleName();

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
