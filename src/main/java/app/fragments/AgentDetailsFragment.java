/*
 * Shows one saved search agent: its route, trains, tickets, status and last check time, plus a
 * train list when the agent has found seats. onCreate reads the agent from the local database by
 * the "agent_id" argument and asks the server for fresh info when needed. onCreateView finds the
 * views, and onActivityCreated binds whatever agent is already known. The info request and the
 * refresh button's run request both finish in LoadCallback, which saves the agent to the database
 * and rebinds if the fragment is visible. A "progress" dialog covers each request and is closed by
 * the callback or by a ten-second timeout.
 */
package app.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.acra.ACRA;

import app.agent.Agent;
import app.agent.AgentApi;
import app.agent.AgentErrorMapper;
import app.agent.AgentInstallation;
import app.agent.AgentStatusHolder;
import app.agent.AgentStore;
import app.agent.AgentDao;
import app.booking2.ApiError;
import app.booking2.TrainSearchParser;
import app.booking2.TrainSearchResult;
import app.booking2.TrainSegment;
import app.booking2.TravelInfo;
import app.booking2.UserSelection;
import app.network.HttpUriFetcher;
import app.time.CalendarUtils;
import app.ui.text.CollectionList;
import app.ui.text.date.ParcelableDate;
import app.util.AppContainer;
import app.xml.XmlParseException;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.FutureCallback;
import ua.com.telbevio.R;
import ua.com.telbevio.agent.AgentImpl;
import ua.com.telbevio.agent.AgentQuery;
import ua.com.telbevio.app.TelbevioApplication;

public class AgentDetailsFragment extends BaseListFragment implements View.OnClickListener, AgentTripsAdapter.RefreshListener {

	public AgentApi api;
	public AgentStore agentStore;
	
	public String agentId;
	public Agent agent;
	/**
	 * Raw server response of the last check, which updateStatus parses into the train list for a
	 * FOUND agent.
	 */
	public String lastCheckResponse; // null = never checked
	
	public TextView departureText;
	public TextView arrivalText;
	public TextView trainsText;
	public TextView departureDateText;
	public TextView ticketsText;
	public TextView statusText;
	public TextView lastCheckText;
	public ImageView statusIcon;
	public TextView summaryText;
	public View refreshButton;
	public TextView errorText;

	/**
	 * Main-looper handler used only to post the progress timeout.
	 */
	public Handler handler;
	
	/**
	 * Posted by showProgress; it looks the dialog up by tag, so it does nothing if the dialog is
	 * already gone.
	 */
	class ProgressTimeout implements Runnable {
		@Override
		public void run() {
			hideProgress(AgentDetailsFragment.this);
		}
	}
	
	class LoadCallback implements FutureCallback<Agent> {
		@Override
		public void onSuccess(Agent result) {
			Agent loadedAgent = result;
			hideProgress(AgentDetailsFragment.this);
			agent = loadedAgent;
			// The response is taken from the loaded agent itself, so updateStatus works from the
			// same data that is saved to the database.
			lastCheckResponse = ((AgentImpl.AgentStatusImpl) loadedAgent.getStatus()).getAgentImpl().lastCheckResponse;
			((AgentDao) agentStore).update(loadedAgent); 
			// The request can finish after the view is gone. The agent is still stored, but views
			// are only touched while the fragment is visible.
			if (isVisible()) {
				bindAgent();
				updateStatus();
			}
		}
		@Override
		public void onFailure(Throwable e) {
			hideProgress(AgentDetailsFragment.this);
			// Throwables that are not Exceptions are rethrown through Throwables.propagate; only
			// Exceptions reach the user as messages.
			if (!(e instanceof Exception)) {
				throw Throwables.propagate(e);
			}
			if (isVisible()) {
				showError((Exception) e);
			}
		}
	}

	/**
	 * Does nothing when the fragment has no FragmentManager. dismissAllowingStateLoss lets it
	 * close the dialog even after the state has been saved.
	 */
	public static void hideProgress(AgentDetailsFragment agentDetailsFragment) {
		FragmentManager fm = agentDetailsFragment.getFragmentManager();
		if (fm != null) {
			DialogFragment progressDialog = (DialogFragment) fm.findFragmentByTag("progress");
			if (progressDialog != null) {
				progressDialog.dismissAllowingStateLoss();
			}
		}
	}

	public final void bindAgent() {
		// The agent can still be loading when the view is created; LoadCallback calls this again
		// once it arrives.
		if (agent == null) {
			return;
		}
		
		AgentQuery query = agent.getQuery();
		
		departureText.setText(query.getDepartureStation().getName());
		arrivalText.setText(query.getArrivalStation().getName());
		trainsText.setText(TicketFormatter.formatTrains(query));
		ticketsText.setText(TicketFormatter.describeTickets(query));
		
		String departureDateStr = TicketFormatter.formatDeparture(getActivity(), query.getDate(), false);
		departureDateText.setText(departureDateStr);
		
		statusText.setText(TicketFormatter.getStatusText(agent));
		Resources resources = getResources();
		// The text colour and the icon both come from resources held by the status state.
		statusText.setTextColor(resources.getColorStateList(((AgentImpl.AgentStatusImpl) agent.getStatus()).getState().colorRes));
		statusIcon.setImageDrawable(TelbevioApplication.instance.getResources().getDrawable(((AgentImpl.AgentStatusImpl) agent.getStatus()).getState().iconRes));
		ParcelableDate date = ((AgentImpl.AgentStatusImpl) agent.getStatus()).getAgentImpl().lastCheckDate;
		// An agent that was never checked shows the label with an empty date.
		String dateString = date == null ? "" : TicketFormatter.formatDateTime(date);
		lastCheckText.setText(getString(R.string.txt_last_check_time, dateString));
	}

	/**
	 * onCreate passes false when the agent has never been checked, so that first load runs without
	 * a dialog.
	 */
	public void loadAgent(boolean showProgress) {
		if (showProgress) {
			showProgress();
		}
		String description = "get " + agentId;
		String requestTag = "get #" + agentId;
		// The request tag is recorded in AgentApi.pendingRequests with an empty value before the
		// request is sent, and the same tag is passed to api.request.
		AgentApi.LOG.logMessage(requestTag, "");
		api.sendSingleRequest(api.buildUrl("info").appendQueryParameter("id", agentId).appendQueryParameter("hash", AgentInstallation.getHash()).build(), new LoadCallback(), requestTag);
	}
	
	/**
	 * Needs a loaded agent. The error text is hidden first so that an old failure does not stay
	 * under the new progress dialog.
	 */
	public final void refreshAgent() {
		errorText.setVisibility(View.GONE);
		
		showProgress();
		String description = "run " + agent.getId();
		AgentApi.LOG.logMessage("run #" + agent.getId(), "");
		api.updateAgent(agent.getId(), agent.getQuery(), new LoadCallback());
	}
	
	public final void showProgress() {
		DialogFragment progressDialog = ProgressDialogFragment.newInstanceWithoutMessage(false);
		// Retained so that the dialog under the "progress" tag survives a configuration change and
		// can still be found by hideProgress.
		progressDialog.setRetainInstance(true);
		progressDialog.show(getFragmentManager(), "progress");
		
		// Ten seconds later the timeout closes whatever dialog is then tagged "progress", even if
		// the request is still running.
		handler.postDelayed(new ProgressTimeout(), 10 * DateUtils.SECOND_IN_MILLIS);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		bindAgent();
		updateStatus();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_refresh:
			refreshAgent();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		handler = new Handler(TelbevioApplication.instance.getMainLooper());
		api = new AgentApi(new HttpUriFetcher());
		agentStore = new AgentDao(TelbevioApplication.databaseHelper);
		
		agentId = getArguments().getString("agent_id");
		// A missing local row is recorded as ACRA custom data (the refresh flag, the id and all
		// stored agents) and then fetched with a progress dialog.
		agent = (Agent) ((AgentDao) agentStore).getDao().queryForId(agentId);
		if (agent == null) {
			ACRA.getErrorReporter().putCustomData("isAgentPush", String.valueOf(getArguments().getBoolean("refresh")));
			ACRA.getErrorReporter().putCustomData("agentId", agentId);
			ACRA.getErrorReporter().putCustomData("agents", String.valueOf(((AgentDao) agentStore).getAll()));
			loadAgent(true);
		} else {
			AgentImpl.AgentStatusImpl status = (AgentImpl.AgentStatusImpl) agent.getStatus();
			lastCheckResponse = status.getAgentImpl().lastCheckResponse;
			
			Date lastCheckDate = status.getAgentImpl().lastCheckDate;
			long lastCheckElapsed;
			// With no last-check date, the elapsed time is set to 5, which meets the threshold
			// below and forces a load.
			if (lastCheckDate == null) {
				lastCheckElapsed = 5;
			} else {
				Date now = CalendarUtils.now();
				// This is the absolute difference in whole minutes, so a check date ahead of the
				// clock also counts. A gap of 4 minutes 59 seconds gives 4, which does not reload
				// by age alone.
				lastCheckElapsed = Math.abs(lastCheckDate.getTime() - now.getTime()) / DateUtils.MINUTE_IN_MILLIS;
			}
			
			if (lastCheckResponse == null ||
					getArguments().getBoolean("refresh") ||
					status.getState() == AgentStatusHolder.AgentStatus.FOUND ||
					lastCheckElapsed >= 5) { // load from service when at least 5 minutes passed since last check
				// Any one of the four conditions triggers a load.
				loadAgent(lastCheckResponse != null);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_fragment_agent_details, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_agent_details, container, false);
		
		departureText = (TextView) rootView.findViewById(R.id.txt_agent_departure);
		arrivalText = (TextView) rootView.findViewById(R.id.txt_agent_arrival);
		trainsText = (TextView) rootView.findViewById(R.id.txt_agent_trains);
		departureDateText = (TextView) rootView.findViewById(R.id.txt_agent_departure_date);
		ticketsText = (TextView) rootView.findViewById(R.id.txt_agent_tickets);
		statusText = (TextView) rootView.findViewById(R.id.txt_agent_status);
		lastCheckText = (TextView) rootView.findViewById(R.id.txt_last_check_time);
		statusIcon = (ImageView) rootView.findViewById(R.id.img_agent_status);
		View ticketsSummary = rootView.findViewById(R.id.lay_tickets_info);
		ticketsSummary.setBackgroundResource(R.drawable.bg_ticket_summary_single);
		summaryText = (TextView) ticketsSummary.findViewById(android.R.id.text1);
		summaryText.setGravity(Gravity.CENTER);
		errorText = (TextView) rootView.findViewById(R.id.txt_error_msg);
		
		refreshButton = ticketsSummary.findViewById(R.id.btn_refresh);
		refreshButton.setOnClickListener(this);
		
		setHasOptionsMenu(true);
		
		return rootView;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter index is one less than the list position, so list position 1 opens the first
		// train; position 0 is the summary header, which opens nothing.
		if (position == 0) {
			return;
		}
		TrainSegment train = (TrainSegment) getListAdapter().getItem(position - 1);
		
		TravelInfo travelInfo = train.travelInfo;
		UserSelection selection = new UserSelection();
		selection.travelInfo = travelInfo;
		selection.train = train.train;
		Intent intent = AppContainer.coachesIntent(getActivity(), null, selection);
		
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.btn_edit:
			Intent intent = AppContainer.agentEditIntent(getActivity(), agent);
			startActivity(intent);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Chooses between a status banner and the train list according to the agent's state. Only
	 * FOUND with a stored response parses trains.
	 */
	public final void updateStatus() {
		if (agent == null) {
			return;
		}
		
		errorText.setVisibility(View.GONE);

		AgentImpl.AgentStatusImpl status = (AgentImpl.AgentStatusImpl) agent.getStatus();
		AgentStatusHolder.AgentStatus state = status.getState();
		if (state == AgentStatusHolder.AgentStatus.DISABLED) {
			showStatus(R.string.status_agent_disabled, false);
		} else if (state == AgentStatusHolder.AgentStatus.ERROR) {
			showStatus(R.string.status_agent_error, false);
			
			// The last check's error code and subcode are described only when a response was
			// stored.
			if (lastCheckResponse != null) {
				ApiError error = new ApiError(status.getAgentImpl().lastCheckErrorCode, status.getAgentImpl().lastCheckErrorSubcode);
				showMessage(AppContainer.describeError(getActivity(), Collections.singleton(error)));
			}
		} else if (state == AgentStatusHolder.AgentStatus.SEARCHING) {
			showStatus(R.string.status_agent_searching, true);
		} else if (state == AgentStatusHolder.AgentStatus.FOUND) {
			if (lastCheckResponse == null) {
				showStatus(R.string.status_agent_found, true);
			} else {
				List<TrainSegment> items;
				try {
					TrainSearchParser searchParser = new TrainSearchParser();
					// Parses the stored XML response. A parse failure is shown through showError
					// instead of a list.
					TrainSearchResult result = (TrainSearchResult) searchParser.parse(lastCheckResponse);
					items = Collections.unmodifiableList(result.items);
					
					if (!(items instanceof List)) {
						items = new CollectionList<TrainSegment>(items);
					}
					
					// A FOUND response that lists no trains falls back to the plain found banner.
					if (items.isEmpty()) {
						showStatus(R.string.status_agent_found, true);
					} else {
						AgentTripsAdapter adapter = new AgentTripsAdapter(getActivity(), items, this);
						setListAdapter(adapter);
					}
				} catch (XmlParseException e) {
					showError(e);
				}
			}
		}
	}

	public final void showError(Exception error) {
		Pair<CharSequence, Integer> errorInfo = AgentErrorMapper.getErrorInfo(getActivity(), error);
		showMessage(errorInfo);
	}

	public final void showMessage(Pair<CharSequence, Integer> message) {
		// With no list, the message goes into the inline error text with its icon. While trains
		// are shown, a toast is used so the list stays visible.
		if (getListAdapter() == null) {
			errorText.setText(message.first);
			errorText.setCompoundDrawablesWithIntrinsicBounds(message.second, 0, 0, 0);
			errorText.setVisibility(View.VISIBLE);
		} else {
			Toast.makeText(getActivity(), message.first, Toast.LENGTH_LONG).show();
		}
	}
	
	public final void showStatus(int statusRes, boolean showRefresh) {
		// Can be reached from LoadCallback through updateStatus; with no view there is nothing to
		// update.
		if (getView() == null) {
			return;
		}
		// Clearing the adapter hides any train list, so a later showMessage uses the inline error
		// text.
		setListAdapter(null);
		summaryText.setText(statusRes);
		refreshButton.setVisibility(showRefresh ? View.VISIBLE : View.GONE);
	}
}
