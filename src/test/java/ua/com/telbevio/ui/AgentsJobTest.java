/*
 * Tests drive the ticket agents tab against the replacement server: creating, listing, editing and
 * deleting agents, their found trains, and server pushes. openNewAgentForm opens the edit form
 * from the list screen, and create submits it with its defaults and returns the new agent's id
 * from the details intent. agents() gives a DAO over the app's database for local checks. answer
 * and serverAgent ask the server through the app's own AgentApi what it holds. Waits go through
 * AccountJobTest.await, and Agents.down makes the server unreachable for the retry test.
 */
package ua.com.telbevio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.agent.Agent;
import app.agent.AgentApi;
import app.agent.AgentDao;
import app.agent.AgentStatusHolder;
import app.agent.InstallationBackupAgent;
import app.booking2.Station;
import app.fragments.NavigationManager;
import app.locale.Language;
import app.network.HttpUriFetcher;
import app.ui.text.StringUtils;
import app.ui.text.date.ParcelableDate;

import com.google.common.util.concurrent.FutureCallback;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import replacement.Agents;
import replacement.ReplacementServer;
import ua.com.telbevio.R;
import ua.com.telbevio.agent.AgentQuery;
import ua.com.telbevio.agent.AgentsBackgroundService;
import ua.com.telbevio.agent.gcm.GcmRegistrator;
import ua.com.telbevio.app.TelbevioApplication;

/** Watching for tickets with agents, as a user does, against the replacement. */
@RunWith(RobolectricTestRunner.class)
public class AgentsJobTest {

    @BeforeClass
    public static void startReplacement() throws Exception {
        ReplacementServer.start();
    }

    /**
     * Runs before each test so every screen built afterwards starts from English and the agents
     * tab.
     */
    @Before
    public void onTheAgentsTab() {
        StartupActivityTest.storeLanguage(Language.ENGLISH);
        StartupActivityTest.startOn(NavigationManager.Tab.BILET_AGENT);
    }

    static AgentDao agents() {
        // Makes a new DAO on each call; tests use it to check and remove rows in the local
        // database.
        return new AgentDao(TelbevioApplication.databaseHelper);
    }

    /** Opens the new agent form from the agents tab. */
    static AgentEditActivity openNewAgentForm() {
        AgentsListActivity list = Robolectric.buildActivity(AgentsListActivity.class).setup().get();
        list.findViewById(R.id.txt_add_agent).performClick();
        // The form is built from the intent the add button started, so it gets whatever extras the
        // list screen passes.
        return Robolectric.buildActivity(AgentEditActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** Creates an agent from the agents tab with the form's defaults and gives its id. */
    static String create() throws Exception {
        final AgentEditActivity edit = openNewAgentForm();
        edit.findViewById(R.id.btn_create_agent).performClick();
        // Creating sends the agent to the server, and the details screen is started after that
        // answer, so await polls for the started intent.
        Intent details = AccountJobTest.await(() -> shadowOf(edit).getNextStartedActivity());
        assertEquals(AgentDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The id comes from the "AgentId" extra of the details intent.
        return details.getStringExtra("AgentId");
    }

    static Agent listed(ListView rows, String id) {
        ListAdapter adapter = rows.getAdapter();
        // A null adapter or a missing id gives null, which await treats as "not yet".
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (((Agent) adapter.getItem(i)).getId().equals(id)) {
                return (Agent) adapter.getItem(i);
            }
        }
        return null;
    }

    @Test
    public void anAgentIsCreatedAndTheListSyncsWithTheServer() throws Exception {
        AgentEditActivity form = openNewAgentForm();
        ParcelableDate departure = ((app.fragments.SearchSelectionFragment) form.getSupportFragmentManager()
                .findFragmentById(R.id.frg_content)).selection.getDate();
        form.findViewById(R.id.btn_advanced_options).performClick();
        // Idling lets the advanced options appear before their checkbox is clicked.
        ShadowLooper.idleMainLooper();
        form.findViewById(R.id.chk_search_by_arrival_time).performClick();
        // The arrival view's tag holds a date, and it must be exactly one day after the departure.
        assertEquals("arrive before the day after the departure", app.time.CalendarUtils.addDays(departure, 1),
                form.findViewById(R.id.txt_arrival).getTag());

        final String id = create();
        assertNotNull("stored at once", agents().getDao().queryForId(id));
        // With the local copy removed, only a sync with the server can list the agent again.
        agents().getDao().deleteById(id);

        // Robolectric idles the main looper between the lifecycle steps, so the first answer can
        // come before the screen is shown; coming back to the screen syncs it again.
        ActivityController<AgentsListActivity> screen = Robolectric.buildActivity(AgentsListActivity.class).setup();
        screen.pause().stop().restart().start().resume();
        final ListView rows = (ListView) screen.get().findViewById(android.R.id.list);
        // await keeps polling until the server's answer has filled the list with this id.
        Agent agent = AccountJobTest.await(() -> listed(rows, id));
        assertNotNull("the server's agent is stored again", agents().getDao().queryForId(id));
        assertEquals(AgentStatusHolder.AgentStatus.FOUND, agent.getStatus().getState());
    }

    @Test
    public void anAgentsFoundTrainsAreRefreshedAndOpenToTheirCoaches() throws Exception {
        String id = create();
        final AgentDetailsActivity details = Robolectric.buildActivity(AgentDetailsActivity.class,
                new Intent().putExtra("AgentId", id)).setup().get();
        final ListView trains = (ListView) details.findViewById(android.R.id.list);
        // The details load the agent again on opening; the user waits for that to end.
        AccountJobTest.await(() -> trains.getAdapter() != null && trains.getAdapter().getCount() > 1
                && details.getSupportFragmentManager().findFragmentByTag("progress") == null ? true : null);

        View summary = trains.getAdapter().getView(0, null, trains);
        trains.performItemClick(summary, 0, 0);
        // Row 0 is the summary, and clicking it must not start an activity.
        assertNull("the summary row opens nothing", shadowOf(details).getNextStartedActivity());
        summary.findViewById(R.id.btn_refresh).performClick();
        // Runs the pending fragment commit so the progress dialog is in the manager when it is
        // checked.
        details.getSupportFragmentManager().executePendingTransactions();
        assertNotNull("runs with a progress dialog", details.getSupportFragmentManager().findFragmentByTag("progress"));
        AccountJobTest.await(() -> details.getSupportFragmentManager().findFragmentByTag("progress") == null ? true : null);

        // Row 1 is the first train, and clicking it opens its coaches.
        trains.performItemClick(trains.getAdapter().getView(1, null, trains), 1, 1);
        assertEquals(CoachesListActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAgentIsEditedAndAnIncompleteFormShowsItsMessage() throws Exception {
        final String id = create();
        AgentDetailsActivity details = Robolectric.buildActivity(AgentDetailsActivity.class,
                new Intent().putExtra("AgentId", id)).setup().get();
        // The edit menu item starts the edit form, which is built next from that intent.
        shadowOf(details).clickMenuItem(R.id.btn_edit);
        final AgentEditActivity edit = Robolectric.buildActivity(AgentEditActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();

        edit.findViewById(R.id.btn_advanced_options).performClick();
        ShadowLooper.idleMainLooper();
        ((android.widget.CheckBox) edit.findViewById(R.id.chk_send_email_notification)).setChecked(true);
        ((android.widget.EditText) edit.findViewById(R.id.edt_email)).setText("");
        edit.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Pressing back with e-mail notices checked and no address keeps the form and puts an
        // error on the e-mail field.
        assertNotNull("an e-mail is asked for", ((android.widget.EditText) edit.findViewById(R.id.edt_email)).getError());

        ((android.widget.EditText) edit.findViewById(R.id.edt_email)).setText("watcher@example.org");
        edit.onBackPressed();
        ShadowLooper.idleMainLooper();
        ((android.widget.RadioButton) edit.findViewById(R.id.btn_3)).setChecked(true);
        edit.findViewById(R.id.btn_create_agent).performClick();
        Intent back = AccountJobTest.await(() -> shadowOf(edit).getNextStartedActivity());
        // Saving an edited agent goes back with the same id, not a new one.
        assertEquals(id, back.getStringExtra("AgentId"));
        // The count and the e-mail are read back from the local database copy.
        assertEquals(3, agents().getDao().queryForId(id).getQuery().getCount());
        assertEquals("watcher@example.org", agents().getDao().queryForId(id).getQuery().getEmail());
    }

    @Test
    public void removedAgentsAreDeletedOnTheServerWithARetryAfterAFailure() throws Exception {
        // The two create() calls make two separate agents, both stored on the server.
        final List<String> ids = java.util.Arrays.asList(create(), create());
        ActivityController<AgentsListActivity> screen = Robolectric.buildActivity(AgentsListActivity.class).setup();
        ListView rows = (ListView) screen.get().findViewById(android.R.id.list);
        shadowOf(screen.get()).clickMenuItem(R.id.btn_edit);
        // In edit mode each row has a remove checkbox, and checking it through the adapter's view
        // marks that row's agent.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (ids.contains(((Agent) rows.getAdapter().getItem(i)).getId())) {
                ((CheckBox) rows.getAdapter().getView(i, null, rows).findViewById(R.id.chk_remove)).setChecked(true);
            }
        }
        ShadowLooper.idleMainLooper();
        AgentsListActivity list;
        AgentsBackgroundService service;
        // With the server down the delete requests fail. The finally block turns the server back
        // on even if a step throws.
        Agents.down = true;
        try {
            // Turned while choosing, with the server out of reach: the chosen rows stay chosen.
            list = screen.recreate().get();
            rows = (ListView) list.findViewById(android.R.id.list);
            // A countChecked of 2 shows the recreated screen kept both choices.
            assertEquals(2, ((app.fragments.AgentListAdapter) rows.getAdapter()).countChecked());
            shadowOf(list).clickMenuItem(R.id.btn_remove);
            list.getSupportFragmentManager().executePendingTransactions();
            DialogFragment ask = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("ask_remove");
            ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // The confirmed removal starts AgentsBackgroundService with a delete intent, taken
            // here from the application's queue of started services.
            Intent delete = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

            // Robolectric only records started services, so the service is built and its intent
            // handled here on the test thread; the failed deletes have happened when
            // onHandleIntent returns.
            service = Robolectric.buildService(AgentsBackgroundService.class, delete).create().get();
            service.onHandleIntent(delete);
        } finally {
            Agents.down = false;
        }
        for (String id : ids) {
            assertNull("gone from the list at once", listed(rows, id));
            assertNull(agents().getDao().queryForId(id));
            // serverAgent asks the server directly, and it still lists both agents because their
            // deletes failed.
            assertNotNull("still on the server", serverAgent(id));
        }
        AlarmManager alarms = (AlarmManager) list.getSystemService(Context.ALARM_SERVICE);
        // Each scheduled alarm's saved intent is handled by the same service now that the server
        // is up again; these are the retries that the asserts below rely on.
        for (ShadowAlarmManager.ScheduledAlarm retry : shadowOf(alarms).getScheduledAlarms()) {
            service.onHandleIntent(shadowOf(retry.operation).getSavedIntent());
        }
        for (String id : ids) {
            assertNull("deleted by its retry", serverAgent(id));
        }
    }

    /** Sends a request through the app's AgentApi and waits for its answer. */
    static <T> T answer(BiConsumer<AgentApi, FutureCallback<T>> request) throws Exception {
        // onSuccess stores the result and await polls the reference, so a null result would never
        // end the wait and would end in await's timeout.
        final AtomicReference<T> answer = new AtomicReference<>();
        request.accept(new AgentApi(new HttpUriFetcher()), new FutureCallback<T>() {
            @Override
            public void onSuccess(T result) {
                answer.set(result);
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed request throws an AssertionError from inside the callback.
                throw new AssertionError(t);
            }
        });
        return AccountJobTest.await(answer::get);
    }

    /** The agent as the server lists it for this installation, or null. */
    static Agent serverAgent(String id) throws Exception {
        // Fetches every agent of this installation from the server and searches them by id; no
        // match gives null.
        for (Agent agent : answer((AgentApi api, FutureCallback<List<Agent>> callback) -> api.fetchList(callback))) {
            if (agent.getId().equals(id)) {
                return agent;
            }
        }
        return null;
    }

    @Test
    public void theServersPushIsNotifiedAndOpensTheAgent() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Polls until the device has a non-empty registration id, which the push to this device
        // needs.
        AccountJobTest.await(() -> new GcmRegistrator(RuntimeEnvironment.getApplication()).getRegistrationId().isEmpty() ? null : true);
        final AgentsListActivity list = Robolectric.buildActivity(AgentsListActivity.class).setup().get();
        // The server runs the new agent at once, finds its tickets and pushes to this device.
        String id = create();
        // The push shows a "push_alert" dialog on the open list screen.
        DialogFragment alert = AccountJobTest.await(() -> (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("push_alert"));
        ((AlertDialog) alert.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button is Later, and idling runs its effects before the check.
        ShadowLooper.idleMainLooper();
        assertNull("Later opens nothing", shadowOf(list).getNextStartedActivity());
        NotificationManager notifications = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the "Bilet-Agent" tag and by an id that
        // StringUtils.toNotificationId derives from the agent id.
        Notification notification = shadowOf(notifications).getNotification("Bilet-Agent", StringUtils.toNotificationId(id));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(id, open.getStringExtra("AgentId"));

        agents().getDao().deleteById(id); // as for an agent made on another phone
        // Opening the details through the notification's intent removes the notification, even
        // with no local copy of the agent.
        Robolectric.buildActivity(AgentDetailsActivity.class, open).setup();
        assertNull("seen", shadowOf(notifications).getNotification("Bilet-Agent", StringUtils.toNotificationId(id)));
    }

    @Test
    public void theDeviceTokenReachesSearchingAgentsAndTheInstallationIsBackedUp() throws Exception {
        AgentQuery query = new AgentQuery();
        query.setDepartureStation(new Station(2200000));
        query.setArrivalStation(new Station(2218999));
        // 60 * 86400000 ms puts the date sixty days ahead of now.
        query.setDate(new ParcelableDate(System.currentTimeMillis() + 60 * 86400000L));
        query.setCount(1);
        // updateAgent with a null id creates a new agent on the server, and the answer carries its
        // id and status.
        Agent created = answer((AgentApi api, FutureCallback<Agent> callback) -> api.updateAgent(null, query, callback));
        String id = created.getId();
        assertEquals("nothing on sale yet", AgentStatusHolder.AgentStatus.SEARCHING, created.getStatus().getState());

        Robolectric.buildActivity(HomeActivity.class).setup();
        Intent update = AccountJobTest.await(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Started services other than the token update are taken off the queue and dropped. An
            // empty queue returns null and keeps the wait going.
            return started == null || AgentsBackgroundService.ACTION_UPDATE_DEVICE_TOKEN.equals(started.getAction()) ? started : null;
        });
        // Handling the intent here sends this device's token to the server.
        Robolectric.buildService(AgentsBackgroundService.class, update).create().get().onHandleIntent(update);
        String token = new GcmRegistrator(RuntimeEnvironment.getApplication()).getRegistrationId();
        assertTrue(token.length() > 0);
        // The server's copy of the agent created earlier now holds this device's token.
        assertEquals(token, serverAgent(id).getQuery().getDeviceToken());

        // The backup agent is checked through the application info that comes from the manifest.
        assertEquals(InstallationBackupAgent.class.getName(), RuntimeEnvironment.getApplication().getApplicationInfo().backupAgentName);
    }
}
