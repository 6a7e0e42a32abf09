/*
 * Keeps one process-wide navigation state for a tab bar: the active and previous tab, the intent
 * of the current screen, and a stack of intents for each tab. setActivity records each screen as
 * it appears. switchTo moves between tabs by pushing the current intent and then restoring the
 * target tab's top intent or its root intent. goBack pops the active tab's stack. addToBackstack
 * decides whether currentIntent is pushed when the user leaves it. NavigationTabsFragment draws
 * the tabs, saves and restores this state across recreation, and while resumed runs a booking
 * countdown on the tickets tab and shows alerts for agent pushes.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.agent.SharedNotificationSettings;
import app.booking.BookingManager;
import app.util.AppContainer;
import app.time.CalendarUtils;
import app.ui.text.date.ParcelableDate;
import app.util.DensityUtils;
import ua.com.telbevio.R;
import ua.com.telbevio.ui.AgentDetailsActivity;
import ua.com.telbevio.ui.AgentsListActivity;
import ua.com.telbevio.ui.MoreActivity;
import ua.com.telbevio.ui.MyRoutesActivity;

public class NavigationManager {

    /**
     * The single shared instance; the tabs fragment reads and restores its fields directly.
     */
    public static final NavigationManager INSTANCE = new NavigationManager();

    /**
     * Declaration order sets the tab positions, and both tabIndex and the tab view ids (1000 plus
     * position) depend on it.
     */
    public static enum Tab {
        BUY_TICKETS(R.string.tab_buy_tickets, R.drawable.img_tab_buy_tickets),
        MY_ROUTES(R.string.tab_my_routes, R.drawable.img_tab_my_routes),
        MY_TICKETS(R.string.tab_my_tickets, R.drawable.img_tab_my_tickets),
        BILET_AGENT(R.string.tab_agent, R.drawable.img_tab_agent),
        MORE(R.string.tab_more, R.drawable.img_tab_more),
        ;

        public final int titleRes;
        public final int iconRes;

        private Tab(int titleRes, int iconRes) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }
    }

    /**
     * One intent list per tab, filled for every Tab in the constructor, so get returns a list for
     * any Tab.
     */
    public final Map<Tab, List<Intent>> backstacks;

    public Tab activeTab = Tab.BUY_TICKETS;
    public Tab previousTab = activeTab;
    public Intent currentIntent;
    /**
     * When true, currentIntent is pushed onto the active tab's stack before it is replaced.
     */
    public boolean addToBackstack;
    /**
     * True between the tabs fragment's onResume and onPause.
     */
    public boolean resumed;

    public NavigationManager() {
        backstacks = com.google.common.collect.Maps.newHashMap();
        for (Tab tab : Tab.values()) {
            backstacks.put(tab, new ArrayList<Intent>());
        }
    }

    /**
     * Pushes the previous screen onto its own tab's stack before recording the new intent and tab;
     * activeTab still holds the old tab at that point. If the new intent matches the top of the
     * new tab's stack under Intent.filterEquals (action, data, type, component and categories, but
     * not extras), that entry is popped, so the same screen is not stored twice.
     */
    public void setActivity(Activity activity, Tab tab, boolean addToBackstack) {
        Intent intent = activity.getIntent();

        if (this.addToBackstack) {
            backstacks.get(activeTab).add(currentIntent);
        }

        currentIntent = intent;
        this.addToBackstack = addToBackstack;
        activeTab = tab;
        if (addToBackstack) {
            List<Intent> backstack = backstacks.get(tab);
            Intent last = backstack.isEmpty() ? null : com.google.common.collect.Iterables.getLast(backstack);
            if (intent.filterEquals(last)) {
                DensityUtils.removeLast(backstack);
            }
        }
        describeState();
    }

    /**
     * Reselecting the active tab goes back to its root screen: nothing happens if that screen is
     * already current, otherwise the stack is cleared. Choosing another tab pushes the current
     * intent when flagged, then resumes the top of the target tab's stack, or its root intent with
     * addToBackstack false when that stack is empty. Example: going from BUY_TICKETS to MY_ROUTES
     * with an empty MY_ROUTES stack starts MyRoutesActivity.
     */
    public void switchTo(Context context, Tab tab) {
        String s = "Switch to " + tab;
        if (tab == activeTab) {
            Intent intent = intentFor(context, tab);
            if (intent.filterEquals(currentIntent)) {
                s = "Already at default intent of " + tab;
                return;
            }
            s = "Already at " + tab + " going to the first one in the stack " + intent;
            clearBackstack(activeTab);
            currentIntent = intent;
            addToBackstack = true;
        } else {
            previousTab = activeTab;
            if (addToBackstack) {
                backstacks.get(activeTab).add(currentIntent);
            }

            activeTab = tab;
            addToBackstack = true;

            List<Intent> backstack = backstacks.get(tab);
            if (backstack.isEmpty()) {
                addToBackstack = false;
                currentIntent = intentFor(context, tab);
            } else {
                currentIntent = DensityUtils.removeLast(backstack);
            }
        }
        // CLEAR_TOP with SINGLE_TOP brings back an existing instance of the target activity and
        // drops the activities above it, instead of stacking a copy. The zero transition makes the
        // switch unanimated.
        currentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(currentIntent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(0, 0);
        }
        describeState();
    }

    public void clearBackstack(Tab tab) {
        String s = "Clearing backstack of " + tab;
        backstacks.get(tab).clear();
        describeState();
    }

    /**
     * Pops the active tab's stack. With an empty stack it falls back to the tab's root screen,
     * unless the calling activity already is that screen, in which case it returns without doing
     * anything. The caller is finished before the previous screen starts.
     */
    public void goBack(Activity activity) {
        new StringBuilder("GoBack from ").append(activity.getComponentName().getShortClassName()).toString();

        List<Intent> backstack = backstacks.get(activeTab);
        if (backstack.isEmpty()) {
            Intent intent = intentFor(activity, activeTab);
            if (intent.resolveActivity(activity.getPackageManager()).equals(activity.getComponentName())) {
                return;
            }
            currentIntent = intent;
        } else {
            currentIntent = DensityUtils.removeLast(backstack);
        }

        addToBackstack = true;
        currentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.finish();
        activity.startActivity(currentIntent);
        describeState();
    }

    /**
     * The root screen of each tab; every Tab constant has its own case.
     */
    public final Intent intentFor(Context context, Tab tab) {
        switch (tab) {
            case BUY_TICKETS:
                return AppContainer.homeIntent(context);
            case MORE:
                return new Intent(context, MoreActivity.class);
            case MY_ROUTES:
                return new Intent(context, MyRoutesActivity.class);
            case MY_TICKETS:
                return AppContainer.bookingsOrLoginIntent(context);
            case BILET_AGENT:
                return new Intent(context, AgentsListActivity.class);
            default:
                return null;
        }
    }

    /**
     * Builds a one-line summary such as "tab=MORE, activity=MoreActivity, add=false, backstack=  |
     * ...", listing each tab's stack between bars.
     */
    public String describeState() {
        StringBuilder str = new StringBuilder();
        str.append("tab=").append(activeTab)
           .append(", activity=").append(shortClassName(currentIntent))
           .append(", add=").append(addToBackstack);
        str.append(", backstack=");
        for (Tab tab : Tab.values()) {
            str.append("  |  ");
            List<Intent> intents = backstacks.get(tab);
            for (Intent intent : intents) {
                str.append(shortClassName(intent)).append(',').append(' ');
            }
            str.replace(str.length() - 1, str.length(), " ");
        }
        str.append("  |  ");
        return str.toString();
    }

    /**
     * Returns the part of the class name after the last dot: "ua.com.telbevio.ui.MoreActivity"
     * gives "MoreActivity". A null intent, or one without a component, gives an empty string.
     */
    public final String shortClassName(Intent intent) {
        if (intent == null) return "";
        ComponentName component = intent.getComponent();
        String className = component == null ? "" : component.getClassName();
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /**
     * Connects the tab strip to the manager; getTabData offers every Tab in declaration order with
     * the active one selected.
     */
    class TabSelectionListener implements TabsFragment.TabCallbacks {

        @Override
        public void onTabChanged(TabsFragment.TabAction action, int position, Object item, Fragment listener) {
            Tab tab = (Tab) item;
            // Sets the strip back to the active tab's index first, then switchTo starts the tapped
            // tab's screen.
            if (action == TabsFragment.TabAction.CHANGE || action == TabsFragment.TabAction.RESELECT) {
                ((TabsFragment) listener).selectTab(tabIndex(NavigationManager.this));
                switchTo(listener.getActivity(), tab);
            }
        }

        @Override
        public TabsFragment.TabData<Tab> getTabData() {
            List<Tab> tabs = Arrays.asList(Tab.values());
            int selectedTab = tabIndex(NavigationManager.this);
            return new TabsFragment.TabData<>(tabs, selectedTab);
        }
    }

    /**
     * Draws the tab bar and holds the singleton's lifecycle-bound work: saving and restoring its
     * state, the booking countdown and the agent push receiver.
     */
    @SuppressWarnings("unchecked")
    @SuppressLint("ValidFragment")
    public static class NavigationTabsFragment
        extends app.fragments.TabsFragment<Tab>
        implements DialogResultListener {

        @Override
        public View createTabView(int position, boolean isSelected, ViewGroup parent) {
            Activity activity = getActivity();
            View view = activity
                    .getLayoutInflater().inflate(R.layout.tab_navigation, parent, false);

            // Ids of 1000 plus position let TabMarkerTimer find the MY_TICKETS tab view by its
            // ordinal, since getTabData lists tabs in declaration order.
            view.setId(1000 + position);

            ImageView icon = (ImageView) view.findViewById(R.id.img_tab_image);
            TextView name = (TextView) view.findViewById(R.id.txt_tab_view);
            Tab item = items.get(position);
            name.setText(item.titleRes);
            icon.setImageResource(item.iconRes);

            return view;
        }

        @Override
        public View createDivider(int position, int type, ViewGroup parent) {
            return null;
        }

        public TabMarkerTimer countdown;
        public BookingManager bookingStore;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                //
                // restore the backstacks of all tabs
                // note that this instance is a singleton
                //
                NavigationManager nav = INSTANCE;
                // The singleton is restored only from a non-empty saved bundle; a tab missing from
                // "backstacks" gets an empty list.
                if (!savedInstanceState.isEmpty()) {
                    Bundle backstacks = savedInstanceState.getBundle("backstacks");
                    for (Tab tab : Tab.values()) {
                        ArrayList<Intent> intents = backstacks.getParcelableArrayList(tab.name());
                        if (intents == null) {
                            intents = new ArrayList<>();
                        }
                        for (Intent intent : intents) {
                            Bundle extras = intent.getExtras();
                            // Each intent's extras get the app's class loader, so parcelable or
                            // serializable values of app-defined classes in them can be read back.
                            if (extras != null) {
                                extras.setClassLoader(NavigationManager.class.getClassLoader());
                            }
                        }
                        nav.backstacks.put(tab, intents);
                    }

                    nav.addToBackstack = savedInstanceState.getBoolean("addToBackstack");
                    nav.currentIntent = savedInstanceState.getParcelable("currentIntent");

                    Bundle extras = nav.currentIntent.getExtras();
                    if (extras != null) {
                        extras.setClassLoader(NavigationManager.class.getClassLoader());
                    }
                    nav.activeTab = Tab.valueOf(savedInstanceState.getString("active"));
                    nav.previousTab = Tab.valueOf(savedInstanceState.getString("previous"));
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_navigation_tabs, container, false);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Needs onResume to have started the timer; the countdown and the receiver exist only
            // while the fragment is resumed.
            countdown.cancel();
            countdown = null;
            bookingStore = null;
            android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(agentPushReceiver);
            NavigationManager.INSTANCE.resumed = false;
        }

        @Override
        public void onResume() {
            super.onResume();
            restartTimer();
            // A local broadcast registration, so only in-process broadcasts with this action reach
            // the receiver.
            android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    agentPushReceiver, new IntentFilter("ua.com.telbevio.agent.AGENT_PUSH")
            );
            NavigationManager.INSTANCE.resumed = true;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            NavigationManager nav = INSTANCE;
            Bundle backstacks = new Bundle();
            for (Tab tab : Tab.values()) {
                List<Intent> intents = nav.backstacks.get(tab);
                if (intents != null) {
                    // Copied into an ArrayList because putParcelableArrayList takes that type; the
                    // tab names used as keys are the ones onCreate reads back.
                    backstacks.putParcelableArrayList(tab.name(), com.google.common.collect.Lists.newArrayList(intents));
                }
            }
            outState.putBundle("backstacks", backstacks);
            outState.putBoolean("addToBackstack", nav.addToBackstack);
            outState.putParcelable("currentIntent", nav.currentIntent);
            outState.putString("active", nav.activeTab.name());
            outState.putString("previous", nav.previousTab.name());
        }

        @Override
        public void onStart() {
            NavigationManager nav = INSTANCE;
            // Set before super.onStart() so the base class already has the callbacks when its own
            // onStart runs.
            tabAdapter = nav.new TabSelectionListener();
            super.onStart();
        }

        @Override
        public void onDialogResult(DialogFragment dialog, int resultCode) {
            // Only the agent push alert's open button opens agent details; any other dialog or
            // button just dismisses it.
            if ("push_alert".equals(dialog.getTag()) && resultCode == Dialog.BUTTON_POSITIVE) {
                Activity activity = getActivity();
                // agentPushReceiver stored the agent id in the dialog's arguments.
                String agentId = dialog.getArguments().getString("agent_id");
                activity.startActivity(AppContainer.agentDetailsIntent(activity, agentId));
            }
            dialog.dismiss();
        }

        /**
         * Counts down 60 seconds in 1-second ticks and restarts itself on finish, so it keeps
         * running until onPause cancels it.
         */
        class TabMarkerTimer extends CountDownTimer {
            public TabMarkerTimer(long millisInFuture, long countDownInterval) {
                super(millisInFuture, countDownInterval);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                View root = getView();
                if (root == null) {
                    return;
                }
                View view = root.findViewById(Tab.MY_TICKETS.ordinal() + 1000);
                TextView marker = (TextView) view.findViewById(R.id.txt_tab_marker);
                SharedPreferences preferences =
                        bookingStore.context.getSharedPreferences("booking_expiration", Context.MODE_PRIVATE);
                // earliest booking expiration that is still in the future
                long current = CalendarUtils.currentTimeMillis();
                long earliest = Long.MAX_VALUE;
                for (String key : preferences.getAll().keySet()) {
                    long expiration = preferences.getLong(key, Long.MAX_VALUE);
                    // Example: with expirations 5 and 15 minutes from now plus one already past,
                    // the 5-minute one wins; past entries are skipped.
                    if (expiration > current && expiration < earliest) {
                        earliest = expiration;
                    }
                }
                ParcelableDate nearest;
                // When no expiration lies in the future, BookingManager.epoch is used. The
                // identity check below recognizes it because this branch assigns that exact
                // object.
                if (earliest == Long.MAX_VALUE) {
                    nearest = BookingManager.epoch;
                } else {
                    nearest = new ParcelableDate(earliest);
                }
                if (nearest == BookingManager.epoch) {
                    marker.setVisibility(View.GONE);
                } else {
                    long now = AppContainer.serverTimeMillis();
                    // Remaining time is measured against server time, and a negative value hides
                    // the marker.
                    long timeout = nearest.millis - now;
                    if (timeout >= 0) {
                        // The background is set only when the marker becomes visible, not on every
                        // tick.
                        if (marker.getVisibility() != View.VISIBLE) {
                            marker.setVisibility(View.VISIBLE);
                            marker.setBackgroundResource(R.drawable.bg_booking_timer);
                        }
                        marker.setText(TicketFormatter.formatTimer(timeout));
                    } else {
                        marker.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFinish() {
                restartTimer();
            }
        }

        public void restartTimer() {
            // Each restart creates a new booking manager and timer, replacing the ones that
            // onPause cleared.
            bookingStore = new BookingManager(getActivity());
            countdown = new TabMarkerTimer(60 * 1000, 1000);
            new SharedNotificationSettings(getActivity());
            countdown.start();
        }

        public final BroadcastReceiver agentPushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // No alert is shown when the current screen resolves to AgentDetailsActivity, or
                // when a "push_alert" dialog is already visible.
                String agentId = intent.getStringExtra("AgentId");
                Fragment fragment = NavigationTabsFragment.this;
                // no alert when the agent details screen is already the current one
                Intent current = NavigationManager.INSTANCE.currentIntent;
                boolean atAgentDetails;
                if (current != null) {
                    Activity activity = fragment.getActivity();
                    atAgentDetails = current.resolveActivity(activity.getPackageManager())
                            .equals(new ComponentName(activity, AgentDetailsActivity.class));
                } else {
                    atAgentDetails = false;
                }
                if (!atAgentDetails) {
                    FragmentManager fragmentManager = fragment.getFragmentManager();
                    Fragment shown = fragmentManager.findFragmentByTag("push_alert");
                    if (shown == null || !shown.isVisible()) {
                        MessageDialogFragment dialog = MessageDialogFragment.newInstance(0, R.string.txt_agent_push_text,
                                R.string.txt_agent_push_open, R.string.txt_agent_push_skip,
                                MessageDialogFragment.DialogStyle.CONFIRMATION);
                        // This fragment is the target, and onDialogResult reads agent_id back from
                        // these arguments.
                        dialog.setTargetFragment(fragment, 0);
                        dialog.getArguments().putString("agent_id", agentId);
                        dialog.show(fragmentManager, "push_alert");
                    }
                }
            }
        };
    }

    /**
     * Position of the active tab in declaration order, the same index the strip and the view ids
     * use.
     */
    public static int tabIndex(NavigationManager manager) {
        return Arrays.asList(Tab.values()).indexOf(manager.activeTab);
    }
}
