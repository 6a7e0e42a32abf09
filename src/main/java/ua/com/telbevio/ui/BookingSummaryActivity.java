/*
 * Shows one booking identified by the "BookingInfo" intent extra. Any stored copy is displayed at
 * once, then a SHOW_BOOKING request is posted through a RequestFragment tagged "api_request".
 * onResult parses the reply, keeps the stored e-ticket, saves and redisplays it. handleErrors
 * shows either an error fragment or the stored booking. A pending flag hides the refresh action
 * while a request runs. A self-restarting timer runs between onResume and onPause. A base64
 * e-ticket PDF can be fetched through a SpiceManager, written to a file and attached to the
 * booking.
 */
package ua.com.telbevio.ui;

import android.support.v7.app.ActionBar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import app.account.ProfileStorage;
import app.account.UserProfile;
import app.booking.BookingManager;
import app.booking2.ApiError;
import app.booking2.BookingParser;
import app.fragments.BaseActivity;
import app.fragments.BookingSummaryFragment;
import app.fragments.MessageDialogFragment;
import app.fragments.NavigationManager;
import app.fragments.RequestFragment;
import app.fragments.TicketFormatter;
import app.request.ApiRequest;
import app.request.StringResult;
import app.time.CalendarUtils;

import com.google.common.io.BaseEncoding;
import com.google.common.io.CharSource;
import com.google.common.io.Files;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import app.ui.text.date.ParcelableDate;
import app.ui.timer.TickTimer;
import app.xml.XmlParseException;
import app.util.AppContainer;

import org.acra.ACRA;

import ua.com.telbevio.R;
import ua.com.telbevio.app.TelbevioApplication;
import ua.com.telbevio.comm.rest.GetETicketPdfRequest;
import ua.com.telbevio.comm.rest.TicketsRailService;
import ua.com.telbevio.data.BookingInfo;

public class BookingSummaryActivity extends BaseActivity implements RequestFragment.ErrorHandler,
        RequestFragment.ResultListener, MenuItem.OnMenuItemClickListener, BookingSummaryFragment.Listener {

    /**
     * Started in onStart and stopped in onStop, so requestETicketPdf only dispatches work between
     * those calls.
     */
    public final SpiceManager requestManager = new SpiceManager(TicketsRailService.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.content_with_navbar);

        NavigationManager.INSTANCE.setActivity(this, NavigationManager.Tab.MY_TICKETS, true);

        originalBooking = getIntent().getParcelableExtra("BookingInfo");
        // reservationId is set before loadBookingFromDb because that query looks the booking up by
        // it.
        reservationId = originalBooking.getReservationId();
        BookingInfo bookingInfo = loadBookingFromDb();
        // With no stored copy the title stays empty and content arrives only from onResult or
        // handleErrors.
        if (bookingInfo == null) {
            setActionBarTitle("");
        } else {
            setActionBarTitle(bookingInfo.getStatusText());
            showSummary(bookingInfo);
        }
        // The server is always asked, even when a stored copy is already shown, so status changes
        // show up.
        requestBookingInfo();
        String logMessage = "onCreate " + BookingSummaryActivity.class.getSimpleName();
    }

	@Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String logMessage = "onNewIntent " + BookingSummaryActivity.class.getSimpleName();
    }

    @Override
	public void onStart() {
		super.onStart();
        requestManager.start(this);
	}

	@Override
	public void onStop() {
        // shouldStop runs before super.onStop to detach from the service while the activity is
        // still valid.
        requestManager.shouldStop();
		super.onStop();
	}

    @Override
    public void onPause() {
        super.onPause();
        // Paired with startTimer in onResume; each resume creates a new timer rather than reusing
        // the cancelled one.
        stopTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        startTimer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
	
    @Override
    public void onBackPressed() {
        NavigationManager.INSTANCE.goBack(this);
    }

	/**
	 * Called on every status change; each call inflates a new custom title view that replaces the
	 * previous one.
	 */
	public final void setActionBarTitle(String title) {
		final ActionBar actionBar = getSupportActionBar();
		// home as up, show home and custom view
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_HOME);
		
		Drawable divider = getResources().getDrawable(R.drawable.bg_action_bar);
		actionBar.setBackgroundDrawable(divider);
		
		final TextView customView =
		        (TextView) LayoutInflater.from(this).inflate(R.layout.actionbar_title_centered, null);
        customView.setText(title);
        final ActionBar.LayoutParams layoutParams =
                new ActionBar.LayoutParams(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		actionBar.setCustomView(customView, layoutParams);
        actionBar.show();
	}

    /**
     * Receives the base64 e-ticket from requestETicketPdf; a failure is only logged.
     */
    public class PdfDownloadListener implements RequestListener<String> {

        @Override
        public void onRequestFailure(SpiceException e) {
            Log.e("PDF", "can't load pdf data", e);
        }

        @Override
        public void onRequestSuccess(String encodedPdf) {
            // The file is named after the reservation, for example "R1.pdf" for reservation R1, so
            // downloading again overwrites it.
            String pdfFileName = reservationId + ".pdf";
            Context application = TelbevioApplication.instance;
            File pdfFile = null;
            File dirPdf = application.getExternalFilesDir("e-Ticket");
            try {
                // getExternalFilesDir returns null when external storage is unavailable; the
                // fallback creates an "e-Ticket" folder in internal storage with an empty file.
                if (dirPdf == null) {
                    File dir = new File(application.getFilesDir(), "e-Ticket");
                    dir.mkdirs();
                    pdfFile = new File(dir, pdfFileName);
                    if (!pdfFile.exists()) {
                        pdfFile.createNewFile();
                    }
                } else {
                    pdfFile = new File(dirPdf, pdfFileName);
                }

                // Decodes the base64 text while streaming it into the file.
                BaseEncoding.base64().decodingSource(CharSource.wrap(encodedPdf))
                        .copyTo(Files.asByteSink(pdfFile));
                // download done
                BookingInfo bookingInfo = getCurrentBooking();
                // The file is attached to the current booking, saved and redisplayed so the
                // summary can offer the ticket.
                bookingInfo.setETicket(pdfFile);
                saveBookingInfo(bookingInfo);
                showSummary(bookingInfo);
            } catch (IOException e) {
                Log.e("PDF", "can't copy pdf data into file", e);
                Toast.makeText(BookingSummaryActivity.this, R.string.err_generic_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Replaces frg_content with a new summary fragment tagged "summary", which getSummaryView
     * looks up. State loss is allowed because callers include async result handlers.
     */
    public final void showSummary(BookingInfo bookingInfo) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = new BookingSummaryFragment();
        Bundle args = new Bundle();
        args.putParcelable("booking_info", bookingInfo);
        f.setArguments(args);
        fm.beginTransaction().replace(R.id.frg_content, f, "summary")
                .commitAllowingStateLoss();
    }

    // <editor-fold defaultstate="collapsed" desc="Booking Info">


    public String reservationId;
    /**
     * Booking from the intent; used as a fallback when neither a server result nor a stored row
     * exists.
     */
    public BookingInfo originalBooking;
    /**
     * Latest parsed server result; once set it takes precedence over the database.
     */
    public BookingInfo updatedBooking;

    /**
     * Returns the server result if there is one, otherwise the stored row, which may be null.
     */
    public final BookingInfo getCurrentBooking() {
        if (updatedBooking == null) {
            BookingInfo bookingInfo = loadBookingFromDb();
            return bookingInfo;
        } else {
            return updatedBooking;
        }
    }

    public final BookingInfo loadBookingFromDb() {
        BookingManager manager = new BookingManager(this);
        // Each call builds a new BookingManager and queries by reservationId.
        return manager.dao.getDao().queryForId(reservationId);
    }

    public View getSummaryView() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("summary");
        // Null when no summary has been shown yet or its view is not created.
        if (f == null) return null;
        return ((BookingSummaryFragment) f).getView();
    }

    public void updateTicketView() {
        View summaryView = getSummaryView();
        if (summaryView == null) return;

        BookingInfo back = getCurrentBooking();
        if (back == null) back = originalBooking;

        // Only purchased bookings keep a clickable ticket code; the view is then refreshed from
        // the server.
        if (back.getStatus() != BookingInfo.BookingStatus.PURCHASED) {
            TextView ticketCode = (TextView) summaryView.findViewById(R.id.txt_ticket_code);
            ticketCode.setClickable(false);
        }
        requestBookingInfo();
    }

    public void onRefresh() {
        requestBookingInfo();
    }

    public final void requestBookingInfo() {
        ProfileStorage storage = (ProfileStorage) AppContainer.getProfileStorage();
        UserProfile backupProfile = storage.load();
        // Without a stored profile there is no auth key, so no request is sent and the user is
        // switched to the active tab.
        if (backupProfile == null) {
            NavigationManager navMan = NavigationManager.INSTANCE;
            navMan.switchTo(this, navMan.activeTab);
            return;
        }

        Bundle args = new Bundle();
        args.putString("reservation_id", reservationId);
        args.putString("auth_key", backupProfile.authKey);

        FragmentManager fm = getSupportFragmentManager();
        Fragment nav = fm.findFragmentById(R.id.frg_navigation);


        FragmentTransaction tx = fm.beginTransaction();
        // The request fragment has no container and is found by its "api_request" tag; onResult
        // and handleErrors remove it.
        tx.add(RequestFragment.newInstance(
                ApiRequest.ApiEndpoint.SHOW_BOOKING, args), "api_request");

        // onCreate never adds the navigation tabs, so they are added here on first request if
        // missing.
        if (nav == null) {
            tx.add(R.id.frg_navigation, new NavigationManager.NavigationTabsFragment());
        }

        tx.commit();

        // Marks a request as running and rebuilds the menu, which then omits the refresh action.
        requestPending = true;
        supportInvalidateOptionsMenu();
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Menu">
    public boolean requestPending;

    @Override
    @SuppressLint("AlwaysShowAction")
    public boolean onCreateOptionsMenu(Menu menu) {
        // While a request is pending no item is added, which prevents duplicate refreshes.
        if(!requestPending) {
            // refresh offered while no request is pending
            final RefreshActionProvider actionProvider = new RefreshActionProvider(this);
            final MenuItem refreshItem = android.support.v4.view.MenuItemCompat.setActionProvider(
                    menu.add(Menu.NONE, R.id.btn_refresh, Menu.NONE, R.string.btn_refresh), actionProvider);
            refreshItem.setIcon(R.drawable.btn_refresh);
            refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        return onOptionsItemSelected(menuItem);
    }

    /**
     * Both result paths call this first, so refresh comes back after errors as well as successes.
     */
    public final void clearPendingState() {
        requestPending = false;
        supportInvalidateOptionsMenu();
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Refresh View">
    public class ExpirationTimer extends TickTimer {
        public final BookingSummaryActivity activity = BookingSummaryActivity.this;

        public ExpirationTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            BookingSummaryActivity.this.startTimer();
        }
    }

    public ExpirationTimer refreshTimer;


    /**
     * @param summaryView ticket summary view
     * @return <code>false</code> once the booking has expired or no longer awaits purchase,
     *         <code>true</code> otherwise
     */
    public boolean updateExpirationTimer(View summaryView) {
        // No view means nothing to update, which counts as still active.
        if (summaryView == null) {
            return true;
        }

        BookingInfo bookingInfo = getCurrentBooking();
        if (bookingInfo == null) bookingInfo = originalBooking;

        // check expiration time
        ParcelableDate expirationDate = bookingInfo.getExpirationDate();
        // Bookings without an expiration date are treated as still active and the timer view is
        // left as is.
        if (null == expirationDate) {
            return true;
        }

        TextView timer = (TextView) summaryView.findViewById(R.id.txt_timer);

        final long NOW = CalendarUtils.currentTimeMillis();
        long timeLeft = expirationDate.millis - NOW;

        final BookingInfo.BookingStatus status = bookingInfo.getStatus();

        if((timeLeft > 0) && (status == BookingInfo.BookingStatus.NOT_PURCHASED)) {
            timer.setText(TicketFormatter.formatTimer(timeLeft));
            timer.setVisibility(View.VISIBLE);

            return true;
        } else {
            timer.setVisibility(View.GONE);

            return false;
        }
    }

    /**
     * Starts refresh timer
     */
    public void startTimer() {
        // 60 * 1000 ms total length with a 1000 ms tick interval.
        refreshTimer = new ExpirationTimer(60 * 1000, 1000);
        refreshTimer.start();
    }

    public void stopTimer() {
        refreshTimer.cancel();
        // The reference is dropped so the next onResume builds a fresh timer.
        refreshTimer = null;
    }

    // </editor-fold>

    @Override public void onQrCodeToggled(boolean currentVisibileState) {
        // True selects the e-ticket message; false the "not available" message.
        int messageId = currentVisibileState
                ? R.string.alert_eticket : R.string.alert_eticket_not_available;
        final MessageDialogFragment newFragment = MessageDialogFragment.newInstance(
                messageId, MessageDialogFragment.DialogStyle.INFO);
        newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        FragmentManager fm = getSupportFragmentManager();
        newFragment.show(fm, "");
    }

    // <editor-fold defaultstate="collapsed" desc="Utilities">

	class RefreshActionProvider extends android.support.v4.view.ActionProvider {

		public final Context context;


		public RefreshActionProvider(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public View onCreateActionView() {
			final View result = LayoutInflater.from(context).inflate(R.layout.actionbar_btn_refresh, null);
			result.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					BookingSummaryActivity.this.onRefresh();
				}
			});

			return result;
		}
	}
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Requests">

    @Override public boolean handleErrors(ApiRequest.ApiEndpoint endpoint, Collection<ApiError> errors) {

        // Both branches return true. Without any booking data the request fragment gives way to an
        // error fragment in frg_content under the same tag. Otherwise the request fragment is
        // removed and the known booking is shown instead of the errors.
        RequestFragment api = (RequestFragment)getSupportFragmentManager()
                .findFragmentByTag("api_request");
        final BookingInfo bookingInfo = getCurrentBooking();
        clearPendingState();
        if (bookingInfo == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Removal and replacement share one transaction so the tag is never held by two
            // fragments at once.
            transaction.remove(api);
            transaction.replace(R.id.frg_content,
                    RequestFragment.newErrorInstance(errors),
                    "api_request");
            transaction.commitAllowingStateLoss();
            setActionBarTitle("");
        } else {
            getSupportFragmentManager().beginTransaction()
                    .remove(api).commitAllowingStateLoss();

            setActionBarTitle(bookingInfo.getStatusText());

            showSummary(bookingInfo);
        }
        return true;
    }

    @Override
    public void onResult(ApiRequest.ApiEndpoint endpoint, StringResult result) {
        BookingInfo bookingInfo = null;
        XmlParseException problem = null;
        clearPendingState();
        String xml = result.data;
        try {
            // On success the parsed result becomes updatedBooking, taking over from the database
            // copy.
            bookingInfo = (BookingInfo) new BookingParser().parse(xml);
            updatedBooking = bookingInfo;
            // save eticket from old booking
            final BookingInfo saved = loadBookingFromDb();
            if (saved != null) {
                bookingInfo.setETicket(saved.getETicket());
            }
            bookingInfo.toString();
            saveBookingInfo(bookingInfo);
        } catch (XmlParseException e) {
            problem = e;
            // Parse failures are reported silently with their cause, then shown to the user as an
            // error fragment below.
            ACRA.getErrorReporter().handleSilentException(
                    new XmlParseException("Failed to parse BookingInfo XML", problem));
        }

        RequestFragment fragment = (RequestFragment)getSupportFragmentManager()
                .findFragmentByTag("api_request");
        if (problem == null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            setActionBarTitle(bookingInfo.getStatusText());
            showSummary(bookingInfo);
        } else {
            setActionBarTitle("");
            // The single parse problem is converted to one ApiError so the same error fragment as
            // for server errors can be used.
            Collection<ApiError> errors = Collections.singleton(AppContainer.toErrorInfo(problem));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.replace(R.id.frg_content, RequestFragment.newErrorInstance(errors), "api_request");
            transaction.commitAllowingStateLoss();
        }
    }

    public void requestETicketPdf(String info) {
        GetETicketPdfRequest request = new GetETicketPdfRequest(info);
        // Cached under "pdf" plus the info string for 60 000 ms, so a repeated request within a
        // minute can be served from cache.
        CachedSpiceRequest<String> cachedRequest = new CachedSpiceRequest<>(request, "pdf" + info, 60000L);
        requestManager.execute(cachedRequest, new PdfDownloadListener());
    }

    public final void saveBookingInfo(BookingInfo bookingInfo) {
        // store the booking; once it no longer awaits purchase its expiration entry is cleared
        BookingManager manager = new BookingManager(this);
        manager.save(bookingInfo);
        // Bookings in any status other than NOT_PURCHASED trigger endUpdateAllReservations with
        // their reservation id.
        if (bookingInfo.getStatus() != BookingInfo.BookingStatus.NOT_PURCHASED) {
            final String currentCode = bookingInfo.getReservationId();
            manager.endUpdateAllReservations(currentCode);
        }
    }

    // </editor-fold>

}
