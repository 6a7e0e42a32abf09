/*
 * Runs PassengersActivity under Robolectric for a trip with two seats, handed in as the
 * "UserSelection" extra, and takes one passenger through adding, editing and removal. Each step is
 * checked on screen, through the lay_passengers rows and the activity's selectedPassengers, and in
 * the "passengers" table that PassengerDatabase.getInstance opens. Clicks whose effects run on the
 * main looper are followed by ShadowLooper.idleMainLooper before anything is read.
 */
package ua.com.telbevio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.booking2.Seat;
import app.booking2.Station;
import app.booking2.UserSelection;
import app.locale.Language;
import app.passenger.PassengerDatabase;
import app.ui.text.date.ParcelableDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ua.com.telbevio.R;

/** Adding the passengers of a booking, as a user does. */
@RunWith(RobolectricTestRunner.class)
public class PassengersJobTest {

    @Test
    public void aPassengerIsAddedEditedAndRemoved() {
        StartupActivityTest.storeLanguage(Language.ENGLISH);
        // Sets the static database field to null before the activity starts; the row counts of 1
        // and then 0 below assume the table holds only what this test adds.
        PassengerDatabase.instance = null;
        // Departure is two days ahead, 2 * 86400000 ms.
        UserSelection selection = UserSelection.forTrip(new Station(2200000), new Station(2218999),
                new ParcelableDate(System.currentTimeMillis() + 2 * 86400000L));
        // Two seats make two tickets, so a single passenger falls short at Done.
        selection.seats.add(Seat.of("5", 1));
        selection.seats.add(Seat.of("6", 1));
        // Turned before anything is chosen.
        PassengersActivity activity = Robolectric.buildActivity(PassengersActivity.class,
                new Intent().putExtra("UserSelection", selection)).setup().recreate().get();

        // The add link is a ClickableSpan inside the text, so the test calls the first span's
        // onClick rather than clicking the view.
        TextView add = (TextView) activity.findViewById(R.id.txt_add_passenger);
        ((Spanned) add.getText()).getSpans(0, add.length(), ClickableSpan.class)[0].onClick(add);
        ShadowLooper.idleMainLooper();
        // Saving with both name fields empty must put an error on the last name field.
        activity.findViewById(R.id.btn_add_passenger).performClick();
        assertNotNull("an empty name is refused", ((EditText) activity.findViewById(R.id.edt_last_name)).getError());

        ((EditText) activity.findViewById(R.id.edt_last_name)).setText("Petrenko");
        ((EditText) activity.findViewById(R.id.edt_first_name)).setText("Ivan");
        activity.findViewById(R.id.btn_add_passenger).performClick();
        ShadowLooper.idleMainLooper();

        Cursor stored = PassengerDatabase.getInstance(activity).getReadableDatabase()
                .query("passengers", null, "last_name = ?", new String[] {"Petrenko"}, null, null, null);
        // One stored row, one row view and one selected passenger show that the add reached all
        // three places.
        assertEquals(1, stored.getCount());
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.lay_passengers);
        assertEquals(1, rows.getChildCount());
        assertEquals(1, activity.selectedPassengers.size());
        stored.close();
        // With 1 passenger for 2 tickets, Done shows a fragment tagged "alert" whose "message"
        // argument holds the sentence below.
        activity.findViewById(R.id.btn_done).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Choose a passenger for each of 2 tickets.", activity.getSupportFragmentManager()
                .findFragmentByTag("alert").getArguments().getCharSequence("message").toString());

        // In edit mode, tapping a row's txt_passenger reopens that passenger in the form, and the
        // same add button saves the change.
        shadowOf(activity).clickMenuItem(R.id.btn_edit);
        ((ViewGroup) activity.findViewById(R.id.lay_passengers)).getChildAt(0).findViewById(R.id.txt_passenger).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.edt_first_name)).setText("Ivanna");
        activity.findViewById(R.id.btn_add_passenger).performClick();
        ShadowLooper.idleMainLooper();
        stored = PassengerDatabase.getInstance(activity).getReadableDatabase()
                .query("passengers", new String[] {"first_name"}, null, null, null, null, null);
        // The first stored row must now read "Ivanna", so the edit reached the database.
        assertTrue(stored.moveToFirst());
        assertEquals("Ivanna", stored.getString(0));
        stored.close();

        shadowOf(activity).clickMenuItem(R.id.btn_edit);
        ((ViewGroup) activity.findViewById(R.id.lay_passengers)).getChildAt(0).findViewById(R.id.chk_passenger).performClick();
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.lay_passengers)).getChildCount());
        assertEquals(0, PassengerDatabase.getInstance(activity).getReadableDatabase()
                .query("passengers", null, null, null, null, null, null).getCount());
    }
}
