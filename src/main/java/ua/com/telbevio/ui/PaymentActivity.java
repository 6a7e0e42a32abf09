/*
 * Books the chosen seats, shows the payment form, and sends the user to My Tickets once payment
 * ends. On a first launch without a booking, onCreate sends a booking request through a
 * RequestFragment. Its reply comes to onResult, is parsed into bookingInfo and leads to
 * showPaymentForm; a launch that already carries a booking goes straight to the form. The payment
 * fragment reports progress, success, failure and expiry through the listener callbacks, and a
 * failure starts a transactions request whose newest entry picks the error dialog. Closing any
 * dialog other than the e-ticket notice ends the flow by rebuilding the My Tickets tab stack.
 */
package ua.com.telbevio.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import app.account.UserProfile;
import app.booking2.BookingResponseParser;
import app.booking2.Transaction;
import app.booking2.TransactionsParser;
import app.booking2.Session;
import app.booking2.TicketType;
import app.booking2.UserSelection;
import app.passenger.Passenger;
import app.request.ApiRequest;
import app.request.ApiRequest.ApiEndpoint;
import app.request.StringResult;
import app.booking.BookingManager;
import app.time.DateUtils;
import app.fragments.BaseActivity;
import app.fragments.DialogResultListener;
import app.fragments.MessageDialogFragment;
import app.fragments.PaymentFragment;
import app.fragments.ProgressDialogFragment;
import app.fragments.RequestFragment;
import app.fragments.NavigationManager;
import app.fragments.NavigationManager.Tab;
import app.fragments.TicketFormatter;
import app.fragments.WebViewFragment;

import app.util.AppContainer;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.ui.text.StringUtils;
import app.ui.text.date.ParcelableDate;
import app.xml.XmlParseException;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.apache.http.conn.ConnectTimeoutException;

import ua.com.telbevio.R;
import ua.com.telbevio.data.BookingInfo;

public class PaymentActivity extends BaseActivity
		implements RequestFragment.ResultListener, PaymentFragment.OnPaymentListener, DialogResultListener,
		WebViewFragment.UrlInterceptListener {

	/**
	 * Orders transactions newest first, so after sorting, index 0 is the latest attempt.
	 */
	public static final Comparator<Transaction> transactionDateComparator = new Comparator<Transaction>() {

		@Override
		public int compare(Transaction first, Transaction second) {
			// Swapping the arguments reverses the natural order of time, so later times sort
			// first; a transaction with a null time would throw here.
			return second.time.compareTo(first.time);
		}

	};

	/**
	 * Seats and passengers chosen earlier; null when the screen was opened with a ready booking,
	 * and saved with bookingInfo across re-creation.
	 */
	public UserSelection userSelection;

	/**
	 * Set when the booking reply parses or when a booking is passed in the intent; non-null means
	 * the booking phase is over, which changes Back and is required by the payment failure paths.
	 */
	public BookingInfo bookingInfo;
	public final BookingResponseParser bookingParser = new BookingResponseParser();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.content_only);

		bookingInfo = getIntent().getParcelableExtra("BookingInfo");

		if (savedInstanceState != null) {
			// A re-created screen keeps its booking, and the restored fragments go on with the
			// booking request or the payment form, so nothing is booked again.
			bookingInfo = savedInstanceState.getParcelable("BookingInfo");
			userSelection = savedInstanceState.getParcelable("UserSelection");
		} else if (bookingInfo == null) {
			Session session = getIntent().getParcelableExtra("Session");
			userSelection = getIntent().getParcelableExtra("UserSelection");

			// The stored profile's auth key goes into the request, so this path expects a loaded
			// profile.
			UserProfile profile = AppContainer.getProfileStorage().load();
			Bundle bookParams = new Bundle();
			bookParams.putString("session_id", session.value);
			bookParams.putString("auth_key", profile.authKey);

			Collection<Passenger> passengers = userSelection.getPassengers();
			ParcelableDate travelDate = userSelection.getDate();
			String passengersParam;
			// An empty list must not reach the builder branch, where cutting the last character of
			// an empty builder would throw.
			if (passengers.isEmpty()) {
				passengersParam = "";
			} else {
				// Passengers are separated by '|', their fields by ':'
				StringBuilder builder = new StringBuilder();
				for (Passenger passenger : passengers) {
					builder.append(passenger.lastName);
					builder.append(':');
					builder.append(passenger.firstName);
					builder.append(':');
					builder.append(':');
					// The birth date field is left empty, keeping its trailing ':', when the
					// passenger does not need one. Each record is "last:first:document:birth"; no
					// document is kept, so that field is empty, for example "Ivanenko:Ivan::".
					if (passenger.isEligibleOn(travelDate)) {
						builder.append(DateUtils.format(passenger.birthday, "dd.MM.yyyy"));
					}
					builder.append('|');
				}
				// Drops only the separator appended after the last passenger, so
				// "Petrenko:Olena::|Ivanenko:Ivan::|" becomes "Petrenko:Olena::|Ivanenko:Ivan::".
				passengersParam = builder.substring(0, builder.length() - 1);
			}
			bookParams.putString("passengers", passengersParam);
			bookParams.putString("range", TicketFormatter.joinSeatNumbers(userSelection.seats));
			// The operation type sends the code of the chosen ticket mode, which showPaymentForm
			// later compares with the mode the booking came back with.
			bookParams.putString("operation_type", String.valueOf(userSelection.mode.code));

			// The request fragment fills the content area with the booking progress text; its
			// reply returns to onResult under the BOOK_TICKETS endpoint.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.frg_content, RequestFragment.newInstance(null, null,
							ApiRequest.ApiEndpoint.BOOK_TICKETS, bookParams, R.string.txt_booking))
					.commit();
		} else {
			showPaymentForm();
		}

        NavigationManager navigator = NavigationManager.INSTANCE;
        navigator.setActivity(this, Tab.BUY_TICKETS, false);

        // Cleanup existing trains list task from backstack
        // Walks the active tab's task list from the end, removing intents until the trains list
        // activity is found, so Back from payment lands on it.
        List<Intent> tasks = navigator.backstacks.get(navigator.activeTab);
        int index = tasks.size();
        while (true) {
            // The whole list was consumed without finding the trains list. The tab restarts from
            // its root.
            if (--index < 0) {
                // no trains list in the task
                startActivity(navigator.intentFor(this, navigator.activeTab));
                break;
            }
            Intent intent = tasks.get(index);
            ComponentName trainsList = new ComponentName(getPackageName(),
                    TrainsListActivity.class.getName());
            // Each intent in the stack needs an explicit component, as a null one would throw
            // here.
            if (intent.getComponent().equals(trainsList)) {
                break;
            }
            tasks.remove(index);
        }

        // Reset session in all intents of the active task
        for (Intent intent : navigator.backstacks.get(navigator.activeTab)) {
            // Runs after the trim, so only the screens left in the stack, up to and including the
            // trains list, carry the flag.
            intent.putExtra("SessionReset", true);
        }

		String title = getString(R.string.title_payment);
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("BookingInfo", bookingInfo);
		outState.putParcelable("UserSelection", userSelection);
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
	public void onBackPressed() {
		boolean booked = bookingInfo != null; // whether the booking phase has been passed
		if (booked) {
			returnToMyTickets();
		} else {
			NavigationManager navigator = NavigationManager.INSTANCE;
			navigator.goBack(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public final void showPaymentForm() {
		BookingInfo bookingInfo = this.bookingInfo;

		UserSelection userSelection = this.userSelection;
		boolean eticketRequested =
				userSelection != null && userSelection.mode == TicketType.ETICKET;
		// bookingInfo must be set here; the notice appears only when an e-ticket was asked for and
		// the booking came back with another operation type.
		if (eticketRequested && bookingInfo.getTicketOperation() != TicketType.ETICKET) {
			// ETicket booking failed, show message on top of payment form
			MessageDialogFragment dialog = MessageDialogFragment.newInstance(
					R.string.alert_eticket_booking_failed, MessageDialogFragment.DialogStyle.INFO);
			dialog.setIconRes(1);

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// The "info_alert" tag is what onDialogResult checks to keep the user on the payment
			// form when this notice is closed.
			transaction.add(dialog, "info_alert");
			transaction.commitAllowingStateLoss();
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		PaymentFragment fragment = new PaymentFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("booking_info", bookingInfo);
		fragment.setArguments(bundle);
		// Retaining the fragment keeps the payment form across configuration changes.
		fragment.setRetainInstance(true);

		transaction.replace(R.id.frg_content, fragment, "payment");
		// State loss is allowed because this runs from request and dialog callbacks that may
		// arrive after the state was saved.
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Handles the two server replies this screen asks for; any other endpoint is ignored.
	 */
	@Override
	public void onResult(ApiEndpoint endpoint, StringResult result) {
		if (endpoint == ApiRequest.ApiEndpoint.BOOK_TICKETS) {
			BookingManager bookingManager = new BookingManager(this);
			String body = result.data;
			try {
				// If parsing throws, bookingInfo keeps its previous value, so Back still treats
				// the booking as not done.
				bookingInfo = (BookingInfo) bookingParser.parse(body);
				bookingManager.recordBooking(bookingInfo);
				showPaymentForm();
				bookingInfo.toString();
			} catch (XmlParseException e) {
				// On failure recordBooking gets null, and the error is shown inside the request
				// fragment that still fills the content area.
				bookingManager.recordBooking(null);
				RequestFragment request = (RequestFragment) getSupportFragmentManager()
						.findFragmentById(R.id.frg_content);
				request.showException(e);
				ACRA.getErrorReporter()
						.handleSilentException(new XmlParseException("Failed to parse BookTickets XML", e));
			}
		} else if (endpoint == ApiRequest.ApiEndpoint.PAYMENT_TRANSACTIONS) {
			// The progress dialog from onSubmitStarted stays up until this reply arrives.
			hideProgress();
			String body = result.data;
			try {
				TransactionsParser parser = new TransactionsParser();
				List<Transaction> transactions = (List<Transaction>) parser.parse(body);

				Collections.sort(transactions, transactionDateComparator);
				if (transactions.isEmpty()) {
					// no information
					showPaymentFailed();
				} else {
					// N transactions for the given order.
					// Newest should appear first
					Transaction newest = transactions.get(0);
					// A newest entry with no response code carries nothing specific, so the
					// generic failure with the reservation id is shown; otherwise its own details
					// are. Entries at 10:00 and 10:05 sort as 10:05, 10:00, and only the 10:05 one
					// is inspected.
					if (StringUtils.isEmpty(newest.getResponseCode())) {
						showPaymentFailed();
					} else {
						showTransactionError(newest);
					}
				}

				transactions.toString();
			} catch (XmlParseException e) {
				showPaymentFailed();
				ErrorReporter reporter = ACRA.getErrorReporter();
				reporter.handleSilentException(
						new XmlParseException("Failed to parse PaymentTransactions XML", e));
			}
		}

	}

	@Override
	public void showFragment(Fragment fragment) {
		// PaymentFragment calls this to swap in another screen; the "payment" tag is reused for
		// it.
		hideProgress();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.frg_content, fragment, "payment")
				.commitAllowingStateLoss();
	}

	@Override
	public void showError(Exception exception) {
		hideProgress();

		int message;
		// ConnectTimeoutException and SocketTimeoutException are not SocketException subclasses,
		// so timeouts reach the second branch rather than the first.
		if (exception instanceof UnknownHostException || exception instanceof SocketException) {
			message = R.string.err_no_internet;
		} else if (exception instanceof ConnectTimeoutException
				|| exception instanceof SocketTimeoutException) {
			message = R.string.err_payment_gateway_timeout;
		} else {
			message = R.string.err_payment_gateway_error;
		}

		// Tagged "alert", so closing it sends the user to My Tickets through onDialogResult.
		MessageDialogFragment dialog = MessageDialogFragment.newInstance(0, message,
				MessageDialogFragment.DialogStyle.INFO);
		getSupportFragmentManager().beginTransaction()
				.add(dialog, "alert")
				.commitAllowingStateLoss();
	}

	@Override
	public void onSubmitStarted() {
		// Tagged "progress" so hideProgress can find and dismiss it later.
		ProgressDialogFragment progress =
				ProgressDialogFragment.newInstance(R.string.txt_payment_transaction, false);
		progress.setRetainInstance(true);
		progress.show(getSupportFragmentManager(), "progress");
	}

	public final void hideProgress() {
		DialogFragment progressDialog = (DialogFragment) getSupportFragmentManager()
				.findFragmentByTag("progress");
		// hideProgress runs on paths that may never have shown the dialog, so a missing one is
		// skipped.
		if (progressDialog != null) {
			progressDialog.dismissAllowingStateLoss();
		}
	}

	@Override
	public void onPaymentExpired(boolean showDialog) {
		// true shows the expiry dialog, whose dismissal in onDialogResult leads to My Tickets;
		// false shows a toast and leaves immediately.
		if (showDialog) {
			MessageDialogFragment dialog = MessageDialogFragment.newInstance(
					0, R.string.txt_payment_expired, MessageDialogFragment.DialogStyle.INFO);

			getSupportFragmentManager().beginTransaction()
					.add(dialog, "alert")
					.commitAllowingStateLoss();
		} else {
			Toast.makeText(this, R.string.txt_payment_expired, Toast.LENGTH_LONG).show();
			returnToMyTickets();
		}
	}

	@Override
	public void onUrlIntercepted(String url) {
		// Only URLs with these two prefixes end the flow; any other intercepted URL is ignored
		// here.
		if (url.startsWith("http://success.com/")) {
			onPaymentSuccess();
		} else if (url.startsWith("http://failure.com/")) {
			onPaymentFailure();
		}
	}

	@Override
	public void onPaymentSuccess() {
		hideProgress();
		returnToMyTickets();
	}

	/**
	 * Replaces the My Tickets tab stack with its first screen plus this booking's summary, switches to that
	 * tab, and finishes this activity so it is not left on the buy tab.
	 */
	public final void returnToMyTickets() {
		BookingInfo bookingInfo = this.bookingInfo;

		Intent mainActivity = NavigationManager.INSTANCE.intentFor(this, Tab.MY_TICKETS);
		Intent summaryActivity = new Intent(this, BookingSummaryActivity.class);
		summaryActivity.putExtra("BookingInfo", bookingInfo);

		NavigationManager navigator = NavigationManager.INSTANCE;
		List<Intent> tasks = Arrays.asList(mainActivity, summaryActivity);
		List<Intent> myTickets = navigator.backstacks.get(Tab.MY_TICKETS);
		// The My Tickets list is cleared and refilled in place, so the navigator keeps the same
		// mutable list even though the source from Arrays.asList is fixed-size.
		myTickets.clear();
		myTickets.addAll(tasks);
		// When My Tickets is already the active tab, goBack is called on the rebuilt stack instead
		// of switchTo.
		if (navigator.activeTab == Tab.MY_TICKETS) {
			navigator.goBack(this);
		} else {
			navigator.switchTo(this, Tab.MY_TICKETS);
		}

		finish();
	}

	@Override
	public void onPaymentFailure() {
		BookingInfo bookingInfo = this.bookingInfo;
		ApiEndpoint endpoint = ApiRequest.ApiEndpoint.PAYMENT_TRANSACTIONS;
		Bundle params = new Bundle();
		params.putString("service", "gd");
		// bookingInfo must be set here, as its reservation id names the order whose transactions
		// are fetched.
		params.putString("order_id", bookingInfo.getReservationId());
		params.putString("status", "failure");

		// Added without a container, the request runs without a view, and its reply comes to
		// onResult under PAYMENT_TRANSACTIONS.
		getSupportFragmentManager().beginTransaction()
				.add(RequestFragment.newInstance(endpoint, params), "transactions")
				.commitAllowingStateLoss();
	}

	@Override
	public void onDialogResult(DialogFragment dialog, int dialogResult) {
		String tag = dialog.getTag();

		dialog.dismissAllowingStateLoss();

		// The expiry, network error and payment failure dialogs are all tagged "alert", so closing
		// any of them leaves for My Tickets; only the e-ticket notice keeps the user here.
		if (!"info_alert".equals(tag))
			returnToMyTickets();
	}

	public final void showPaymentFailed() {
		// bookingInfo must be non-null; its reservation id fills the message placeholder.
		Spanned errorText = getFormattedText(R.string.txt_payment_failed,
				bookingInfo.getReservationId());

		Resources resources = getResources();
		float textSize = resources.getDimension(R.dimen.text_size_payment_failure);
		MessageDialogFragment dialog =
				MessageDialogFragment.newInstance(errorText, MessageDialogFragment.DialogStyle.INFO);
		dialog.setFontSize(textSize);
		getSupportFragmentManager().beginTransaction()
				.add(dialog, "alert")
				.commitAllowingStateLoss();
	}

	public final void showTransactionError(Transaction transaction) {
		// Time and message share the first placeholder, split by an HTML line break that
		// getFormattedText renders as a new line; the error code fills the second.
		Spanned errorText = getFormattedText(R.string.txt_payment_transaction_error,
				DateUtils.format(transaction.time, "yyyy-MM-dd HH:mm:ss") + "<br />" + transaction.message,
				transaction.error);

		Resources resources = getResources();
		float textSize = resources.getDimension(R.dimen.text_size_payment_failure);
		MessageDialogFragment dialog =
				MessageDialogFragment.newInstance(errorText, MessageDialogFragment.DialogStyle.INFO);
		dialog.setFontSize(textSize);
		getSupportFragmentManager().beginTransaction()
				.add(dialog, "alert")
				.commitAllowingStateLoss();
	}

	/**
	 * Html.toHtml keeps the resource's styling as tags, String.format fills the placeholders, and
	 * Html.fromHtml turns the result back into styled text. Arguments are inserted as raw HTML, so
	 * markup inside them is rendered rather than shown.
	 */
	public final Spanned getFormattedText(int stringId, Object... args) {
		@SuppressWarnings("deprecation")
		SpannedString text = new SpannedString(getText(stringId));
		String format = Html.toHtml(text);
		String html = String.format(format, args);
		return Html.fromHtml(html);
	}

}
