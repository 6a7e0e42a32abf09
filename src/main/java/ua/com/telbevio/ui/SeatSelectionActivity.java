/*
 * Shows the seat map for one car from a server response that was already fetched and passed in the
 * intent. onCreate parses that response into the session and seat list, then adds a
 * SeatSelectionFragment built from them and the car scheme. A response that fails to parse shows
 * an error dialog instead, and closing that dialog goes back. Back always goes through the
 * navigation manager.
 */
package ua.com.telbevio.ui;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.booking2.Seat;
import app.booking2.SeatsResult;
import app.booking2.CarSeatParser;
import app.booking2.Session;
import app.booking2.UserSelection;
import app.request.StringResult;
import app.seatmap.SeatMap;
import app.fragments.BaseActivity;
import app.fragments.DialogResultListener;
import app.fragments.MessageDialogFragment;
import app.fragments.SeatSelectionFragment;
import app.fragments.NavigationManager;
import app.fragments.TicketFormatter;

import app.util.AppContainer;

import java.util.Collection;
import java.util.Collections;

import ua.com.telbevio.R;

/** {@code Activity} that offers seat selection within booking flow. */
public class SeatSelectionActivity extends BaseActivity implements DialogResultListener {

	public final CarSeatParser responseParser = new CarSeatParser();

	/**
	 * Filled only when the response parses; after a parse failure these stay null.
	 */
	public Session session;
	public UserSelection userSelection;
	public SeatMap carScheme;
	public Collection<Seat> seats;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NavigationManager navigator = NavigationManager.INSTANCE;
		navigator.setActivity(this, navigator.activeTab, false);

		// 32-bit window format with dithering
		Window w = getWindow(); 
		w.setFormat(PixelFormat.RGBA_8888);
		w.addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		Intent intent = getIntent();
		userSelection = intent.getParcelableExtra("UserSelection");
		carScheme = intent.getParcelableExtra("CarScheme");

		StringResult serverResponse = intent.getParcelableExtra("ServerResponse");
		// The ServerResponse extra is read outside the try block, so it must be present.
		String responseBody = serverResponse.data;

		SeatsResult response;
		try {
			response = (SeatsResult) responseParser.parse(responseBody);
			response.toString();
		} catch (Exception e) {
			setActionBarTitle(TicketFormatter.formatTrip(userSelection.train));

			CharSequence error = AppContainer.errorText(this, e);
			MessageDialogFragment dialog = MessageDialogFragment.newInstance(error,
					MessageDialogFragment.DialogStyle.INFO);

			getSupportFragmentManager().beginTransaction()
					.add(dialog, "alert")
					.commitAllowingStateLoss();

			// Returning skips layout and fragment setup; onDialogResult leaves the screen once the
			// dialog closes.
			return;
		}

		setContentView(R.layout.activity_seat_selection);

		session = response.getSession();
		// The fragment receives a read-only view of the parsed seats.
		seats = Collections.unmodifiableCollection(response.seats);

		SeatSelectionFragment seatSelectionFragment;
		FragmentManager fm = getSupportFragmentManager();

		seatSelectionFragment = (SeatSelectionFragment)
				fm.findFragmentById(R.id.lay_seat_selection);
		// After re-creation the restored fragment is kept, although the response is parsed again
		// on every onCreate.
		if (seatSelectionFragment == null) {
			seatSelectionFragment = SeatSelectionFragment.newInstance(session, userSelection,
					seats, carScheme);

			fm.beginTransaction().add(R.id.lay_seat_selection, seatSelectionFragment).commit();
		}

		setActionBarTitle(TicketFormatter.formatTrip(userSelection.train));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; go back
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		NavigationManager navigator = NavigationManager.INSTANCE;
		navigator.goBack(this);
	}

	@Override
	public void onDialogResult(DialogFragment dialog, int dialogResult) {
		dialog.dismissAllowingStateLoss();
		// Any dialog result, a plain close included, leaves the screen.
		onBackPressed();
	}

	public final void setActionBarTitle(String title) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_HOME);
		Drawable bg = getResources().getDrawable(R.drawable.bg_action_bar);
		actionBar.setBackgroundDrawable(bg);
		TextView customTitle = (TextView) LayoutInflater.from(this)
				.inflate(R.layout.actionbar_title_centered, null);
		customTitle.setText(title);
		actionBar.setCustomView(customTitle,
				new ActionBar.LayoutParams(Gravity.LEFT | Gravity.CENTER_VERTICAL));
	}

}
