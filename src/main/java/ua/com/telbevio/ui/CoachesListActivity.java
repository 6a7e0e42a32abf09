/*
 * Loads the coaches of one train through a RequestFragment and, once the reply arrives, shows them
 * grouped into class tabs. loadFromIntent builds the request parameters from the intent's
 * UserSelection and optional Session, then hides the action bar. onResult parses the XML reply,
 * stores the session and cars, installs the tabs and navigation fragments and may add a warning
 * dialog. The tabs adapter then calls getTabData to build one tab per class with its seat total,
 * and onTabChanged puts a CoachesListFragment for the chosen class in the content slot. The cars
 * and session fields are only filled once onResult has parsed a reply.
 */
package ua.com.telbevio.ui;

import android.support.v7.app.ActionBar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;

import app.ui.text.date.ParcelableDate;
import app.xml.XmlParseException;

import app.request.ApiRequest;
import app.request.StringResult;
import app.booking2.ApiError;
import app.booking2.CoachSelection;
import app.booking2.TrainCoachesParser;
import app.booking2.TrainCoachesResult;
import app.booking2.ClassInfo;
import app.booking2.CoachClass;
import app.booking2.Session;
import app.booking2.Station;
import app.booking2.Train;
import app.booking2.TicketType;
import app.booking2.UserSelection;
import app.fragments.ClassPredicate;
import app.fragments.ClassTabsAdapter;
import app.fragments.BaseActivity;
import app.fragments.CoachesListFragment;
import app.fragments.MessageDialogFragment;
import app.fragments.RequestFragment;
import app.fragments.NavigationManager;
import app.fragments.TabsFragment;
import app.fragments.TicketFormatter;
import app.time.DateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.acra.ACRA;

import ua.com.telbevio.R;

public class CoachesListActivity extends BaseActivity
        implements TabsFragment.TabCallbacks,
        RequestFragment.ResultListener, RequestFragment.ErrorHandler {

    /**
     * Tab order used when no reserved class is present; getTabData puts these classes first, even
     * with zero seats, and appends any other class found after them.
     */
    public static ImmutableList<CoachClass> classOrder = ImmutableList.of(
            CoachClass.SECOND, CoachClass.THIRD, CoachClass.FIRST);

    /**
     * Chosen instead when any car has class RESERVED; the three regular classes stay in front and
     * RESERVED becomes a fourth fixed tab.
     */
    public static ImmutableList<CoachClass> classOrderWithReserved = ImmutableList.of(
            CoachClass.SECOND, CoachClass.THIRD, CoachClass.FIRST, CoachClass.RESERVED);

    /**
     * Chosen when RESERVED_1, RESERVED_2 or RESERVED_3 cars appear but no RESERVED car; RESERVED_3
     * is not listed, so it lands among the extra tabs appended after these two.
     */
    public static ImmutableList<CoachClass> reservedClassOrder = ImmutableList.of(
            CoachClass.RESERVED_1, CoachClass.RESERVED_2);


    // Departure station ids for which a warning is shown if some cars do not support e-tickets.
    public static final Set<Integer> eTicketTrainIds = com.google.common.collect.Sets.newHashSet(new Integer[]{
            2210750, 2210001, 2210770, 2210860, 2210880,
            2210740, 2210710, 2210765, 2210685});

    /**
     * Session from the last parsed reply; passed to each CoachesListFragment and written back into
     * the intent when a reset was requested.
     */
    public Session session;
    /**
     * Read-only view of the parsed coaches set by onResult; getTabData and showCoachesFor both
     * iterate it.
     */
    public Collection<CoachSelection> cars;
    /**
     * Set by loadFromIntent from the intent extra; gives the train id for the title and the
     * departure station for the e-ticket check.
     */
    public UserSelection userSelection;
    /**
     * One parser instance is reused for every reply this activity receives.
     */
    public final TrainCoachesParser xmlParser = new TrainCoachesParser();

    /**
     * Get the session id and a list of coaches
     */
    @Override
    public void onResult(ApiRequest.ApiEndpoint endpoint, StringResult result) {
        String reply = result.data;
        TrainCoachesResult carsResponse = null;
        XmlParseException error = null;
        if (reply != null) {
            try {
                // Only XmlParseException is caught here; any other exception escapes onResult.
                carsResponse = xmlParser.parse(reply);
                carsResponse.toString();
            } catch (XmlParseException e) {
                error = e;
                // The failure is reported silently to ACRA, wrapped with context, and the original
                // exception is then shown to the user in the else branch below.
                ACRA.getErrorReporter().handleSilentException(
                        new XmlParseException("Failed to parse cars list XML", e));
            }
        }

        if (error == null) {
            this.session = carsResponse.getSession();
            // Wrapped unmodifiable so code reading this field cannot change the parsed coach list.
            cars = Collections.unmodifiableCollection(carsResponse.coaches);

            Intent intent = getIntent();
            // SessionReset marks an intent that asked for a fresh session. The new session is
            // stored in the intent and the flag is cleared, so a later loadFromIntent on this
            // intent sends session_id instead of asking for another session.
            boolean resetSession = intent.getBooleanExtra("SessionReset", false);
            if (resetSession) {
                intent.putExtra("Session", session);
                intent.putExtra("SessionReset", false);
                NavigationManager tabNavigator = NavigationManager.INSTANCE;
                // Re-registers this activity with the navigation manager under the active tab
                // after its intent has been changed.
                tabNavigator.setActivity(this, tabNavigator.activeTab, true);
            }

            String trainNumber = TicketFormatter.formatString(userSelection.train.id);
            setActionBarTitle(trainNumber);

            FragmentManager fm = getSupportFragmentManager();

            // The adapter calls back into this activity through TabCallbacks, so getTabData and
            // onTabChanged run against the cars stored just above.
            ClassTabsAdapter tabsAdapter = new ClassTabsAdapter();
            tabsAdapter.setTabAdapter(this);


            // The reply can arrive after the activity has saved its state, where a plain commit
            // throws IllegalStateException; commitAllowingStateLoss avoids that.
            fm.beginTransaction()
                    .replace(R.id.frg_tabs, tabsAdapter)
                    .replace(R.id.frg_navigation, new NavigationManager.NavigationTabsFragment())
                    .commitAllowingStateLoss();

            Station from = userSelection.getDeparture();
            // Only for departures in eTicketTrainIds. One car without ETICKET among its ticket
            // types is enough to warn: with three cars where only the second lacks it, the loop
            // stops at the second.
            if (eTicketTrainIds.contains(from.id)) {
                boolean shouldWarn = false;
                for (CoachSelection car : cars) {
                    if (!car.details.ticketTypes.contains(TicketType.ETICKET)) {
                        shouldWarn = true;
                        break;
                    }
                }


                if (shouldWarn) {
                    MessageDialogFragment dialog = MessageDialogFragment.newInstance(R.string.title_warning,
                            R.string.txt_warning, MessageDialogFragment.DialogStyle.INFO);
                    dialog.setTargetFragment(null, 1);
                    fm.beginTransaction()
                            .add(dialog, "WARN")
                            .commitAllowingStateLoss();
                }
            }
        } else {
            // On a parse error the title is blanked and the RequestFragment still in the content
            // slot displays the exception.
            setActionBarTitle("");
            RequestFragment requestFragment = (RequestFragment) getSupportFragmentManager().
                    findFragmentById(R.id.frg_content);
            requestFragment.showException(error);
        }

    }

    @Override
    public boolean handleErrors(ApiRequest.ApiEndpoint endpoint, Collection<ApiError> errors) {
        // API-level errors also blank the title; returning false reports them as not handled here.
        setActionBarTitle("");
        return false;
    }

    /**
     * Inflates a new centered title view on each call, sets it as the custom view and shows the
     * bar again, undoing the hide done in loadFromIntent.
     */
    public final void setActionBarTitle(String trainNumber) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar));


        TextView trainNumberView = (TextView) LayoutInflater.from(CoachesListActivity.this).inflate(
                R.layout.actionbar_title_centered, null);
        trainNumberView.setText(trainNumber);
        actionBar.setCustomView(trainNumberView, new ActionBar.LayoutParams(Gravity.LEFT | Gravity.CENTER_VERTICAL));
        actionBar.show();
    }


    /**
     * Starts a TRAIN_CARS request for the selected train, route and date, and removes tabs and
     * navigation left from an earlier list so nothing stale stays visible until onResult installs
     * them again. session_id is sent only when SessionReset is false, and that flag defaults to
     * true when the intent carries no Session, so a first open without a session asks for a new
     * one.
     */
    public final void loadFromIntent(Intent intent) {
        userSelection = intent.getParcelableExtra("UserSelection");
        Session session = intent.getParcelableExtra("Session");
        boolean getNewSession = intent.getBooleanExtra("SessionReset", session == null);


        Train train = userSelection.train;
        Station source = userSelection.getDeparture();
        Station destination = userSelection.getArrival();
        ParcelableDate date = userSelection.getDate();
        Bundle data = new Bundle();
        data.putInt("from", source.id);
        data.putInt("to", destination.id);
        // The date goes to the request as day-month-year joined by hyphens.
        data.putString("date", DateUtils.format(date, "dd-MM-yyyy"));
        data.putString("train_number", train.id);
        if (!getNewSession) {
            String sessionId = session.value;
            data.putString("session_id", sessionId);
        }

        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        Fragment tabs = fm.findFragmentById(R.id.frg_tabs);
        Fragment navigation = fm.findFragmentById(R.id.frg_navigation);

        FragmentTransaction transaction = fm.beginTransaction()
                .replace(R.id.frg_content, RequestFragment.newInstance(ApiRequest.ApiEndpoint.TRAIN_CARS, data));
        if (tabs != null) {
            transaction.remove(tabs);
        }
        if (navigation != null) {
            transaction.remove(navigation);
        }
        transaction.commit();

        ActionBar actionBar = getSupportActionBar();
        // Hidden while loading; setActionBarTitle shows it again once a result or error arrives.
        actionBar.hide();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the navigation manager's back stack instead of finishing this
        // activity.
        NavigationManager.INSTANCE.goBack(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_with_tabs_and_navbar);

        NavigationManager tabNavigator = NavigationManager.INSTANCE;
        // Registers with the navigation manager under the tab that is already active, then starts
        // loading from the launch intent.
        tabNavigator.setActivity(this, tabNavigator.activeTab, true);
        loadFromIntent(getIntent());

        String logMessage = "onCreate " + CoachesListActivity.class.getSimpleName();

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without SessionReset the new intent is ignored and the current list stays on screen. A
        // restarting intent is kept, so onResult reads its flag and stores the new session in it.
        if (intent.getBooleanExtra("SessionReset", false)) {
            setIntent(intent);
            loadFromIntent(intent);
        }

        String logMessage = "onNewIntent " + CoachesListActivity.class.getSimpleName();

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
    public void onTabChanged(TabsFragment.TabAction action, int position, Object data, Fragment view) {
        // The tab data is the ClassInfo built for that tab in getTabData.
        showCoachesFor(action, (ClassInfo) data);
    }

    public void showCoachesFor(TabsFragment.TabAction action, ClassInfo classInfo) {
        // Reselecting the current tab leaves the existing list fragment in place.
        if (action == TabsFragment.TabAction.RESELECT) return;
        CoachClass coachClass = classInfo.coachClass;

        FragmentManager fm = getSupportFragmentManager();
        Session session = this.session;
        UserSelection userSelection = this.userSelection;
        // Collections2.filter gives a live filtered view; it is copied into an ArrayList below
        // because the bundle only accepts an ArrayList of parcelables.
        Collection<CoachSelection> cars = Collections2.filter(this.cars, new ClassPredicate(this, coachClass));

        android.support.v4.app.Fragment fragment = new CoachesListFragment();
        Bundle args = new Bundle();
        args.putParcelable("session", session);
        ArrayList<CoachSelection> carsList = new ArrayList<CoachSelection>(cars);
        args.putParcelableArrayList("list", carsList);
        args.putParcelable("user_selection", userSelection);
        fragment.setArguments(args);

        fm.beginTransaction()
                .replace(R.id.frg_content, fragment)
                .commit();
    }

    /**
     * Sums car.seats.total per class: two SECOND cars with 10 and 4 seats give SECOND=14. Then it
     * picks the fixed order by which reserved classes are present and removes each fixed class
     * from the map as its tab is built, using 0 when absent. Whatever classes remain are appended
     * in HashMap iteration order.
     */
    @Override
    public TabsFragment.TabData<ClassInfo> getTabData() {
        Map<CoachClass, Integer> classes = new HashMap<CoachClass, Integer>();
        for (CoachSelection car : cars) {
            CoachClass coachClass = car.details.coachClass;
            int min = car.seats.total;

            Integer minSum = classes.get(coachClass);
            if (minSum == null) {
                classes.put(coachClass, min);
            } else {
                classes.put(coachClass, minSum + min);
            }
        }

        ImmutableList<CoachClass> classOrder;
        if (classes.containsKey(CoachClass.RESERVED)) {
            classOrder = classOrderWithReserved;
        } else if (classes.containsKey(CoachClass.RESERVED_1)
                || classes.containsKey(CoachClass.RESERVED_2)
                || classes.containsKey(CoachClass.RESERVED_3)) {
            classOrder = reservedClassOrder;
        } else {
            classOrder = CoachesListActivity.classOrder;
        }

        List<ClassInfo> classInfos = new ArrayList<ClassInfo>();
        for (CoachClass coachClass : classOrder) {
            Integer num = classes.remove(coachClass);
            if (num == null) num = 0;
            ClassInfo classInfo = new ClassInfo(coachClass, num);
            classInfos.add(classInfo);
        }

        for (CoachClass coachClass : classes.keySet()) {
            ClassInfo classInfo = new ClassInfo(coachClass, classes.get(coachClass));
            classInfos.add(classInfo);
        }

        // The default tab is the first one with seats: with SECOND=0 and THIRD=14 it is index 1,
        // and it stays -1 when every tab has zero seats.
        int defaultIndex = -1;
        if (!classInfos.isEmpty()) {
            for (int i = 0, size = classInfos.size(); i < size; i++) {
                ClassInfo classInfo = classInfos.get(i);
                if (classInfo.seats.total > 0) {
                    defaultIndex = i;
                    break;
                }
            }
        }

        return new TabsFragment.TabData<ClassInfo>(classInfos, defaultIndex);
    }
}
