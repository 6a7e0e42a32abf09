/*
 * Drives the search form of HomeActivity and its CitySelectionActivity under Robolectric: a
 * departure is chosen from the filtered station list and returned as an activity result, the two
 * stations are swapped, and a date is dragged into place in the date dialog. pickDeparture is
 * shared with RoutesAndMoreJobTest, which needs the same station choice. Results reach
 * HomeActivity through the shadow's receiveResult with the request intent it started.
 */
package ua.com.telbevio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.locale.Language;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import ua.com.telbevio.R;

/** Filling the search form as a user does: stations, their swap and the date. */
@RunWith(RobolectricTestRunner.class)
public class SearchFormJobTest {

    /**
     * Filters the stations and picks "Station 2210001"; the returned screen holds it as its result. It gets
     * a parcelled copy of the intent, as from the system, so its changes don't reach the caller's objects.
     */
    static CitySelectionActivity pickDeparture(android.content.Intent pick) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        pick.writeToParcel(parcel, 0);
        // Rewinds to the start so createFromParcel reads the intent from where writing began.
        parcel.setDataPosition(0);
        pick = android.content.Intent.CREATOR.createFromParcel(parcel);
        // Returns the parcel to its pool once the copy exists.
        parcel.recycle();
        CitySelectionActivity cities = Robolectric.buildActivity(CitySelectionActivity.class, pick).setup().get();
        ((EditText) cities.findViewById(R.id.edt_city)).setText("Station 2210");
        ListView list = (ListView) cities.findViewById(android.R.id.list);
        int position = list.getSelectedItemPosition();
        assertEquals("Station 2210001", list.getItemAtPosition(position));
        // Clicking the item sets the screen's result, which the caller reads from the shadow.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return cities;
    }

    @Test
    public void stationsAreChosenFilteredAndSwapped() {
        StartupActivityTest.storeLanguage(Language.ENGLISH);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView from = (TextView) home.findViewById(R.id.btn_from);
        TextView to = (TextView) home.findViewById(R.id.btn_to);
        from.performClick();
        // The departure button starts the city screen for a result; that request intent goes back
        // with the result.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        CitySelectionActivity cities = pickDeparture(pick.intent);
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
        assertEquals("Station 2210001", from.getText().toString());
        // A second city screen, turned once, must still hold one tab bar rather than one per
        // creation.
        CitySelectionActivity turned = Robolectric.buildActivity(CitySelectionActivity.class, pick.intent).setup().recreate().get();
        assertEquals("one tab bar after a turn", 1, ((android.view.ViewGroup) turned.findViewById(R.id.frg_navigation)).getChildCount());

        String arrival = to.getText().toString();
        // The swap exchanges the labels: the old arrival moves to departure and Station 2210001 to
        // arrival.
        home.findViewById(R.id.btn_replace_cities).performClick();
        assertEquals(arrival, from.getText().toString());
        assertEquals("Station 2210001", to.getText().toString());
    }

    @Test
    public void dateIsChosenInTheDateDialog() {
        StartupActivityTest.storeLanguage(Language.ENGLISH);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView date = (TextView) home.findViewById(R.id.btn_departure_date);
        String before = date.getText().toString();
        date.performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("date")).getDialog();
        android.view.View slider = dialog.findViewById(R.id.ds_date);
        // One slider cell, 180 dp converted to pixels with the screen density.
        float cell = 180 * home.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        // A press at two cells and a release at one cell drag the slider left by one cell width;
        // both events share one timestamp.
        slider.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2 * cell, 10, 0));
        slider.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, cell, 10, 0));
        // The second child of ds_time must show the date_whole_day text as its first label.
        android.view.ViewGroup hour = (android.view.ViewGroup) ((android.view.ViewGroup) dialog.findViewById(R.id.ds_time)).getChildAt(1);
        assertEquals("Kyiv's midnight", home.getString(R.string.date_whole_day), ((TextView) hour.getChildAt(0)).getText().toString());
        dialog.findViewById(R.id.btn_date_done).performClick();
        ShadowLooper.idleMainLooper();
        String chosen = date.getText().toString();
        assertNotEquals(before, chosen);
        // The stored departure_date must fall on 00:00 in DateUtils' HH:mm form, so no start hour
        // was kept with the date.
        long stored = home.getSharedPreferences("user_selection", 0).getLong("departure_date", 0);
        assertEquals("no time_from", "00:00", app.time.DateUtils.format(new java.util.Date(stored), "HH:mm"));

        // Reopening the dialog and pressing done without moving the slider must leave the shown
        // date as chosen.
        date.performClick();
        ShadowLooper.idleMainLooper();
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("date")).getDialog().findViewById(R.id.btn_date_done).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(chosen, date.getText().toString());
    }
}
