/*
 * Four Robolectric tests of screens reached from the tab bar: MyRoutesActivity listing searches
 * made on HomeActivity, QuickRoutesActivity filling the search form, MoreActivity leading to the
 * FAQ page and the language dialog, and one tab bar button. Language and tab state come from the
 * StartupActivityTest helpers, a station pick reuses SearchFormJobTest.pickDeparture, and the FAQ
 * URL is fetched from ReplacementServer. Where one screen starts another, the test reads the
 * started intent from the shadow and, when it needs the next screen, builds it from that intent.
 */
package ua.com.telbevio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import app.booking2.UserSelection;
import app.fragments.NavigationManager;
import app.locale.Language;
import app.settings.AppSettings;
import app.settings.PreferencesSettings;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import replacement.ReplacementServer;
import ua.com.telbevio.R;

/** The routes screens, the More tab and what it leads to, and the tab bar. */
@RunWith(RobolectricTestRunner.class)
public class RoutesAndMoreJobTest {

    /**
     * Asks the adapter for a fresh row view, with no view to reuse, and reads its text, so it fits
     * only lists whose rows are TextViews.
     */
    private static String rowText(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void searchedRoutesAreListedNewestFirstAndReopenTheSearch() {
        StartupActivityTest.storeLanguage(Language.ENGLISH);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Search, swap the stations, search again: two routes are stored, the second departing
        // from station 2218999.
        home.findViewById(R.id.btn_search).performClick();
        home.findViewById(R.id.btn_replace_cities).performClick();
        home.findViewById(R.id.btn_search).performClick();

        MyRoutesActivity routes = Robolectric.buildActivity(MyRoutesActivity.class).setup().get();
        ListView list = (ListView) routes.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Newest first means row 0 is the swapped search.
        assertTrue(rowText(list, 0).startsWith("Station 2218999"));
        // Clicking a route starts HomeActivity with a UserSelection holding that row's stations,
        // here 2218999 to 2200000.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent search = shadowOf(routes).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), search.getComponent().getClassName());
        UserSelection selection = search.getParcelableExtra("UserSelection");
        assertEquals(2218999, selection.getDeparture().id);
        assertEquals(2200000, selection.getArrival().id);
    }

    @Test
    public void quickRoutesOpenTheSearchFilledInAndKeepALaterPick() {
        StartupActivityTest.storeLanguage(Language.ENGLISH);
        // Starts on the BUY_TICKETS tab with empty back stacks, so the run does not depend on tab
        // state earlier tests left in the process.
        StartupActivityTest.startOn(NavigationManager.Tab.BUY_TICKETS);
        // Kept as a controller so later intents can be delivered to this same HomeActivity through
        // newIntent.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        QuickRoutesActivity routes = Robolectric.buildActivity(QuickRoutesActivity.class).setup().get();
        ListView list = (ListView) routes.findViewById(android.R.id.list);
        assertEquals(24, list.getAdapter().getCount());
        // Row 1 of the 24 quick routes runs from 2210707 to 2200000.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent route = shadowOf(routes).getNextStartedActivity();
        UserSelection selection = route.getParcelableExtra("UserSelection");
        assertEquals(2210707, selection.getDeparture().id);
        assertEquals(2200000, selection.getArrival().id);

        // The quick route is delivered to the running search form first; a departure picked
        // afterwards must replace it.
        home.newIntent(route);
        ShadowLooper.idleMainLooper();
        home.get().findViewById(R.id.btn_from).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home.get()).getNextStartedActivityForResult();
        CitySelectionActivity cities = SearchFormJobTest.pickDeparture(pick.intent);
        // The city screen's own started intent reaches HomeActivity before the result for the
        // original request is handed back.
        home.newIntent(shadowOf(cities).getNextStartedActivity());
        shadowOf(home.get()).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
        ShadowLooper.idleMainLooper();
        // The later pick shows on the button and is the "departure_id" stored in "user_selection".
        assertEquals("Station 2210001", ((TextView) home.get().findViewById(R.id.btn_from)).getText().toString());
        assertEquals(2210001, home.get().getSharedPreferences("user_selection", 0).getInt("departure_id", 0));
    }

    @Test
    public void moreTabLeadsToPagesAndLanguage() throws Exception {
        StartupActivityTest.storeLanguage(Language.ENGLISH);
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        ListView list = (ListView) more.findViewById(android.R.id.list);
        // Four rows, with the FAQ at position 1.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(more.getString(R.string.txt_faq), rowText(list, 1));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent faq = shadowOf(more).getNextStartedActivity();
        assertEquals(more.getString(R.string.url_faq), faq.getData().toString());
        // The FAQ intent's URL is fetched from ReplacementServer, and its body must equal the
        // bundled asset pages/faq.html, both read as UTF-8 text.
        ReplacementServer.start();
        try (InputStream served = new URL(faq.getData().toString()).openStream();
                InputStream bundled = more.getAssets().open("pages/faq.html")) {
            assertEquals("the server's FAQ is the app's own page", new String(bundled.readAllBytes(), "UTF-8"),
                    new String(served.readAllBytes(), "UTF-8"));
        }
        // A WebActivity built from the same intent shows the FAQ title in its action bar's custom
        // view.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, faq).setup().get();
        assertEquals(more.getString(R.string.title_faq),
                ((TextView) page.getSupportActionBar().getCustomView()).getText().toString());

        // Row 2 opens the language dialog tagged "lang"; item 0 plus the positive button stores
        // UKRAINIAN, starts HomeActivity and finishes MoreActivity.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) more.getSupportFragmentManager().findFragmentByTag("lang")).getDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Language.UKRAINIAN, ((PreferencesSettings) AppSettings.getInstance().settings).language);
        assertEquals(HomeActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        assertTrue(more.isFinishing());
    }

    @Test
    public void tabBarSwitchesTabs() {
        StartupActivityTest.storeLanguage(Language.ENGLISH);
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        // The view with id 1000 + 1 starts MyRoutesActivity.
        more.findViewById(1000 + 1).performClick();
        assertEquals(MyRoutesActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
    }
}
