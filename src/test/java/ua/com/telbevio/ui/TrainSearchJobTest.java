/*
 * Tests the train search flow against ReplacementServer, which is started once for the class.
 * chooseSeat walks HomeActivity, TrainsListActivity, CoachesListActivity, ServerRequestActivity,
 * SeatSelectionActivity and PrebookingSummaryActivity, building each screen from the intent the
 * one before it started and waiting with settle or AccountJobTest.await where results come from
 * background requests. The other tests start from its summary screen, from a back stack marked as
 * reset, or from a date with no trains.
 */
package ua.com.telbevio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.booking2.Station;
import app.booking2.UserSelection;
import app.fragments.NavigationManager;
import app.locale.Language;
import app.ui.text.date.ParcelableDate;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import replacement.ReplacementServer;
import ua.com.telbevio.R;

/** Searching trains from the search form, as a user does, against the replacement. */
@RunWith(RobolectricTestRunner.class)
public class TrainSearchJobTest {

    @BeforeClass
    public static void startReplacement() throws Exception {
        // Started before any test of the class, since the searches in these tests go to it.
        ReplacementServer.start();
    }

    /** Lets the app's background requests finish and their results reach the screen. */
    static void settle(Activity activity, int viewId) throws Exception {
        // The lambda repeats the lookup whenever await calls it; settle keeps no value and serves
        // only as the wait.
        AccountJobTest.await(() -> activity.findViewById(viewId));
    }

    /** Searches today's trains, opens the first train's first coach and chooses its first free seat. */
    static PrebookingSummaryActivity chooseSeat() throws Exception {
        StartupActivityTest.storeLanguage(Language.ENGLISH);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Searching with the form as it stands opens TrainsListActivity; the intent is checked
        // before the screen is built from it.
        home.findViewById(R.id.btn_search).performClick();
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(TrainsListActivity.class.getName(), search.getComponent().getClassName());

        TrainsListActivity trains = Robolectric.buildActivity(TrainsListActivity.class, search).setup().get();
        settle(trains, R.id.lst_trains);
        ListView list = (ListView) trains.findViewById(R.id.lst_trains);
        assertEquals("two trains and the agent link", 3, list.getAdapter().getCount());
        assertEquals("the error texts came from the static server", ".err_no_tickets_available",
                trains.getSharedPreferences("error_messages", 0).getString("1,*", null));
        View first = list.getAdapter().getView(0, null, list);
        // The first train's name holds "91", which the summary checks again at the end.
        assertTrue(((TextView) first.findViewById(R.id.txt_train_name)).getText().toString().contains("91"));

        list.performItemClick(first, 0, 0);
        Intent coachesIntent = shadowOf(trains).getNextStartedActivity();
        CoachesListActivity coaches = Robolectric.buildActivity(CoachesListActivity.class, coachesIntent).setup().get();
        settle(coaches, R.id.lst_coaches);
        ViewGroup tabs = (ViewGroup) coaches.findViewById(R.id.lay_tabs);
        // The first class tab begins with the cls_second_short text.
        assertTrue(((TextView) tabs.getChildAt(0)).getText().toString().startsWith(coaches.getString(R.string.cls_second_short)));
        ListView cars = (ListView) coaches.findViewById(R.id.lst_coaches);
        View car = cars.getAdapter().getView(0, null, cars);
        assertEquals(coaches.getString(R.string.txt_coach_name, 1), ((TextView) car.findViewById(R.id.txt_coach_name)).getText().toString());
        // The coach row's seat count is kept to compare with the seat map once it opens.
        String seatsCount = ((TextView) car.findViewById(R.id.txt_seats_count)).getText().toString();
        assertTrue(((TextView) car.findViewById(R.id.txt_price)).getText().toString().startsWith("350.00"));

        // Clicking a coach starts ServerRequestActivity, which starts the seat map only after its
        // request returns, so the test waits for that started intent.
        cars.performItemClick(car, 0, 0);
        final ServerRequestActivity request = Robolectric.buildActivity(ServerRequestActivity.class,
                shadowOf(coaches).getNextStartedActivity()).setup().get();
        Intent seatsIntent = AccountJobTest.await(() -> shadowOf(request).getNextStartedActivity());
        SeatSelectionActivity seatMap = Robolectric.buildActivity(SeatSelectionActivity.class, seatsIntent).setup().get();
        ViewGroup coach = (ViewGroup) seatMap.findViewById(R.id.lay_coach);
        // The coach picture, a view per free seat (24 before any booking) and the selection.
        assertEquals(coaches.getString(R.string.txt_seats_count, coach.getChildCount() - 2), seatsCount);
        // Child 1 is the first seat view, as child 0 is the picture.
        TextView seat = (TextView) coach.getChildAt(1);
        seat.performClick();
        assertTrue(seat.isSelected());
        // The chosen seat appears in the first user seat slot and enables Done.
        assertEquals(seat.getText(), ((TextView) seatMap.findViewById(R.id.img_user_seat_1)).getText());
        assertTrue(seatMap.findViewById(R.id.btn_done).isEnabled());

        seatMap.findViewById(R.id.btn_done).performClick();
        PrebookingSummaryActivity summary = Robolectric.buildActivity(PrebookingSummaryActivity.class,
                shadowOf(seatMap).getNextStartedActivity()).setup().get();
        // The summary repeats the train, the seat number and the 350.00 price seen on the coach
        // row.
        assertTrue(((TextView) summary.findViewById(R.id.txt_train)).getText().toString().contains("91"));
        assertEquals(seat.getText().toString(), ((TextView) summary.findViewById(R.id.txt_seats)).getText().toString());
        assertTrue(((TextView) summary.findViewById(R.id.txt_price)).getText().toString().startsWith("350.00"));
        return summary;
    }

    @Test
    public void searchListsTheTrainsOfTheDay() throws Exception {
        PrebookingSummaryActivity summary = chooseSeat();
        android.widget.CheckBox eticket = (android.widget.CheckBox) summary.findViewById(R.id.chk_eticket);
        eticket.performClick();
        // Whatever the box's state after the click, the mode in the screen's own UserSelection
        // extra must follow it: ETICKET when checked, BUY when not.
        assertEquals(eticket.isChecked() ? app.booking2.TicketType.ETICKET : app.booking2.TicketType.BUY,
                ((UserSelection) summary.getIntent().getParcelableExtra("UserSelection")).mode);
        TextView offerLink = (TextView) summary.findViewById(R.id.txt_public_offer);
        ((android.text.Spanned) offerLink.getText()).getSpans(0, offerLink.length(), android.text.style.ClickableSpan.class)[0].onClick(offerLink);
        shadowOf(Looper.getMainLooper()).idle();
        app.fragments.WebViewFragment offer = (app.fragments.WebViewFragment) summary.getSupportFragmentManager().findFragmentById(R.id.frg_content);
        assertEquals(summary.getString(R.string.url_public_offer), shadowOf(offer.webView).getLastLoadedUrl());
        // Back closes the offer before payment is tried.
        summary.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Payment with no passengers chosen opens PassengersActivity first.
        summary.findViewById(R.id.btn_start_payment).performClick();
        assertEquals("each seat needs its passenger first", PassengersActivity.class.getName(),
                shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
    }

    /** Back from a payment that ended the booking session searches the trains again, once. */
    @Test
    public void aResetSessionSearchesTheTrainsAgainOnce() throws Exception {
        StartupActivityTest.storeLanguage(Language.ENGLISH);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btn_search).performClick();
        Intent search = shadowOf(home).getNextStartedActivity();
        ActivityController<TrainsListActivity> screen = Robolectric.buildActivity(TrainsListActivity.class, search).setup();
        TrainsListActivity trains = screen.get();
        settle(trains, R.id.lst_trains);

        // The payment screen marks the stacked list so, and goes back to it.
        NavigationManager navigator = NavigationManager.INSTANCE;
        // Pushes a copy of the search intent with SessionReset set onto the active tab's stack,
        // then goes back to it.
        navigator.backstacks.get(navigator.activeTab).add(new Intent(search).putExtra("SessionReset", true));
        navigator.goBack(trains);
        // The intent goBack started is delivered to the same TrainsListActivity, which must search
        // again.
        screen.newIntent(new Intent(shadowOf(trains).getNextStartedActivity()));
        settle(trains, R.id.lst_trains);
        // getBooleanExtra defaults to true here, so the check passes only if the extra is present
        // and now false.
        assertFalse("the list counts as searched", navigator.currentIntent.getBooleanExtra("SessionReset", true));
    }

    @Test
    public void aDateWithNoTrainsOffersAnAgent() throws Exception {
        StartupActivityTest.storeLanguage(Language.ENGLISH);
        Intent search = new Intent().putExtra("UserSelection", UserSelection.forTrip(new Station(2200000),
                new Station(2218999), new ParcelableDate(System.currentTimeMillis() + 200 * 86400000L)));
        TrainsListActivity trains = Robolectric.buildActivity(TrainsListActivity.class, search).setup().get();
        // Waits for the agent link rather than the train list, as this date lists no trains.
        settle(trains, R.id.txt_agent_link);
        TextView error = (TextView) trains.findViewById(R.id.txt_error_msg);
        assertEquals(trains.getString(R.string.err_no_tickets_available), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        TextView link = (TextView) trains.findViewById(R.id.txt_agent_link);
        ((android.text.Spanned) link.getText()).getSpans(0, link.length(), android.text.style.ClickableSpan.class)[0].onClick(link);
        assertEquals(AgentEditActivity.class.getName(), shadowOf(trains).getNextStartedActivity().getComponent().getClassName());
    }
}
