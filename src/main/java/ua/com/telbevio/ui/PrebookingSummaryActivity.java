/*
 * Shows the booking summary before payment and decides where the user goes next. The summary
 * fragment reports clicks through the listener methods. Starting payment checks that every seat
 * has a passenger and opens the payment screen, with the sign-up screen first when no one is
 * logged in; otherwise passenger entry reopens. Session and UserSelection always come from the
 * current intent, which onNewIntent replaces before reloading the summary. The public offer page
 * can take the summary's place, and Back then restores the summary instead of leaving.
 */
package ua.com.telbevio.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.TextView;

import app.account.ProfileStorage;
import app.booking2.Session;
import app.booking2.UserSelection;
import app.passenger.Passenger;
import app.fragments.BaseActivity;
import app.fragments.DialogResultListener;
import app.fragments.MessageDialogFragment;
import app.fragments.PrebookingSummaryFragment;
import app.fragments.NavigationManager;
import app.fragments.UserScreen;
import app.fragments.WebViewFragment;

import app.util.AppContainer;

import java.util.Collection;

import org.acra.ACRA;
import org.acra.ErrorReporter;

import ua.com.telbevio.R;

/**
 * {@code Activity} that displays the booking summary before payment.
 */
public class PrebookingSummaryActivity extends BaseActivity
		implements PrebookingSummaryFragment.PrebookingListener, DialogResultListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.content_with_navbar);

		NavigationManager navigator = NavigationManager.INSTANCE;
		navigator.setActivity(this, navigator.activeTab, true);

		// Passing false keeps restored fragments after re-creation instead of building a new
		// summary.
		loadSummary(false);

		String title = getString(R.string.title_your_booking);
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

		String message = "onCreate " + PrebookingSummaryActivity.class.getSimpleName();
	}

	public final void loadSummary(boolean newIntent) {
		Session session = getIntent().getParcelableExtra("Session");
		UserSelection userSelection = getUserSelection();

		FragmentManager fm = getSupportFragmentManager();
		// A first start adds the summary and the navigation tabs in one transaction; a new intent
		// replaces only the summary and leaves the tabs; a re-created screen with restored
		// fragments adds nothing.
		if (fm.findFragmentById(R.id.frg_content) == null) {
			PrebookingSummaryFragment summary =
					PrebookingSummaryFragment.newInstance(session, userSelection);
			FragmentTransaction tx = fm.beginTransaction()
					.add(R.id.frg_content, summary, "summary");

			NavigationManager.NavigationTabsFragment menu = new NavigationManager.NavigationTabsFragment();
			tx.add(R.id.frg_navigation, menu).commit();
		} else if (newIntent) {
			PrebookingSummaryFragment summary =
					PrebookingSummaryFragment.newInstance(session, userSelection);
			fm.beginTransaction().replace(R.id.frg_content, summary, "summary").commit();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		// The page from onQrCodeClicked is replaced by a fresh summary built from the intent,
		// since that replace was never put on a back stack to pop.
		if (fm.findFragmentById(R.id.frg_content) instanceof WebViewFragment) {
			Session session = getIntent().getParcelableExtra("Session");
			UserSelection userSelection = getUserSelection();
			PrebookingSummaryFragment summary =
					PrebookingSummaryFragment.newInstance(session, userSelection);
			fm.beginTransaction().replace(R.id.frg_content, summary).commit();
		} else {
			NavigationManager navigator = NavigationManager.INSTANCE;
			navigator.goBack(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStartPaymentClicked() {
		UserSelection userSelection = getUserSelection();

		int totalPassengers = userSelection.seats.size();
		Collection<Passenger> passengers = userSelection.getPassengers();

		// Each seat needs one passenger: with 2 seats and 1 passenger the data is invalid and
		// passenger entry opens again.
		boolean validData = passengers.size() == totalPassengers;
		if (validData) {
			Session session = getIntent().getParcelableExtra("Session");
			ErrorReporter reporter = ACRA.getErrorReporter();
			// Attaches the selection text to later crash reports.
			reporter.putCustomData("userSelection", String.valueOf(userSelection));

			Intent paymentActivity = new Intent(this, PaymentActivity.class);
			paymentActivity.putExtra("Session", session);
			paymentActivity.putExtra("UserSelection", userSelection);

			// Ensure that user is logged in
			ProfileStorage profileStorage = (ProfileStorage) AppContainer.getProfileStorage();
			Intent next = paymentActivity;
			// Without a login the registration screen opens first, carrying the payment intent as
			// ForwardIntent and also a copy of its extras.
			if (!profileStorage.isLoggedIn()) {
				next = new Intent(this, UserActivity.class);
				next.putExtra("UserScreen", (Parcelable) UserScreen.REGISTER);
				next.putExtra("ForwardIntent", paymentActivity);
				next.putExtras(paymentActivity);
			}

			startActivity(next);
		} else {
			// Not all passengers were chosen, ask again
			openPassengers();
		}
	}

	public final void openPassengers() {
		Session session = getIntent().getParcelableExtra("Session");
		UserSelection userSelection = getUserSelection();
		ErrorReporter reporter = ACRA.getErrorReporter();
		reporter.putCustomData("userSelection", String.valueOf(userSelection));

		Intent passengers = new Intent(this, PassengersActivity.class);
		// Session.EMPTY is not forwarded, so the passenger screen receives no "Session" extra in
		// that case.
		if (session != Session.EMPTY) {
			passengers.putExtra("Session", session);
		}
		passengers.putExtra("UserSelection", userSelection);
		startActivity(passengers);
	}

	@Override
	public void onQrCodeClicked() {
		Uri publicOffer = Uri.parse(getString(R.string.url_public_offer));
		// Replaces the summary with the public offer page on a white background, with no back
		// stack entry.
		Fragment fragment = WebViewFragment.newInstance(publicOffer, null, Color.WHITE);
		getSupportFragmentManager().beginTransaction().replace(R.id.frg_content, fragment).commit();
	}

	public final UserSelection getUserSelection() {
		// Reads the current intent on each call, so after onNewIntent the new selection is
		// returned.
		return getIntent().getParcelableExtra("UserSelection");
	}

	@Override
	public void onPassengersClicked() {
		openPassengers();
	}

	@Override
	public void onCheckedChanged(boolean electronicRegistration) {
		// The dialog text follows the new switch state; closing it only dismisses it, through
		// onDialogResult.
		int message = electronicRegistration ? R.string.alert_eticket : R.string.alert_normal_ticket;
		MessageDialogFragment dialog =
				MessageDialogFragment.newInstance(message, MessageDialogFragment.DialogStyle.INFO);
		dialog.setIconRes(1);
		dialog.show(getSupportFragmentManager(), "qr_alert");
	}

	@Override
	public void onDialogResult(DialogFragment dialog, int dialogResult) {
		dialog.dismissAllowingStateLoss();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent must come before loadSummary, which reads Session and UserSelection from
		// getIntent.
		setIntent(intent);
		loadSummary(true);

		String message = "onNewIntent " + PrebookingSummaryActivity.class.getSimpleName();
	}

}
