/*
 * Runs the screen for creating a new agent or editing an existing one, as chosen by whether the
 * intent carries an "AgentId". On first creation it fills three containers: a search-selection
 * fragment seeded from the intent's AgentQuery, a settings fragment, and the navigation tabs. The
 * settings fragment calls back through AgentSettingsListener, either to swap in the
 * advanced-options screen or to submit the query. The back button applies and closes that screen
 * by rebuilding both fragments. On submit, date, stations and device token are copied from the
 * current search selection into the query before it is sent to the remote repository. SaveCallback
 * then stores the returned agent locally and opens its details, or shows an error dialog.
 */
package ua.com.telbevio.ui;

import android.support.v7.app.ActionBar;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.TextView;

import app.agent.Agent;
import app.agent.AgentApi;
import app.agent.AgentDao;
import app.agent.AgentErrorMapper;
import app.agent.AgentRepository;
import app.agent.AgentStore;
import app.booking2.UserSelection;
import app.fragments.AgentAdvancedOptionsFragment;
import app.fragments.AgentSettingsFragment;
import app.fragments.BaseActivity;
import app.fragments.MessageDialogFragment;
import app.fragments.NavigationManager;
import app.fragments.ProgressDialogFragment;
import app.fragments.SearchSelectionFragment;
import app.network.HttpUriFetcher;
import app.util.AppLog;

import ua.com.telbevio.R;
import ua.com.telbevio.agent.AgentQuery;
import ua.com.telbevio.agent.gcm.GcmRegistrator;
import ua.com.telbevio.app.TelbevioApplication;

/**
 * The settings fragment reaches this activity through the AgentSettingsListener methods
 * onAdvancedOptionsRequested and onAgentSubmitted.
 */
public class AgentEditActivity extends BaseActivity implements AgentSettingsFragment.AgentSettingsListener {

    /**
     * Remote side: submissions go out through updateAgent, with results delivered to SaveCallback.
     */
    public AgentRepository agentRepository;
	/**
	 * Local store; onAgentSaved casts it to AgentDao, so it must stay an AgentDao instance.
	 */
	public AgentStore agentStore;
    /**
     * Last selection read from the search fragment; onBackPressed rebuilds the search fragment
     * from it after the advanced-options screen. After the activity is recreated it stays null
     * until one of the listener methods refreshes it.
     */
    public UserSelection searchParams;
    public AgentQuery query;
    /**
     * Null means a new agent is being created; it drives the title, the "update" argument and the
     * id passed to updateAgent.
     */
    public String agentId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contents_with_navbar);
        NavigationManager.INSTANCE.setActivity(this, NavigationManager.Tab.BILET_AGENT, true);
        agentRepository = new AgentApi(new HttpUriFetcher());
        agentStore = new AgentDao(TelbevioApplication.databaseHelper);
        query = (AgentQuery) getIntent().getSerializableExtra("AgentQuery");
        agentId = getIntent().getStringExtra("AgentId");

        SearchSelectionFragment searchFragment;
        FragmentManager fm = getSupportFragmentManager();
		// Fragments are added only on first creation, because after recreation the fragment
		// manager restores them and adding again would stack duplicates in the same containers.
		if (fm.findFragmentById(R.id.frg_content) == null){

			if (query != null) {
                // A stored agent query pre-fills departure station, arrival station and date, so
                // an edited agent opens with its old trip.
                searchParams = UserSelection.forTrip(query.getDepartureStation(), query.getArrivalStation(), query.getDate());
			} else {
				// Without a query the selection starts with no stations and UserSelection.NO_DATE.
				searchParams = UserSelection.forDate(UserSelection.NO_DATE);
			}
			searchFragment = SearchSelectionFragment.newHeadlessInstance(searchParams, false);

			Fragment settingsFragment = new AgentSettingsFragment();
			final Bundle args = new Bundle();
			args.putSerializable("AgentQuery", query);
			// Tells the settings fragment whether it edits an existing agent (id present) or
			// creates one.
			args.putBoolean("update", (agentId != null));
			settingsFragment.setArguments(args);
			fm.beginTransaction()
                    .add(R.id.frg_content, searchFragment)
                    .add(R.id.frg_content_2, settingsFragment)
                    .add(R.id.frg_navigation, new NavigationManager.NavigationTabsFragment())
					.commit();
		}

		// Defaults to the edit title and switches to the create title when no agent id was passed.
		int title_res = R.string.title_agent_edit;
		if (agentId == null) {
            title_res = R.string.title_agent_create;
        }

		ActionBar actionBar = getSupportActionBar();
		// home as up, show home and custom view
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_HOME);
		Drawable divider = getResources().getDrawable(R.drawable.bg_action_bar);
		actionBar.setBackgroundDrawable(divider);
		// standard navigation mode
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// The view is inflated without a parent; its layout params are supplied separately to
		// setCustomView.
		final TextView customView = (TextView) LayoutInflater.from(this).inflate(R.layout.actionbar_title_centered, null);
		customView.setText(getString(title_res));
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		actionBar.setCustomView(customView, layoutParams);

        String logMessage = "onCreate " + AgentEditActivity.class.getSimpleName();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up goes through onBackPressed so it also applies and closes the advanced-options
            // screen instead of leaving at once.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onAdvancedOptionsRequested(AgentQuery query) {
        FragmentManager fm = getSupportFragmentManager();
        // Requires the search fragment to be in frg_content, which holds only while the settings
        // screen is showing; the selection is kept so back navigation can rebuild it.
        searchParams = ((SearchSelectionFragment) fm.findFragmentById(R.id.frg_content)).selection;
        // The options seed "arrive before" from the chosen departure date.
        query.setDate(searchParams.getDate());
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment f = new AgentAdvancedOptionsFragment();
        final Bundle args = new Bundle();
        args.putSerializable("AgentQuery", query);
        f.setArguments(args);
        // The options screen takes frg_content and frg_content_2 is emptied; both are refilled
        // only by onBackPressed.
        transaction.replace(R.id.frg_content, f)
                .remove(fm.findFragmentById(R.id.frg_content_2)).commit();
    }

    /**
     * Persists the server-returned agent with createOrUpdate, so a repeated save of the same id
     * replaces the row. It then opens the details screen with its id and dismisses the progress
     * dialog started in onAgentSubmitted.
     */
    public void onAgentSaved(Agent agent) {
        ((AgentDao) agentStore).getDao().createOrUpdate(agent);

        NavigationManager.INSTANCE.addToBackstack = false;
        Intent detailsIntent = new Intent(AgentEditActivity.this, AgentDetailsActivity.class);
        detailsIntent.putExtra("AgentId", agent.getId());
        AgentEditActivity.this.startActivity(detailsIntent);

        final DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("progress");
        if (dialog != null) {
            // State loss is allowed because this runs from an async callback, possibly after the
            // activity saved its state.
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Dismisses the "progress" dialog and shows the first element of the pair from
     * AgentErrorMapper in an INFO dialog tagged "alert".
     */
    public void showError(final Exception e) {
		final DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("progress");
		if (dialog != null) {
			dialog.dismissAllowingStateLoss();
		}

		final MessageDialogFragment f = MessageDialogFragment.newInstance(AgentErrorMapper.getErrorInfo(this, e).first,
				MessageDialogFragment.DialogStyle.INFO);
		f.show(getSupportFragmentManager(), "alert");
	}

	@Override
	public void onBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.frg_content);
        if (f instanceof AgentAdvancedOptionsFragment) {

            // apply the options entered on the advanced options screen
            final AgentAdvancedOptionsFragment advancedOptionsScreen = (AgentAdvancedOptionsFragment) f;
            // Invalid notification settings keep the user on the options screen; nothing is
            // rebuilt.
            if (!advancedOptionsScreen.validateNotifyBy()) {
                return;
            }
            AgentQuery q = advancedOptionsScreen.prepareQuery();


            // back to the default agent settings page
            final SearchSelectionFragment searchFragment = SearchSelectionFragment.newHeadlessInstance(searchParams, false);
            boolean isUpdate = (agentId != null);
            f = new AgentSettingsFragment();
            final Bundle args = new Bundle();
            args.putSerializable("AgentQuery", q);
            args.putBoolean("update", isUpdate);
            f.setArguments(args);
            fm.beginTransaction().replace(R.id.frg_content, searchFragment)
                    .replace(R.id.frg_content_2, f).commit();
        } else {
	        // navigation to previous activity
            NavigationManager.INSTANCE.goBack(this);
        }
	}

	@Override
	public void onAgentSubmitted(final AgentQuery q, AgentQuery previous) {
        ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstanceWithoutMessage(false);
        // Retained and tagged "progress" so onAgentSaved and showError can find and dismiss it
        // after the request completes.
        progressDialog.setRetainInstance(true);
        progressDialog.show(getSupportFragmentManager(), "progress");

        final FragmentManager fm = getSupportFragmentManager();
        final SearchSelectionFragment frgSearch = (SearchSelectionFragment)fm.findFragmentById(R.id.frg_content);
        searchParams = frgSearch.selection;
        // The search fragment is the source of truth for date and stations; its values overwrite
        // whatever the settings fragment put in q.
        q.setDate(searchParams.getDate());
        q.setDepartureStation(searchParams.getDeparture());
        q.setArrivalStation(searchParams.getArrival());
        // Every submission carries the current registration id so the agent can reach this device.
        q.setDeviceToken(new GcmRegistrator(this).getRegistrationId());

        // A new agent is sent with a null id; an existing one with its stored id.
        if (agentId == null){
            agentRepository.updateAgent(null, q, new SaveCallback());
        } else {
            agentRepository.updateAgent(agentId, q, new SaveCallback());
        }
	}

    /**
     * Guava callback for updateAgent. Success goes to onAgentSaved; an Exception goes to
     * showError. Other Throwables are only logged, so the progress dialog is left showing.
     */
    class SaveCallback implements com.google.common.util.concurrent.FutureCallback<Agent> {

        @Override
        public void onSuccess(Agent result) {
            Agent agent = (Agent) result;
            String logMessage = "Agent saved successfully: " + agent;
            onAgentSaved(agent);
        }

        @Override
        public void onFailure(Throwable throwable) {
            if (throwable instanceof Exception) {
                showError((Exception) throwable);
            } else {
                AppLog.error(throwable);
            }
        }
    }
}
