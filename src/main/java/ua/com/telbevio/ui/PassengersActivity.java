/*
 * Lets the user pick and edit passengers for a booking, backed by the passengers SQLite table.
 * onCreate loads every row into passengers, keeps from the intent's UserSelection only the
 * selected passengers still present, and shows a PassengerListFragment sized by the number of
 * selected seats. The list and edit fragments report back through the listener methods, which
 * write the table, update the in-memory lists and swap fragments in the content slot. Leaving from
 * the list writes the selection into the previous back-stack intent before going back.
 */
package ua.com.telbevio.ui;

import android.support.v7.app.ActionBar;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.common.collect.Lists;

import app.ui.text.date.ParcelableDate;

import app.passenger.Passenger;
import app.passenger.PassengerDatabase;
import app.booking2.UserSelection;
import app.fragments.BaseActivity;
import app.fragments.PassengerEditFragment;
import app.fragments.PassengerListFragment;
import app.fragments.NavigationManager;
import app.util.DensityUtils;

import java.util.Collection;
import java.util.List;

import ua.com.telbevio.R;

public class PassengersActivity extends BaseActivity
        implements PassengerListFragment.PassengerListener, PassengerEditFragment.PassengerEditListener {
    /**
     * Rows in query order; an edited passenger keeps its position and a new one goes at the end.
     */
    public List<Passenger> passengers;
    /**
     * Starts as the UserSelection's collection and is replaced by whatever the list fragment
     * reports through onSelectionChanged.
     */
    public Collection<Passenger> selectedPassengers;
    /**
     * Set on every creation, from the number of selected seats.
     */
    public int passengerCount;
    /**
     * Trip date from the UserSelection, handed to each PassengerEditFragment.
     */
    public ParcelableDate date;

    @Override
    public void onPassengerSaved(Passenger editedPassenger, Passenger oldPassenger) {
        SQLiteDatabase db = PassengerDatabase.getInstance(this).getWritableDatabase();

        // A null oldPassenger means a new row; the row id returned by insert is kept in the
        // id field, and later updates and deletes match on it.
        if (oldPassenger == null) {
            ContentValues values = new ContentValues();
            values.put("first_name", editedPassenger.firstName);
            values.put("last_name", editedPassenger.lastName);
            values.put("patronymic", editedPassenger.patronymic);
            values.put("birthday", editedPassenger.birthday.millis);

            long id = db.insert("passengers", null, values);
            editedPassenger.id = id;
            passengers.add(editedPassenger);
        } else {
            ContentValues values = new ContentValues();
            values.put("first_name", editedPassenger.firstName);
            values.put("last_name", editedPassenger.lastName);
            values.put("patronymic", editedPassenger.patronymic);
            values.put("birthday", editedPassenger.birthday.millis);

            db.update("passengers", values, "id=?",
                    new String[]{String.valueOf(oldPassenger.id)});
            editedPassenger.id = oldPassenger.id;

            // Removing and re-inserting at the same index keeps the edited passenger where the old
            // one was in the list.
            int i = passengers.indexOf(oldPassenger);
            passengers.remove(i);
            passengers.add(i, editedPassenger);
        }

        // Keeps only selections still found in passengers; if none remain, the first entry is
        // selected, and it exists because a row was just saved.
        selectedPassengers.retainAll(passengers);
        if (selectedPassengers.isEmpty()) {
            selectedPassengers.add(passengers.get(0));
        }

        FragmentManager fm = getSupportFragmentManager();
        // A new list fragment is built from the updated lists instead of returning to the previous
        // one.
        Fragment passengersFragment = PassengerListFragment.newInstance(passengerCount, passengers,
                selectedPassengers);
        fm.beginTransaction()
                .replace(R.id.frg_content, passengersFragment)
                .commit();
    }

    @Override
    public void onPassengerRemoved(Passenger passenger) {
        // Deletes the row by its id and drops the passenger from both in-memory lists; the list
        // fragment on screen is not rebuilt here.
        SQLiteDatabase db = PassengerDatabase.getInstance(this).getWritableDatabase();
        db.delete("passengers", "id=?", new String[]{String.valueOf(passenger.id)});
        selectedPassengers.remove(passenger);
        passengers.remove(passenger);
    }

    @Override
    public void onAddPassenger() {

        FragmentManager fm = getSupportFragmentManager();
        // Opens the edit form with no passenger, with the trip date.
        Fragment passengerEdit = PassengerEditFragment.newInstance(null, date);
        fm.beginTransaction()
                .replace(R.id.frg_content, passengerEdit)
                .commit();

    }

    @Override
    public void onBackPressed() {
        NavigationManager tabNavigator = NavigationManager.INSTANCE;
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frg_content);
        // From the list, the selected passengers are copied into the UserSelection, which is
        // attached to the previous intent popped from the active tab's back stack. That intent is
        // pushed back so goBack returns to it carrying the selection. From any other fragment,
        // back returns to the passenger list.
        if (currentFragment instanceof PassengerListFragment) {
            Intent previousIntent = null;
            List<Intent> backstack = tabNavigator.backstacks.get(tabNavigator.activeTab);
            if (!backstack.isEmpty()) {
                previousIntent = DensityUtils.removeLast(backstack);
            }
            UserSelection oldSelection = getIntent().getParcelableExtra("UserSelection");
            UserSelection newSelection = oldSelection;
            Collection<Passenger> passengers = selectedPassengers;
            // newSelection is the same object read from this intent, so the intent's copy changes
            // in place too.
            newSelection.passengers.clear();
            newSelection.passengers.addAll(passengers);
            previousIntent.putExtra("UserSelection", newSelection);
            tabNavigator.backstacks.get(tabNavigator.activeTab).add(previousIntent);
            tabNavigator.goBack(this);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            Fragment passengers = PassengerListFragment.newInstance(passengerCount, this.passengers,
                    selectedPassengers);
            fm.beginTransaction()
                    .replace(R.id.frg_content, passengers)
                    .commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_with_navbar);
        NavigationManager tabNavigator = NavigationManager.INSTANCE;
        tabNavigator.setActivity(this, tabNavigator.activeTab, true);
        Intent intent = getIntent();
        UserSelection userSelection = intent.getParcelableExtra("UserSelection");
        date = userSelection.getDate();
        selectedPassengers = userSelection.getPassengers();

        SQLiteDatabase db = PassengerDatabase.getInstance(this).getWritableDatabase();

        // Reads all columns of all rows; each is turned into a Passenger with its row id.
        Cursor cursor = db.query("passengers", null, null, null, null, null, null);

        List<Passenger> passengers = Lists.newArrayListWithCapacity(cursor.getCount());

        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
            String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
            String patronymic = cursor.getString(cursor.getColumnIndex("patronymic"));
            long birthday = cursor.getLong(cursor.getColumnIndex("birthday"));

            Passenger passenger = new Passenger(firstName, lastName, patronymic, new ParcelableDate(birthday));
            passenger.id = id;

            passengers.add(passenger);
        }
        cursor.close();

        this.passengers = passengers;

        // Drops selected passengers that have no matching row, such as ones removed from the table
        // since the selection was made.
        selectedPassengers.retainAll(this.passengers);


        FragmentManager fm = getSupportFragmentManager();

        Fragment passengerList = fm.findFragmentById(R.id.frg_content);

        // One passenger per selected seat: three seats give a count of 3.
        passengerCount = userSelection.seats.size();
        // Added only when the content slot is empty; a re-created activity keeps its restored
        // fragment.
        if (passengerList == null) {
            passengerList = PassengerListFragment.newInstance(passengerCount, this.passengers,
                    selectedPassengers);
            fm.beginTransaction()
                    .add(R.id.frg_content, passengerList, "passengers")
                    .add(R.id.frg_navigation, new NavigationManager.NavigationTabsFragment())
                    .commit();
        }

        CharSequence title = getString(R.string.title_passengers);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar));
        // Standard mode means the action bar shows no tabs or drop-down list, only the custom
        // title.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        TextView titleView = (TextView) LayoutInflater.from(PassengersActivity.this).inflate(
                R.layout.actionbar_title_centered, null);
        titleView.setText(title);
        actionBar.setCustomView(titleView, new ActionBar.LayoutParams(Gravity.LEFT | Gravity.CENTER_VERTICAL));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPassengerEdit(Passenger passenger) {

        FragmentManager fm = getSupportFragmentManager();
        // Opens the edit form for this passenger; saving it comes back through onPassengerSaved
        // with the passenger as oldPassenger.
        Fragment passengerEdit = PassengerEditFragment.newInstance(passenger, date);
        fm.beginTransaction()
                .replace(R.id.frg_content, passengerEdit)
                .commit();
    }

    @Override
    public void onSelectionChanged(Collection<Passenger> passengers) {
        // Stored as given; later saves and removals act on this collection through retainAll, add
        // and remove.
        selectedPassengers = passengers;
    }
}
