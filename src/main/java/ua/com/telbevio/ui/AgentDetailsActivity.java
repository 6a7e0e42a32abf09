/*
 * Shows one agent's details in a content fragment under the app's tab navigation and handles agent
 * pushes while in the foreground. onCreate reads the agent id from the launching intent,
 * onNewIntent reads it again, and each time showContent rebuilds the content fragment. While the
 * activity is resumed, a local broadcast receiver listens for agent pushes. A push for the shown
 * agent clears its notification and refreshes the fragment. A push for another agent raises a
 * confirmation dialog whose result opens that agent's details.
 */
package ua.com.telbevio.ui;

import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import app.agent.NotificationSettings;
import app.agent.SharedNotificationSettings;
import app.fragments.AgentDetailsFragment;
import app.fragments.BaseActivity;
import app.fragments.DialogResultListener;
import app.fragments.MessageDialogFragment;
import app.fragments.NavigationManager;
import app.fragments.TicketFormatter;
import app.ui.text.StringUtils;
import app.util.AppContainer;

import ua.com.telbevio.R;
import ua.com.telbevio.agent.AgentImpl;
import ua.com.telbevio.app.TelbevioApplication;

public class AgentDetailsActivity extends BaseActivity implements DialogResultListener {

    /**
     * Id of the agent on screen. It keys the notification preference entry and the notification
     * id, and incoming pushes are compared against it.
     */
    public String agentId;
    /**
     * Whether the launching intent asked for a refresh; false when the extra is absent.
     */
    public boolean agentRefresh;
    /**
     * Created in onCreate, before any onResume. clearPushNotification casts it to
     * SharedNotificationSettings, so it must stay that type.
     */
    public NotificationSettings pushHelper;

    /**
     * Registered in onResume and removed in onPause, so pushes are only handled while this
     * activity is in the foreground.
     */
    public final BroadcastReceiver agentPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String agentId = intent.getStringExtra("AgentId");
            onAgentPush(agentId);
        }
    };

    /**
     * Tag used to show the push dialog and to find it again in onDialogResult and onResume.
     */
    private static final String DIALOG_PUSH_ALERT = "push_alert";

    /* ------------------------------------------------------------------------------
     * Dialog callback
     * ------------------------------------------------------------------------------ */

    @Override
    public void onDialogResult(DialogFragment dialog, int whichButton) {
        // For the push alert's open button, the agent id that onAgentPush stored in the dialog's
        // arguments is read back and that agent's details screen is started. Dialogs with any tag
        // are dismissed.
        String tag = dialog.getTag();
        if (DIALOG_PUSH_ALERT.equals(tag) && whichButton == Dialog.BUTTON_POSITIVE) {
            String agentId = dialog.getArguments().getString("AgentId");
            Intent intent = AppContainer.agentDetailsIntent(AgentDetailsActivity.this, agentId);
            startActivity(intent);
        }
        dialog.dismiss();
    }

    /* ------------------------------------------------------------------------------
     * Push handling
     * ------------------------------------------------------------------------------ */

    public void onAgentPush(String agentId) {
        FragmentManager fm = getSupportFragmentManager();
        // Same agent: no dialog is shown; the notification is cleared and the current fragment
        // reloads.
        if (agentId.equals(this.agentId)) {
            clearPushNotification();
            // Relies on showContent having put an AgentDetailsFragment into frg_content.
            AgentDetailsFragment fragment = (AgentDetailsFragment) fm.findFragmentById(R.id.frg_content);
            fragment.loadAgent(true);
        } else {
            MessageDialogFragment dialog = MessageDialogFragment.newInstance(0,
                    R.string.txt_agent_push_text,
                    R.string.txt_agent_push_open, R.string.txt_agent_push_skip,
                    MessageDialogFragment.DialogStyle.CONFIRMATION);
            // The pushed id is kept in the dialog arguments, so it is still there when a button is
            // pressed and can be compared in onResume.
            dialog.getArguments().putString("AgentId", agentId);
            dialog.show(fm, DIALOG_PUSH_ALERT);
        }
    }

    /* ------------------------------------------------------------------------------
     * Fragment views
     * ------------------------------------------------------------------------------ */

    public final void showContent(boolean forceRefresh) {
        FragmentManager fm = getSupportFragmentManager();

        AgentDetailsFragment fragment = new AgentDetailsFragment();
        Bundle args = new Bundle();
        args.putString("agent_id", agentId);
        args.putBoolean("refresh", forceRefresh);
        fragment.setArguments(args);

        // On the first call frg_content is empty, so the content and the tab navigation fragment
        // are added together. Later calls, such as from onNewIntent, only replace the content and
        // keep the navigation.
        Fragment current = fm.findFragmentById(R.id.frg_content);
        if (current == null) {
            fm.beginTransaction()
                    .add(R.id.frg_content, fragment)
                    .add(R.id.frg_navigation, new NavigationManager.NavigationTabsFragment())
                    .commit();
        } else {
            fm.beginTransaction()
                    .replace(R.id.frg_content, fragment)
                    .commit();
        }
    }

    /* ------------------------------------------------------------------------------
     * Notification handling
     * ------------------------------------------------------------------------------ */

    public final void clearPushNotification() {
        // Removes the agent's entry from the notification preferences. It then cancels the
        // notification posted under tag Bilet-Agent with the id that StringUtils.toNotificationId
        // derives from agentId. Both tag and id must match the posted notification for the cancel
        // to take effect.
        SharedNotificationSettings settings = (SharedNotificationSettings) pushHelper;
        settings.prefs.edit().remove(agentId).commit();
        ((NotificationManager) settings.appContext.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel("Bilet-Agent", StringUtils.toNotificationId(agentId));
    }

    /* ------------------------------------------------------------------------------
     * Navigation
     * ------------------------------------------------------------------------------ */

    @Override
    public void onBackPressed() {
        // Back navigation, including the action bar home button, goes to NavigationManager rather than
        // the default back handling.
        NavigationManager.INSTANCE.goBack(this);
    }

    /* ------------------------------------------------------------------------------
     * Activity implementation
     * ------------------------------------------------------------------------------ */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_with_navbar);
        // Registers this activity with the navigator under the BILET_AGENT tab before any content
        // is added.
        NavigationManager.INSTANCE.setActivity(this, NavigationManager.Tab.BILET_AGENT, true);
        pushHelper = new SharedNotificationSettings(this);

        String title;
        {
            Intent intent = getIntent();
            agentId = intent.getStringExtra("AgentId");
            agentRefresh = intent.getBooleanExtra("AgentRefresh", false);

            showContent(agentRefresh);

            OrmLiteSqliteOpenHelper databaseHelper = TelbevioApplication.databaseHelper;
            RuntimeExceptionDao<AgentImpl, String> agentDao = databaseHelper.getRuntimeExceptionDao(AgentImpl.class);
            // The agent is looked up by id in the ORMLite database only to build the action bar
            // title with TicketFormatter.formatTrains; an agent not stored here (the details
            // fragment loads it from the server) gets no title.
            AgentImpl agent = agentDao.queryForId(agentId);
            title = agent == null ? "" : TicketFormatter.formatTrains(agent);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar));
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        // A centered title view is inflated without a parent and handed to the action bar as its
        // custom view.
        TextView titleView = (TextView) LayoutInflater.from(this).inflate(R.layout.actionbar_title_centered, null);
        titleView.setText(title);
        actionBar.setCustomView(titleView, new ActionBar.LayoutParams(Gravity.LEFT | Gravity.CENTER_VERTICAL));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this new intent instead of the one that
        // created the activity.
        setIntent(intent);
        agentId = intent.getStringExtra("AgentId");
        agentRefresh = intent.getBooleanExtra("AgentRefresh", false);

        showContent(agentRefresh);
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
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(agentPushReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(agentPushReceiver, new IntentFilter("ua.com.telbevio.agent.AGENT_PUSH"));

        // The agent on screen is being viewed, so its notification is removed each time the
        // activity returns to the foreground.
        clearPushNotification();

        // dismiss a pending push alert for the agent that is already shown
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(DIALOG_PUSH_ALERT);
        if (dialog != null && dialog.isVisible()) {
            String pushAgentId = dialog.getArguments().getString("AgentId");
            if (agentId.equals(pushAgentId)) {
                ((DialogFragment) dialog).dismiss();
            }
        }
    }
}
