/*
 * Tests walk the ticket booking flow against the replacement server. It starts from a chosen seat,
 * adds a passenger and logs in, reaching a reservation on the payment screen. The tests then cover
 * a failed payment, a full payment, the ticket code, the e-ticket PDF and the countdown in My
 * Tickets. reserve drives that flow and keeps the payment screen's controller in the static
 * paymentScreen so a test can recreate it. pay submits the form and hands the gateway page's start
 * to the WebView client, and payInFull turns the gateway's paying switch on around pay and waits
 * for the purchased details.
 */
package ua.com.telbevio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Spanned;
import android.view.View;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.account.ProfileStorage;
import app.booking2.TicketType;
import app.booking2.UserSelection;
import app.fragments.NavigationManager;
import app.locale.Language;
import app.passenger.PassengerDatabase;
import app.fragments.WebViewFragment;
import app.util.AppContainer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import replacement.Rail;
import replacement.ReplacementServer;
import ua.com.telbevio.R;
import ua.com.telbevio.comm.rest.TicketsRailService;
import ua.com.telbevio.data.BookingInfo;

/** Booking chosen seats for a passenger and paying for them, as a user does, against the replacement. */
@RunWith(RobolectricTestRunner.class)
public class BookingJobTest {

    @BeforeClass
    public static void startReplacement() throws Exception {
        ReplacementServer.start();
    }

    /** The booking screens bind the app's RoboSpice service, as Android would start it. */
    @Before
    public void offerTheTicketsService() {
        StartupActivityTest.storeLanguage(Language.ENGLISH);
        // The service's binder is registered for its component name, so a bindService call from
        // the app connects to this instance.
        TicketsRailService service = Robolectric.buildService(TicketsRailService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), TicketsRailService.class), service.onBind(new Intent()));
    }

    /** The controller of the payment screen that reserve opened last, to turn that screen. */
    static ActivityController<PaymentActivity> paymentScreen;

    /**
     * From a chosen seat as a logged-out user: a passenger is added for it, pay leads through the
     * log-in and the seat is reserved. Returns the payment screen.
     */
    static PaymentActivity reserve(boolean eticket) throws Exception {
        ((ProfileStorage) AppContainer.getProfileStorage()).prefs.edit().clear().commit();
        // The static instance is reset together with the profile ahead of the passenger step,
        // which must end with exactly one passenger.
        PassengerDatabase.instance = null;
        StartupActivityTest.startOn(NavigationManager.Tab.BUY_TICKETS);
        PrebookingSummaryActivity summary = TrainSearchJobTest.chooseSeat();
        CheckBox choice = (CheckBox) summary.findViewById(R.id.chk_eticket);
        // Clicks only when the state differs, so the checkbox ends up matching eticket whatever
        // its default is.
        if (choice.isChecked() != eticket) {
            choice.performClick();
        }
        summary.findViewById(R.id.btn_start_payment).performClick();
        PassengersActivity passengers = Robolectric.buildActivity(PassengersActivity.class,
                shadowOf(summary).getNextStartedActivity()).setup().get();
        TextView add = (TextView) passengers.findViewById(R.id.txt_add_passenger);
        ((Spanned) add.getText()).getSpans(0, add.length(), ClickableSpan.class)[0].onClick(add);
        // Idling shows the passenger form opened by the span before its fields are filled.
        ShadowLooper.idleMainLooper();
        ((EditText) passengers.findViewById(R.id.edt_last_name)).setText("Koval");
        ((EditText) passengers.findViewById(R.id.edt_first_name)).setText("Olena");
        passengers.findViewById(R.id.btn_add_passenger).performClick();
        ShadowLooper.idleMainLooper();
        // Back on the passengers screen sends the updated selection, as an intent, to the summary.
        passengers.onBackPressed();

        Intent back = shadowOf(passengers).getNextStartedActivity();
        assertEquals(1, ((UserSelection) back.getParcelableExtra("UserSelection")).getPassengers().size());
        // The summary is rebuilt from that intent so it holds the new passenger.
        summary = Robolectric.buildActivity(PrebookingSummaryActivity.class, back).setup().get();
        summary.findViewById(R.id.btn_start_payment).performClick();
        Intent gate = shadowOf(summary).getNextStartedActivity();
        // The profile was cleared above, so paying goes through UserActivity first.
        assertEquals("a logged-out user logs in first", UserActivity.class.getName(), gate.getComponent().getClassName());

        final UserActivity user = Robolectric.buildActivity(UserActivity.class, gate).setup().get();
        shadowOf(user).clickMenuItem(R.id.btn_signin);
        // Idling lets the menu's switch to the sign-in form finish before the credentials are
        // typed.
        ShadowLooper.idleMainLooper();
        AccountJobTest.type(user, R.id.edt_email, "user@example.org");
        AccountJobTest.type(user, R.id.edt_password, "secret");
        user.findViewById(R.id.btn_signin).performClick();
        // After the log-in, the user screen goes on to PaymentActivity.
        Intent payment = AccountJobTest.await(() -> shadowOf(user).getNextStartedActivity());
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());

        paymentScreen = Robolectric.buildActivity(PaymentActivity.class, payment).setup();
        final PaymentActivity activity = paymentScreen.get();
        // The wait ends once the "payment" fragment is added; tests then read the reservation from
        // bookingInfo.
        AccountJobTest.await(() -> activity.getSupportFragmentManager().findFragmentByTag("payment"));
        return activity;
    }

    @Test
    public void theSeatIsReservedAfterTheLogIn() throws Exception {
        PaymentActivity payment = reserve(false);
        BookingInfo booking = payment.bookingInfo;
        assertEquals(TicketType.BUY, booking.getTicketOperation());
        // The reservation id is kept as a key in the "booking_expiration" preferences.
        assertTrue(payment.getSharedPreferences("booking_expiration", 0).contains(booking.getReservationId()));
        TextView amount = (TextView) payment.findViewById(R.id.txt_payment_amount);
        assertTrue(amount.getText().toString().startsWith("350.00"));
        // A timer starting with "14:" means less than fifteen minutes of the hold are left, for
        // example 14:59 right after reserving.
        assertTrue("the hold's time left", ((TextView) payment.findViewById(R.id.txt_timer)).getText().toString().startsWith("14:"));

        // recreate rebuilds the activity as a screen turn would, and the reservation id must stay
        // the same.
        PaymentActivity turned = paymentScreen.recreate().get();
        assertEquals("a turn books nothing again", booking.getReservationId(), turned.bookingInfo.getReservationId());
        assertTrue(turned.getSupportFragmentManager().findFragmentById(R.id.frg_content) instanceof app.fragments.PaymentFragment);
    }

    /** Pays on the payment form and lets the gateway's page reach its end, as a WebView would. */
    static void pay(final PaymentActivity payment) throws Exception {
        payment.findViewById(R.id.btn_pay).performClick();
        WebViewFragment page = (WebViewFragment) AccountJobTest.await(() -> {
            Fragment shown = payment.getSupportFragmentManager().findFragmentById(R.id.frg_content);
            // Waits for both the WebViewFragment and its view, since webView is used right after.
            return shown instanceof WebViewFragment && shown.getView() != null ? shown : null;
        });
        ShadowWebView web = shadowOf(page.webView);
        // Calling onPageStarted with the last loaded URL hands the gateway's page to the app's
        // client as a WebView would, which leads on to the payment result.
        web.getWebViewClient().onPageStarted(page.webView, web.getLastLoadedUrl(), null);
    }

    @Test
    public void anUnpaidOrderShowsItsFailedTransaction() throws Exception {
        final PaymentActivity payment = reserve(false);
        pay(payment);
        Fragment alert = AccountJobTest.await(() -> payment.getSupportFragmentManager().findFragmentByTag("alert"));
        String text = alert.getArguments().getCharSequence("message").toString();
        // The message must join "Not paid" and "Payment declined" with a newline and contain no
        // "<br" markup.
        assertTrue(text, text.contains("Not paid\nPayment declined") && !text.contains("<br"));

        ((AlertDialog) ((DialogFragment) alert).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        BookingSummaryActivity details = Robolectric.buildActivity(BookingSummaryActivity.class,
                shadowOf(payment).getNextStartedActivity()).setup().get();
        // Back from this booking's details goes to the bookings list.
        details.onBackPressed();
        assertEquals("My Tickets' own first screen", BookingsListActivity.class.getName(),
                shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    /** Pays for a reservation with the gateway set to pay, and opens the booking's details that follow. */
    static BookingSummaryActivity payInFull(boolean eticket) throws Exception {
        final PaymentActivity payment = reserve(eticket);
        // The switch makes the replacement gateway pay, and finally turns it off so other tests
        // get a declined payment.
        Rail.gatewayPays = true;
        try {
            pay(payment);
        } finally {
            Rail.gatewayPays = false;
        }
        Intent details = AccountJobTest.await(() -> shadowOf(payment).getNextStartedActivity());
        // A paid booking moves the app to the My Tickets tab.
        assertEquals(NavigationManager.Tab.MY_TICKETS, NavigationManager.INSTANCE.activeTab);
        final BookingSummaryActivity summary = Robolectric.buildActivity(BookingSummaryActivity.class, details).setup().get();
        AccountJobTest.await(() -> {
            TextView shown = (TextView) summary.findViewById(R.id.txt_booking_status);
            // Waits until the status text equals the text resource of PURCHASED, since the details
            // load after the screen opens.
            return shown != null && shown.getText().toString().equals(summary.getString(BookingInfo.BookingStatus.PURCHASED.textResId)) ? shown : null;
        });
        return summary;
    }

    @Test
    public void aPaidTicketsCodeIsCopied() throws Exception {
        BookingSummaryActivity summary = payInFull(false);
        TextView code = (TextView) summary.findViewById(R.id.txt_ticket_code);
        assertTrue(code.getText().toString().startsWith("TK"));
        // Clicking the code copies it, and the clipboard's first item must equal it.
        code.performClick();
        ClipboardManager clipboard = (ClipboardManager) summary.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aPaidETicketsPdfIsSavedAndOpened() throws Exception {
        final BookingSummaryActivity summary = payInFull(true);
        TextView show = AccountJobTest.await(() -> {
            TextView shown = (TextView) summary.findViewById(R.id.txt_ticket_code);
            // For an e-ticket the code field shows the txt_eticket_show text; the test waits for
            // it before reading the PDF.
            return shown.getText().toString().equals(summary.getString(R.string.txt_eticket_show)) ? shown : null;
        });
        File pdf = summary.getCurrentBooking().getETicket();
        // ISO-8859-1 maps each byte to one char, so the first four bytes are compared as "%PDF".
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        show.performClick();
        Intent viewer = shadowOf(summary).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The viewer gets the file through a content URI with the app's provider authority.
        assertEquals("ua.com.telbevio.pdf.provider", viewer.getData().getAuthority());
    }

    @Test
    public void myTicketsCountDownTheHoldAndRefreshWhenItRunsOut() throws Exception {
        final String id = reserve(false).bookingInfo.getReservationId();
        final BookingsListActivity list = Robolectric.buildActivity(BookingsListActivity.class).setup().get();
        final ListView rows = AccountJobTest.await(() -> {
            Fragment shown = list.getSupportFragmentManager().findFragmentByTag("bookings");
            return shown != null && shown.getView() != null ? ((ListFragment) shown).getListView() : null;
        });
        // row stays null if the id is not listed, and the next check then fails with a
        // NullPointerException.
        View row = null;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((BookingInfo) rows.getAdapter().getItem(i)).getReservationId().equals(id)) {
                row = rows.getAdapter().getView(i, null, rows);
            }
        }
        assertTrue(((TextView) row.findViewById(R.id.txt_timer)).getText().toString().startsWith("14:"));
        // Idling the main looper for one second lets the tab badge's countdown tick.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Tab views carry the id of their ordinal plus 1000, here MY_TICKETS.ordinal() + 1000.
        TextView badge = (TextView) list.findViewById(NavigationManager.Tab.MY_TICKETS.ordinal() + 1000).findViewById(R.id.txt_tab_marker);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertTrue(badge.getText().toString().startsWith("14:"));

        // Sixteen minutes later, by the servers' clock and the app's time offset from them.
        long later = 16 * 60 * 1000L;
        // The server and the app's stored time offset both move 16 * 60 * 1000 = 960000 ms ahead,
        // so they agree that a hold showing "14:" has run out.
        ReplacementServer.start().clockOffset = later;
        list.getSharedPreferences("sntp_time", 0).edit().putLong("time_offset", later).commit();
        try {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            AccountJobTest.await(() -> {
                for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                    BookingInfo booking = (BookingInfo) rows.getAdapter().getItem(i);
                    // Polling ends once the reservation's status is anything other than
                    // NOT_PURCHASED, which is the refresh after the hold's end.
                    if (booking.getReservationId().equals(id) && booking.getStatus() != BookingInfo.BookingStatus.NOT_PURCHASED) {
                        return booking;
                    }
                }
                return null;
            });
        } finally {
            // Set back to 0 so other tests see the server's clock unchanged.
            ReplacementServer.start().clockOffset = 0;
        }
        // With the hold run out, the badge is hidden.
        assertEquals(View.GONE, badge.getVisibility());
        int tabBars = 0;
        // Counts the NavigationTabsFragment instances, so a refresh that adds a second tab bar
        // fails the check.
        for (Fragment shown : list.getSupportFragmentManager().getFragments()) {
            tabBars += shown instanceof NavigationManager.NavigationTabsFragment ? 1 : 0;
        }
        assertEquals("the refresh keeps one tab bar", 1, tabBars);
    }
}
